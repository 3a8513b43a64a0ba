/*
 * Shows a reorderable list of document files in a RecyclerView, reading every row from the
 * DocumentsViewModel's fileList and writing changes back through that view model. A row tap or the
 * popup's view action stores the file name in the top-level fileName, sets the view model's
 * selected flag and reports the position to the FileOptionsSelectedListener, while the delete
 * action only reports the position. A drag starts from the row's handle through
 * OnStartDragListener. onItemMove applies the move, dispatches a DiffUtil result and pushes the
 * new list to sharedRepository. onFileLoad appends a file and reports the insert.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.databinding.ItemDocumentsBinding
import com.renbevik.tddrivetool.interfaces.FileOptionsSelectedListener
import com.renbevik.tddrivetool.interfaces.ItemTouchHelperAdapter
import com.renbevik.tddrivetool.interfaces.OnStartDragListener
import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.presentation.homepage.documents.DocumentsViewModel
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.utils.diffUtils.DocFileDiffUtil

/**
 * Holds the name of the most recently selected file and is set before onFileViewSelected is
 * called, so reading it before any selection throws UninitializedPropertyAccessException.
 */
lateinit var fileName: String

class DocumentsAdapter(
    documentsViewModel: DocumentsViewModel,
    context: Context, private val mDragStartListener: OnStartDragListener,
    private val mSelectedDocument: FileOptionsSelectedListener
) : RecyclerView.Adapter<DocumentsAdapter.FileViewHolder>(),
    ItemTouchHelperAdapter {
    var context: Context = context
    private var documentsViewModel: DocumentsViewModel = documentsViewModel

    init {
        // Stable ids come from each ParamFile's fileId through getItemId, and RecyclerView uses
        // them to match rows across updates.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val binding: ItemDocumentsBinding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context),
            R.layout.item_documents,
            parent,
            false
        )
        return FileViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        // Listeners are attached again on every bind and read holder.adapterPosition when the
        // event fires, not the bound position, so they follow the row after moves and deletions.
        holder.fileListItemBinding.paramFile = documentsViewModel.getFile(position)
        holder.fileListItemBinding.fileItem.setOnClickListener {
            // The selected flag blocks further row taps until something else resets it; the
            // popup's view action does not check the flag.
            if (!documentsViewModel.selected) {
                fileName = documentsViewModel.getFile(holder.adapterPosition).fileName
                documentsViewModel.selected = true
                mSelectedDocument.onFileViewSelected(holder.adapterPosition)
            }
        }
        holder.itemView.findViewById<AppCompatImageView>(R.id.doc_handle)
            .setOnTouchListener(View.OnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder)
                }
                // Returning false leaves the touch event unconsumed, so the handle's own touch
                // handling still runs.
                return@OnTouchListener false
            })
        holder.fileListItemBinding.docOptions.setOnClickListener { view ->
            val wrapper = ContextThemeWrapper(context, R.style.PopupMenu)
            val popup = PopupMenu(wrapper, holder.fileListItemBinding.docOptions)
            //If you don't want menu items to show icons then just remove the below code
            try {
                // Reflection finds the PopupMenu's private mPopup helper and calls its
                // setForceShowIcon(true) so the menu draws icons. Any failure is only logged, and
                // the menu still opens without icons.
                val fields = popup.javaClass.declaredFields
                for (field in fields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field[popup]
                        val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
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
            popup.inflate(R.menu.doc_options_menu)
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.view_file -> {
                        fileName = documentsViewModel.getFile(holder.adapterPosition).fileName
                        documentsViewModel.selected = true
                        mSelectedDocument.onFileViewSelected(holder.adapterPosition)
                    }
                    R.id.delete_file -> {
                        mSelectedDocument.onFileDeleteSelected(holder.adapterPosition)
                    }
                }
                // Returning false tells PopupMenu that this listener did not consume the click.
                false
            }
            popup.show()
        }
    }

    override fun getItemCount(): Int {
        return documentsViewModel.fileList.size
    }

    override fun getItemId(position: Int): Long {
        return documentsViewModel.getFile(position).fileId
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // The snapshot is taken before dragFile so that DiffUtil can compare the old order with
        // the order after the move.
        val oldParamFileList: MutableList<ParamFile> = ArrayList()
        oldParamFileList.addAll(documentsViewModel.fileList)
        // The target position is passed first and the source position second.
        documentsViewModel.dragFile(toPosition, fromPosition)
        val newFile = documentsViewModel.fileList
        updateCardValue(oldParamFileList, newFile)
        // The reordered list is stored in sharedRepository as well, so the shared repository holds
        // the current order.
        sharedRepository.setDocumentFileList(newFile)
        return true
    }

    fun onDeleteFile(position: Int) {
        documentsViewModel.removeFileAt(position)
        notifyItemRemoved(position)
        // Rebinds the rows from the removed position to the end so their positions refresh. For
        // example, removing position 2 from 6 files leaves 5, so 3 rows are rebound: positions 2
        // to 4.
        notifyItemRangeChanged(position, documentsViewModel.fileList.size - position)
    }

    private fun updateCardValue(oldItems: List<ParamFile>, newItems: List<ParamFile>) {
        val diffUtilCallback = DocFileDiffUtil(oldItems, newItems)
        // DiffUtil works out the moves between the old and new lists through DocFileDiffUtil, and
        // dispatchUpdatesTo turns them into notify calls on this adapter.
        val diffResult = DiffUtil.calculateDiff(diffUtilCallback)
        diffResult.dispatchUpdatesTo(this)
    }

    fun onFileLoad(file: ParamFile) {
        var newFile: ParamFile
        // The first file in an empty list gets id 0. Later files take the createdDate.time value
        // as their id, and getItemId reports that value as the stable id.
        newFile = if (documentsViewModel.fileList.isEmpty()) {
            ParamFile(0, file.fileName, file.createdOn, file.createdDate,file.comment)
        } else {
            ParamFile(file.createdDate.time, file.fileName,file.createdOn, file.createdDate,file.comment)
        }
        documentsViewModel.addFile(newFile)
        // addFile appends, so the insert is reported at the last index.
        notifyItemInserted(documentsViewModel.fileList.size - 1)
    }

    class FileViewHolder(itemView: ItemDocumentsBinding) :
        RecyclerView.ViewHolder(itemView.root) {
        /**
         * The binding is kept so that onBindViewHolder can set paramFile and reach the row's views
         * without extra lookups.
         */
        var fileListItemBinding: ItemDocumentsBinding = itemView
    }
}
