/*
 * RecyclerView adapter that lists parameter files held by TrendLoadViewModel and routes row
 * actions by position to a FileOptionsSelectedListener. Clicking a row opens the file and records
 * its name in the top-level trendFileName. A themed popup menu offers share, delete and view. Item
 * ids come from each file's fileId, so ids are stable. Two selected positions are copied from the
 * view model at construction and are shifted or cleared by onDeleteFile, while onFileLoad appends
 * files with the next id.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.databinding.ItemTrendListBinding
import com.renbevik.tddrivetool.interfaces.FileOptionsSelectedListener
import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.presentation.homepage.trend.viewModels.TrendLoadViewModel

/**
 * Top-level and lateinit, so reading it before any row click throws
 * UninitializedPropertyAccessException.
 */
lateinit var trendFileName: String

class TrendFileLoadAdapter(
    private var trendloadViewModel: TrendLoadViewModel,
    var context: Context,
    private val mFileOptionSelected: FileOptionsSelectedListener,
) : RecyclerView.Adapter<TrendFileLoadAdapter.FileViewHolder>() {
    /**
     * A value of -1 means no selection. These copies are changed here but never written back to
     * the view model in this code.
     */
    private var selected1 = -1
    private var selected2 = -1

    init {
        this.selected1 = trendloadViewModel.selectedPosition1
        this.selected2 = trendloadViewModel.selectedPosition2
        // Stable ids depend on getItemId returning a distinct fileId for each row.
        setHasStableIds(true)
    }


    class FileViewHolder(itemView: ItemTrendListBinding) : RecyclerView.ViewHolder(itemView.root) {
        var fileListItemBinding: ItemTrendListBinding = itemView
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {

        val binding: ItemTrendListBinding = DataBindingUtil.inflate(
            LayoutInflater.from(parent.context),
            R.layout.item_trend_list,
            parent,
            false
        )
        return FileViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {

        holder.fileListItemBinding.paramFile = trendloadViewModel.getFile(position)
        holder.fileListItemBinding.fileItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only the first click while selected is false opens a file; later clicks are
                // ignored until selected is false again.
                if (trendloadViewModel.selected == false) {
                    trendloadViewModel.selected = true
                    // The name is stored before the listener is told, so the listener can read
                    // trendFileName.
                    trendFileName = trendloadViewModel.getFile(position).fileName
                    mFileOptionSelected.onFileViewSelected(position)
                }
            }
        })
        holder.fileListItemBinding.fileOptions.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // The popup is anchored to the row's options button and styled through the
                // PopupMenu theme.
                val wrapper = ContextThemeWrapper(context, R.style.PopupMenu)
                val popup = PopupMenu(
                    wrapper, holder.fileListItemBinding.fileOptions
                )
                // Force the popup menu to show item icons via its internal helper
                try {
                    // The menu helper field is looked up by reflection to turn on icons. If the
                    // field or method is missing, the exception is printed and the menu shows
                    // without icons.
                    val fields = popup.javaClass.declaredFields
                    for (field in fields) {
                        if ("mPopup" == field.name) {
                            field.isAccessible = true
                            val menuPopupHelper = field[popup]
                            val clazz = Class.forName(menuPopupHelper.javaClass.name)
                            val setForceIcons = clazz.getMethod(
                                "setForceShowIcon",
                                java.lang.Boolean.TYPE
                            )
                            setForceIcons.invoke(menuPopupHelper, true)
                            break
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                popup.inflate(R.menu.trend_file_option_menu)
                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {

                    override fun onMenuItemClick(item: MenuItem): Boolean {

                        when (item.itemId) {
                            R.id.share_file -> {
                                mFileOptionSelected.onFileShareSelected(position)
                            }

                            R.id.delete_file -> {
                                mFileOptionSelected.onFileDeleteSelected(position)
                            }

                            R.id.view_file -> {
                                mFileOptionSelected.onFileViewSelected(position)
                            }
                        }
                        // Returning false reports the click as not consumed after the listener has
                        // been called.
                        return false
                    }

                })
                popup?.show()
            }
        })

    }

    override fun getItemCount(): Int {
        return trendloadViewModel.fileList.size
    }

    override fun getItemId(position: Int): Long {
        return trendloadViewModel.getFile(position).fileId
    }

    fun onDeleteFile(position: Int) {


        trendloadViewModel.removeFileAt(position)

        // Deleting a selected row clears that selection.
        if (position == selected1) {
            selected1 = -1
        } else if (position == selected2) {
            selected2 = -1
        }
        // When both selections lie after the removed row, both shift down by one, e.g. selections
        // 3 and 5 with row 1 deleted become 2 and 4.
        if (position < selected1 && position < selected2) {
            selected1--
            selected2--
            notifyItemRemoved(position)
            // Rows from the removed position to the end are rebound, so their click listeners
            // capture their new positions.
            notifyItemRangeChanged(position, trendloadViewModel.fileList.size - position)
            return
        }
        // Otherwise at most one selection shifts, e.g. selections 2 and 5 with row 2 deleted:
        // selected1 becomes -1, and selected2 becomes 4 here.
        if (position < selected1) {
            selected1--
        } else if (position < selected2) {
            selected2--
        }
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, trendloadViewModel.fileList.size - position)
    }


    fun onFileLoad(file: ParamFile) {
        // The new id is the last entry's fileId plus one, or 0 for an empty list, e.g. last id 7
        // gives 8.
        val fileAdd = if(trendloadViewModel.fileList.isEmpty()) ParamFile(0, file.fileName, file.createdOn, file.createdDate, file.comment) else ParamFile(
            trendloadViewModel.getFile(trendloadViewModel.fileList.size - 1).fileId+1,
            file.fileName,
            file.createdOn,
            file.createdDate,
            file.comment
        )
        trendloadViewModel.addFile(fileAdd)
        // The insertion is reported at the final index of the list after the add.
        notifyItemInserted(trendloadViewModel.fileList.size -1)
    }

}
