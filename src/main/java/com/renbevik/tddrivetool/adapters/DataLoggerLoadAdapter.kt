/*
 * Feeds a RecyclerView of logged trend files held by DataloggerLoadViewModel, reading the item
 * count, each item and its stable id from the view model by position. Each row's tap and its popup
 * menu pass the row position to FileOptionsSelectedListener as a view, share or delete request.
 * onDeleteFile then removes the file from the view model and notifies the list. The view model's
 * selected flag is shared state that lets only the first row tap through.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.databinding.ItemTrendListBinding
import com.renbevik.tddrivetool.interfaces.FileOptionsSelectedListener
import com.renbevik.tddrivetool.presentation.homepage.datalogger.viewModels.DataloggerLoadViewModel

class DataLoggerLoadAdapter(
    private var dataloggerLoadViewModel: DataloggerLoadViewModel,
    var context: Context,
    internal val mFileOptionSelected: FileOptionsSelectedListener
) :
    RecyclerView.Adapter<DataLoggerLoadAdapter.FileViewHolder>() {

    /**
     * Stable ids come from each file's fileId in getItemId. The flag is set in init because
     * RecyclerView refuses to change it once observers are registered.
     */
    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val fileListItemBinding =
            DataBindingUtil.inflate<ItemTrendListBinding>(
                LayoutInflater.from(parent.context),
                R.layout.item_trend_list, parent, false
            )
        return FileViewHolder(fileListItemBinding)
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {

        // The row's position is also captured by the listeners below, so they act on the index
        // this holder was last bound to, not on where the row sits now.
        holder.fileListItemBinding.paramFile = dataloggerLoadViewModel.getFile(position)


        // Only the first tap passes: it sets selected, stores the file name in trendFileName and
        // reports the position as a view request. Nothing in this adapter clears selected, so
        // later taps do nothing until the flag is cleared.
        holder.fileListItemBinding.fileItem.setOnClickListener {
            if (!dataloggerLoadViewModel.selected) {
                dataloggerLoadViewModel.selected = true
                trendFileName = dataloggerLoadViewModel.getFile(position).fileName
                mFileOptionSelected.onFileViewSelected(position)
            }
        }

        holder.fileListItemBinding.fileOptions.setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?) {
                val wrapper = ContextThemeWrapper(context, R.style.PopupMenu)
                val popupMenu = PopupMenu(wrapper, holder.fileListItemBinding.fileOptions)

                // Force the popup menu to show item icons through its hidden helper
                try {
                    // The reflection scans PopupMenu's declared fields for mPopup and calls
                    // setForceShowIcon(true) on the object it holds. Any exception is only
                    // printed, and the menu is still inflated and shown.
                    val fields = popupMenu.javaClass.declaredFields
                    for (field in fields) {
                        if ("mPopup" == field.name) {
                            field.isAccessible = true
                            val menuPopupHelper = field[popupMenu]
                            val classPopupHelper = Class.forName(
                                menuPopupHelper
                                    .javaClass.name
                            )
                            val setForceIcons = classPopupHelper.getMethod(
                                "setForceShowIcon", *arrayOf(
                                    java.lang.Boolean.TYPE
                                )
                            )
                            setForceIcons.invoke(menuPopupHelper, true)
                            break
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                popupMenu.inflate(R.menu.trend_file_option_menu)
                popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem?): Boolean {
                        // Each menu entry maps to exactly one listener call with the captured
                        // position, and unknown ids fall through with no call. Returning false
                        // reports the click as not consumed.
                        when (item!!.itemId) {
                            R.id.view_file -> {
                                mFileOptionSelected.onFileViewSelected(position)
                            }

                            R.id.share_file -> {
                                mFileOptionSelected.onFileShareSelected(position)
                            }

                            R.id.delete_file -> {
                                mFileOptionSelected.onFileDeleteSelected(position)
                            }
                        }
                        return false
                    }
                })
                popupMenu.show()
            }
        })

    }

    override fun getItemCount(): Int {
        return dataloggerLoadViewModel.fileList.size
    }

    override fun getItemId(position: Int): Long {
        return dataloggerLoadViewModel.getFile(position).fileId
    }

    /**
     * The view model must drop the file first, so getItemCount already reflects the new size when
     * the removal is announced. The range change then rebinds every later row so its listeners
     * capture the shifted position. For example, with 5 files, deleting position 1 leaves 4, and
     * positions 1 to 3 are rebound.
     */
    fun onDeleteFile(position: Int) {
        dataloggerLoadViewModel.removeFileAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, dataloggerLoadViewModel.fileList.size - position)
    }

    class FileViewHolder(itemView: ItemTrendListBinding) :
        RecyclerView.ViewHolder(itemView.root) {
        var fileListItemBinding: ItemTrendListBinding = itemView
    }


}
