/*
 * Shows the attachment file names held by SupportViewModel in a RecyclerView, with a remove button
 * on each row. The adapter keeps no list of its own: it reads the count and each name from the
 * view model on every bind. Adding and removing follow the same path. First a copy of the view
 * model's current names is taken, then the view model changes its list, and then the copy is
 * diffed against the new list so that only the affected rows update. A remove only happens after
 * the user confirms it in a dialog.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.support.SupportViewModel
import com.renbevik.tddrivetool.utils.diffUtils.SupportListDiffUtil

class SupportAttachmentAdapter(private var supportViewModel: SupportViewModel, val context: Context) : RecyclerView.Adapter<SupportAttachmentAdapter.SupportListHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SupportListHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_support_attach_file, parent,false)
        return SupportListHolder(view)
    }

    override fun onBindViewHolder(holder: SupportListHolder, position: Int) {
        // The name is looked up by the holder's current adapter position, which is what the view
        // model's list order is indexed by.
        val fileName = supportViewModel.getFileName(holder.adapterPosition)
        holder.bind(fileName)
        // The generated default attachments at the top of the list cannot be removed
        if(position < 2 && (fileName == HomePageActivity.driveSerialNumber + "SupportParameter.txt" || fileName == HomePageActivity.driveSerialNumber + "DataLogger.txt"))
            holder.itemView.findViewById<ImageButton>(R.id.removeButton).visibility = View.GONE
        else {
            // Holders are recycled, so the button is made visible again explicitly. Without this,
            // a row that once showed a default attachment would keep its button hidden.
            holder.itemView.findViewById<ImageButton>(R.id.removeButton).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageButton>(R.id.removeButton).setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    val dialog = AlertDialog.Builder(context,R.style.CustomDialogTheme).create()
                    dialog.setTitle("Delete Attached File")
                    dialog.setMessage("Do you want to remove this attachment?")
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE,"YES",object: DialogInterface.OnClickListener{
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // The position is read when YES is tapped, not when the row was bound,
                            // so the item removed is the one the row shows now.
                            removeAttachedFile(holder.adapterPosition)
                        }

                    })
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"NO",object: DialogInterface.OnClickListener{
                        override fun onClick(di: DialogInterface?, i: Int) {
                            dialog.dismiss()
                        }

                    })
                    // Back dismisses the dialog without removing anything; touches outside it are
                    // ignored.
                    dialog.setCancelable(true)
                    dialog.show()
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return supportViewModel.attachedFileNames.size
    }

    fun addAttachedFile(uri: Uri, fileName: String) {
        // The snapshot must be taken before the view model changes, because the diff needs the old
        // contents.
        val list = ArrayList<String>()
        list.addAll(supportViewModel.attachedFileNames)
        supportViewModel.addAttachedFile(uri,fileName)
        updateAttachedList(list,supportViewModel.attachedFileNames)
    }

    internal fun removeAttachedFile(pos:Int) {
        val list = ArrayList<String>()
        list.addAll(supportViewModel.attachedFileNames)
        supportViewModel.removeAttachedFile(pos)
        updateAttachedList(list,supportViewModel.attachedFileNames)
    }

    private fun updateAttachedList (oldList: List<String>, newList: List<String>) {
        // SupportListDiffUtil decides which entries match. dispatchUpdatesTo then sends the
        // resulting insert, remove, move and change notifications to this adapter.
        val result: DiffUtil.DiffResult = DiffUtil.calculateDiff(SupportListDiffUtil(oldList, newList))
        result.dispatchUpdatesTo(this)
    }

    class SupportListHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: String) {
            itemView.findViewById<TextView>(R.id.textFile).text = item
        }
    }
}
