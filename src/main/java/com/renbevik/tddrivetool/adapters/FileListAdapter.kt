/*
 * Shows the file list held by FileListViewModel in a RecyclerView and lets the user tick at most
 * two files, tracked in two slot positions. Checkbox taps go to SelectedFileListener with a slot
 * tag, and row taps and popup-menu choices send the row position to FileOptionsSelectedListener.
 * onDeleteFile and onFileLoad change the view model's list and then notify the adapter.
 * onDeleteFile also shifts the slot positions so they keep pointing at the same files. Stable ids
 * come from each file's fileId.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.databinding.ItemFileListBinding
import com.renbevik.tddrivetool.interfaces.FileOptionsSelectedListener
import com.renbevik.tddrivetool.interfaces.SelectedFileListener
import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.presentation.homepage.fileManager.FileListViewModel

class FileListAdapter(
    private var fileListViewModel: FileListViewModel, var context: Context,
    private val mSelectedFile: SelectedFileListener,
    val mFileOptionSelected: FileOptionsSelectedListener
) :
    RecyclerView.Adapter<FileListAdapter.FileViewHolder>() {
    /**
     * The two slot positions, where -1 means the slot is empty. They are read once from the view
     * model, and the adapter never writes them back.
     */
    private var selected1 = fileListViewModel.selectedPosition1
    private var selected2 = fileListViewModel.selectedPosition2

    init {
        // With stable ids, RecyclerView matches rows across notify calls by getItemId, which
        // returns fileId. This needs fileIds to be unique, and onFileLoad keeps that by giving
        // each new file the last fileId plus one.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val binding: ItemFileListBinding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context),
            R.layout.item_file_list,
            parent,
            false
        )
        return FileViewHolder(binding)
    }


    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        holder.fileListItemBinding.paramFile = fileListViewModel.getFile(position)

        holder.fileListItemBinding.checkBoxFile.apply {
            // Holders are reused, so the checkbox state is worked out again on every bind. A row
            // is ticked when either slot holds its position.
            isChecked = (selected1 == position || selected2 == position)
        }
        // The cases are tried in order, so slot 1 fills first. Example: with slot1=-1 and slot2=4,
        // tapping row 4 clears slot 2 and reports "uncheck2", while tapping row 6 sets slot1=6 and
        // reports "check1".
        holder.fileListItemBinding.checkBoxFile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                when {
                    selected1 == -1 -> {
                        if (selected2 == position) {
                            selected2 = -1
                            holder.fileListItemBinding.checkBoxFile.isChecked = false
                            mSelectedFile.onFileSelected(null, -1, "uncheck2")
                        } else {
                            selected1 = position
                            holder.fileListItemBinding.checkBoxFile.isChecked = true
                            // paramFile was set during bind, so the non-null assertion holds for a
                            // bound row.
                            mSelectedFile.onFileSelected(holder.fileListItemBinding.paramFile!!, selected1, "check1")
                        }
                    }

                    (selected1==position) ->{
                        selected1 = -1
                        holder.fileListItemBinding.checkBoxFile.isChecked = false
                        mSelectedFile.onFileSelected(null, -1, "uncheck1")
                    }

                    selected2==-1 -> {
                        selected2 = position
                            holder.fileListItemBinding.checkBoxFile.isChecked = true
                            mSelectedFile.onFileSelected(holder.fileListItemBinding.paramFile!!, selected2, "check2")
                    }

                    (selected2==position) ->{
                        selected2 = -1
                        holder.fileListItemBinding.checkBoxFile.isChecked = false
                        mSelectedFile.onFileSelected(null, -1, "uncheck2")
                    }

                    else ->{
                        // Both slots hold other rows, so the new tick is undone and a toast
                        // explains that no more files can be selected.
                        val errorMsg = context.getString(R.string.max_files_selected)
                        holder.fileListItemBinding.checkBoxFile.isChecked = false
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })

        holder.fileListItemBinding.fileItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The row tap is forwarded only while the view model's selected flag is false, and
                // forwarding sets the flag. Later row taps do nothing here.
                if (!fileListViewModel.selected) {
                    mFileOptionSelected.onFileViewSelected(position)
                    fileListViewModel.selected = true
                }
            }
        })

        holder.fileListItemBinding.fileOptions.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Wraps the context in the PopupMenu style so the menu uses that theme.
                val wrapper: Context = ContextThemeWrapper(context, R.style.PopupMenu)
                val popup = PopupMenu(wrapper, holder.fileListItemBinding.fileOptions)
                // Force the popup menu to show item icons via its internal helper
                try {
                    // Looks for a field named mPopup and calls setForceShowIcon(true) on the
                    // object it holds, via reflection. Any exception is printed, and the menu then
                    // shows without forced icons.
                    val fields = popup.javaClass.declaredFields
                    for (field in fields) {
                        if ("mPopup" == field.name) {
                            field.isAccessible = true
                            val menuPopupHelper = field[popup]
                            val classPopupHelper =
                                Class.forName(menuPopupHelper.javaClass.name)
                            val setForceIcons = classPopupHelper.getMethod(
                                "setForceShowIcon",
                                Boolean::class.javaPrimitiveType
                            )
                            setForceIcons.invoke(menuPopupHelper, true)
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                popup.inflate(R.menu.file_options_menu)
                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when (item.itemId) {
                            R.id.view_file -> mFileOptionSelected.onFileViewSelected(position)
                            R.id.transfer_file -> mFileOptionSelected.onFileTransferSelected(position)
                            R.id.delete_file -> mFileOptionSelected.onFileDeleteSelected(position)
                            R.id.share_file -> mFileOptionSelected.onFileShareSelected(position)
                        }
                        // Returning false reports the click as not consumed by this listener. Item
                        // ids not listed above take no action.
                        return false
                    }
                })

                popup.show()
            }

        })
    }

    override fun getItemCount() = fileListViewModel.fileList.size

    override fun getItemId(position: Int): Long {
        // The stable id is the file's fileId, widened to Long.
        return fileListViewModel.getFile(position).fileId.toLong()
    }

    class FileViewHolder(itemView: ItemFileListBinding) : RecyclerView.ViewHolder(itemView.root) {
        var fileListItemBinding = itemView
    }

    /**
     * Removes the file, then empties any slot that held the deleted position and moves later slots
     * down by one. Example: with slot1=2 and slot2=5, deleting row 3 gives slot2=4 and leaves
     * slot1 at 2. Deleting row 2 instead gives slot1=-1 and slot2=4.
     */
    fun onDeleteFile(position: Int){

        fileListViewModel.removeFileAt(position)

        when(position){
            selected1 -> selected1 = -1
            selected2 -> selected2 = -1
        }

        when{
            position < selected1 && position < selected2 ->{
                selected1 -= 1
                selected2 -= 1
                notifyItemRemoved(position)
                // Rebinding every row from the deleted position to the end refreshes their
                // checkbox state. It also replaces their click listeners, which capture the
                // position at bind time.
                notifyItemRangeChanged(position, fileListViewModel.fileList.size-position)
            }
            else -> {
                when{
                    position < selected1 -> {
                        selected1 -= 1
                    }
                    position < selected2 -> selected2 -= 1
                }
                notifyItemRemoved(position)
                notifyItemRangeChanged(position, fileListViewModel.fileList.size-position)
            }
        }
    }

    /**
     * Builds a copy of the loaded file with a new id. The id is 0 when the list is empty, and
     * otherwise the last file's fileId plus one. For example, if the last fileId is 7, the new
     * file gets 8. It then adds the copy to the view model and reports an insertion at the last
     * index.
     */
    fun onFileLoad(file: ParamFile){
        val fileToSave = when{
            fileListViewModel.fileList.isEmpty() -> ParamFile(0L, file.fileName, file.createdOn, file.createdDate, file.comment)
            else -> {
                val lastFile = fileListViewModel.getFile(fileListViewModel.fileList.size-1)
                ParamFile(lastFile.fileId+1L, file.fileName, file.createdOn, file.createdDate, file.comment)
            }
        }

        fileListViewModel.addFile(fileToSave)
        notifyItemInserted(fileListViewModel.fileList.size-1)
    }
}
