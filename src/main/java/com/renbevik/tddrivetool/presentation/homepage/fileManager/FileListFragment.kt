package com.renbevik.tddrivetool.presentation.homepage.fileManager

import android.content.DialogInterface
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.documents.FileDownloader
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import io.reactivex.functions.Consumer
import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient

class FileListFragment {

    object DownloadFileConsumer : Consumer<Int> {
        override fun accept(integer: Int) {
        }
    }

    private object FileDownloaderProvider : () -> FileDownloader {
        override fun invoke(): FileDownloader {
            return FileDownloader(
                OkHttpClient.Builder().build()
            )
        }
    }

    private class DeleteClickListener(
        private val fragment: FileListFragment,
        private val position: Int
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Runs on the shared thread pool rather than the default serial executor, so this
            // delete does not wait behind other queued tasks.
            DeleteFile(this, dialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        private class DeleteFile(
            private val listener: DeleteClickListener,
            private val dialog: DialogInterface
        ) : AsyncTask<Void, Void, Boolean>() {
            override fun onPreExecute() {
                super.onPreExecute()
                // The confirm dialog closes as soon as the task starts, before the file is
                // touched.
                dialog.dismiss()
            }

            /**
             * A null result counts as a failed delete.
             */
            override fun onPostExecute(del: Boolean?) {
                super.onPostExecute(del)

                if (del == true) {
                    // Clears only the selection slot that pointed at the deleted row. Because of
                    // the else-if, only one slot is cleared.
                    if (listener.position == listener.fragment.fileListViewModel.selectedPosition1) {
                        listener.fragment.fileListViewModel.selectedPosition1 = -1
                        listener.fragment.fileListViewModel.selectedFile1 = null
                    } else if (listener.position == listener.fragment.fileListViewModel.selectedPosition2) {
                        listener.fragment.fileListViewModel.selectedPosition2 = -1
                        listener.fragment.fileListViewModel.selectedFile2 = null
                    }

                    // Selections below the deleted row move up by one, matching the adapter's
                    // shifted positions. For example, deleting row 2 with selections 3 and 5
                    // leaves 2 and 4. A cleared slot (-1) is never above the deleted row, so it
                    // stays -1.
                    if (listener.position < listener.fragment.fileListViewModel.selectedPosition1
                        && listener.position < listener.fragment.fileListViewModel.selectedPosition2
                    ) {
                        listener.fragment.fileListViewModel.selectedPosition1--
                        listener.fragment.fileListViewModel.selectedPosition2--
                    } else if (listener.position < listener.fragment.fileListViewModel.selectedPosition1) {
                        listener.fragment.fileListViewModel.selectedPosition1--
                    } else if (listener.position < listener.fragment.fileListViewModel.selectedPosition2) {
                        listener.fragment.fileListViewModel.selectedPosition2--
                    }

                    // Runs after the index fix-ups, which compare against positions from before
                    // the removal.
                    listener.fragment.fileAdapter.onDeleteFile(
                        listener.position
                    )

                    // Once the last file is gone, the empty-list message replaces the table
                    // header.
                    if (listener.fragment.fileListViewModel.fileList.isEmpty()) {
                        val id = listener.fragment.view!!.findViewById<TextView>(R.id.no_fileView)
                        id.visibility = View.VISIBLE
                        val bar = listener.fragment.view!!.findViewById<LinearLayout>(R.id.table_header)
                        bar.visibility = View.GONE
                    }

                    Toast.makeText(
                        listener.fragment.context,
                        listener.fragment.resources.getString(R.string.success_delete),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        listener.fragment.context,
                        listener.fragment.resources.getString(R.string.unsuccess_delete),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            /**
             * Reads the file name on the worker thread. The row at position must still exist here.
             * Returns false when the file cannot be deleted.
             */
            override fun doInBackground(vararg voids: Void?): Boolean {
                val filePath = listener.fragment.fileListViewModel.backupFolderPath + "/" +
                        listener.fragment.fileListViewModel.getFile(listener.position).fileName

                return File(filePath).delete()
            }
        }
    }

    private object DeleteCancelListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    class InternetTextWatcher(private val internetText: Ref.ObjectRef<Any?>) : TextWatcher {

        override fun afterTextChanged(editable: Editable) {
            // Keeps only the latest full text. The dismiss listener reads it from the shared ref.
            internetText.element = editable.toString()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }
    }

    class InternetSettingSaver(private val internetText: Ref.ObjectRef<Any?>) :
        DialogInterface.OnDismissListener {

        override fun onDismiss(dialog: DialogInterface?) {
            // Runs on every dismissal, including cancel. At that point element must hold a String.
            sharedRepository.internetSetting = internetText.element as String
        }
    }

    private object AlertCancelListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object TransferCancelListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
