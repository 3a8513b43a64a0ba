/*
 * Handles the support screen's send button. It rejects duplicate attachment names, zips the
 * attachments on a background thread, then opens a chooser of mail apps with the zip attached.
 * onClick starts CreatingZipFile, which shows a progress bar and calls the fragment's zip with the
 * view model's attachedFiles and attachedFileNames. When zip returns, the task hides the bar and
 * either shows an error or reads attachedFile to build one send intent per app that handles
 * mailto. All data is read from the SupportFragment, its root view and its supportViewModel.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.getSharedRepository

import java.util.ArrayList

/**
 * Email sending through zip attachments feature
 */
@SuppressLint("StaticFieldLeak")
internal class ZipSendClickListener(private val fragment: SupportFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val allFileNames = fragment.supportViewModel.attachedFileNames
        // A set drops repeats, so the sizes differ only when a name occurs twice. For example,
        // ["a.log", "b.log", "a.log"] gives 3 against 2, and a toast is shown instead of zipping.
        if (allFileNames.size == allFileNames.toSet().size) {// means there is no repetitive file
            // has a separate async to run in background
            CreatingZipFile(this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
            )
        } else {
            Toast.makeText(fragment.context, "Duplicate files exist", Toast.LENGTH_LONG).show()
        }
    }

    private class CreatingZipFile(private val listener: ZipSendClickListener) : AsyncTask<Void?, Void?, Boolean>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // shows progressbar
            listener.fragment.mainActivity.showProgressBar("Creating Zip Attachments", null)
        }

        /**
         * Runs on a pool thread. The Boolean returned by zip becomes the result passed to
         * onPostExecute on the main thread.
         */
        override fun doInBackground(vararg voids: Void?): Boolean {
            // creates zip file
            return listener.fragment.zip(
                listener.fragment.supportViewModel.attachedFiles,
                listener.fragment.supportViewModel.attachedFileNames
            )
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // doInBackground always returns a non-null Boolean, so this unwrap holds.
            val success = result!!
            if (success) {
                listener.fragment.mainActivity.hideProgressBar()
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse("mailto:")
                val pm = listener.fragment.context!!.packageManager
                // The mailto query is used only to find mail clients. Each match is later turned
                // into a SEND_MULTIPLE intent.
                val resInfo = pm.queryIntentActivities(emailIntent, 0)
                val intentList = ArrayList<LabeledIntent>()
                if (resInfo.size == 0) {
                    AlertDialog.Builder(listener.fragment.context!!).setMessage("No Supported Mail Client")
                        .setPositiveButton("OK", null).show()
                } else {
                    //  intents for each app like G-mail, outlookS

                    val file = listener.fragment.supportViewModel.attachedFile
                    val uri: Uri
                    uri = if (Build.VERSION.SDK_INT > 23) {
                        // To fix uri:file issue for nougat
                        FileProvider.getUriForFile(
                            listener.fragment.context!!, "com.renbevik.tddrivetool.fileprovider",
                            file
                        )
                    } else {
                        Uri.parse("file://" + file.absolutePath)
                    }
                    // EXTRA_STREAM with SEND_MULTIPLE takes an ArrayList of URIs, so the single
                    // zip is wrapped in a list.
                    val uriList = ArrayList<Uri>(1)
                    uriList.add(uri)
                    for (info in resInfo) {
                        val intent = Intent(emailIntent)
                        val coomponentName = ComponentName(
                            info.activityInfo.packageName,
                            info.activityInfo.name
                        )
                        // Pinning the component makes each chooser entry open exactly that app.
                        // The copied intent still carries the mailto data.
                        intent.component = coomponentName
                        intent.action = Intent.ACTION_SEND_MULTIPLE
                        intent.putExtra(Intent.EXTRA_EMAIL, listener.fragment.supportViewModel.mailToList)
                        val subjectEditText =
                            listener.fragment.root!!.findViewById<EditText>(R.id.editTextSubject)
                        intent.putExtra(Intent.EXTRA_SUBJECT, subjectEditText.text.toString())
                        val messageText =
                            listener.fragment.root!!.findViewById<EditText>(R.id.editTextMessage)
                        // The body is the typed message, a blank line, then name, email and
                        // company on separate lines, ending with "Ph.: " and the phone number.
                        var msg = messageText.text.toString() + "\n"
                        msg += "\n"
                        val userDetails = getSharedRepository().getUserDetails()
                        msg = msg + userDetails.fullName + "\n"
                        msg = msg + userDetails.email + "\n"
                        msg = msg + userDetails.company + "\n"
                        msg = msg + "Ph.: " + userDetails.phone
                        intent.putExtra(Intent.EXTRA_TEXT, msg)
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
                        intentList.add(
                            LabeledIntent(
                                intent, info.activityInfo.packageName, info.loadLabel(
                                    listener.fragment.context!!.packageManager
                                ), info.icon
                            )
                        )
                    }
                    // The list has one intent per matched app and is never empty here. The last
                    // intent becomes the chooser target, and the rest go in as initial intents, so
                    // each app appears once. With one app, the array is empty.
                    val lastItem = intentList.removeAt(intentList.size - 1)
                    val chooserIntent = Intent.createChooser(lastItem, "Send Mail via")
                    chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS,
                        intentList.toTypedArray()
                    )
                    listener.fragment.startActivity(chooserIntent)
                }
            } else {
                // Error in creating zip file
                listener.fragment.mainActivity.hideProgressBar()
                // The failure toast uses the application context.
                Toast.makeText(
                    listener.fragment.activity!!.applicationContext, "Error in creating zip file",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    }

}
