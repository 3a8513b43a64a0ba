/*
 * Shows DeviceInfoViewModel's paramList as rows bound to Parameter objects. updateValue diffs an
 * old and a new parameter list so that only the rows that changed are notified. A change that
 * arrives with a Bundle payload rewrites just that row's value text instead of rebinding it fully.
 */
package com.renbevik.tddrivetool.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.databinding.ItemDeviceInfoBinding
import com.renbevik.tddrivetool.models.Parameter
import com.renbevik.tddrivetool.presentation.homepage.deviceInfo.DeviceInfoViewModel
import com.renbevik.tddrivetool.utils.diffUtils.ParamDiffUtil

class DeviceInfoAdapter(
    private val deviceInfoViewModel: DeviceInfoViewModel
) : RecyclerView.Adapter<DeviceInfoAdapter.DeviceInfoViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceInfoViewHolder {
        val deviceInfoItemBinding =
            DataBindingUtil.inflate<ItemDeviceInfoBinding>(
                LayoutInflater.from(parent.context),
                R.layout.item_device_info, parent, false
            )
        return DeviceInfoViewHolder(deviceInfoItemBinding)
    }

    override fun onBindViewHolder(holder: DeviceInfoViewHolder, position: Int) {
        // Every paramList entry must be a Parameter, or this cast throws.
        holder.deviceInfoItemBinding.parameter = deviceInfoViewModel.paramList[position] as Parameter
    }

    override fun getItemCount(): Int {
        return deviceInfoViewModel.paramList.size
    }

    override fun onBindViewHolder(
        holder: DeviceInfoViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty payload list means a full rebind. Otherwise only the first payload is read, and
        // only its newValue string is written into device_info_value, leaving the other bound
        // fields as they were.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val data = payloads[0] as Bundle
            if (data.containsKey("newValue")) {
                val deviceInfoItem = holder.deviceInfoItemBinding.root
                deviceInfoItem.findViewById<TextView>(R.id.device_info_value).text =
                    data.getString("newValue")
            }
            holder.deviceInfoItemBinding.executePendingBindings()
        }
    }

    /**
     * The diff is computed with ParamDiffUtil on the calling thread, and its inserts, removals and
     * changes are dispatched to this adapter. Because getItemCount reads paramList, the view model
     * should already hold the new list when this runs.
     */
    fun updateValue(oldParamList: List<Parameter>, newParamList: List<Parameter>) {
        val diffCallback = ParamDiffUtil(oldParamList, newParamList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
    }


    class DeviceInfoViewHolder(itemView: ItemDeviceInfoBinding) :
        RecyclerView.ViewHolder(itemView.root) {
        var deviceInfoItemBinding: ItemDeviceInfoBinding = itemView
    }

}
