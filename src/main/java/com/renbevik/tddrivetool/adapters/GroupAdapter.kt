/*
 * Shows each GroupTB from the given list as a row and passes the tapped row's group to
 * SelectedGroupListener. The list is kept by reference, and the adapter has no method that changes
 * it or notifies about changes.
 */
package com.renbevik.tddrivetool.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.database.entity.GroupTB
import com.renbevik.tddrivetool.databinding.ItemGroupLayoutBinding
import com.renbevik.tddrivetool.interfaces.SelectedGroupListener

class GroupAdapter(
    private var groupList: ArrayList<GroupTB>,
    private val selectedGrpListener: SelectedGroupListener
) : RecyclerView.Adapter<GroupAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding =
            DataBindingUtil.inflate<ItemGroupLayoutBinding>(
                LayoutInflater.from(parent.context),
                R.layout.item_group_layout,
                parent,
                false
            )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemListBinding.group = groupList[position]

        holder.itemListBinding.itemLayout.setOnClickListener {
            // Reads groupList at the position captured during bind, so the group is looked up when
            // the row is tapped.
            selectedGrpListener.onGroupSelected(groupList[position])
        }
    }

    override fun getItemCount(): Int {
        return groupList.size
    }

    class ViewHolder(itemView: ItemGroupLayoutBinding) :
        RecyclerView.ViewHolder(itemView.root) {
        var itemListBinding = itemView
    }
}
