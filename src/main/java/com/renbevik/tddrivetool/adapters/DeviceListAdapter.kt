/*
 * Lists BLE devices in a RecyclerView from the adapter's own list, which callers fill and edit
 * through addDevice, addDeviceList, clear and removeDevice. None of these mutators notify the
 * adapter, so the caller must call a notify method after using them. The constructor's visible
 * flag chooses, for every row, between showing a delete button and a signal strength label. Row
 * taps and delete taps both report to the same click callback.
 */
package com.renbevik.tddrivetool.adapters

import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.BLEDevice

/**
 * clickListener receives the device, its position at bind time, and true when the delete button
 * was tapped or false when the row itself was tapped.
 */
class DeviceListAdapter(private val visible: Boolean, private val clickListener: (BLEDevice, Int, Boolean) -> Unit) : RecyclerView.Adapter<DeviceListAdapter.DeviceListViewHolder>() {


    private var mLeDevices: ArrayList<BLEDevice>

    init {
            mLeDevices = ArrayList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListViewHolder {
            val bleDeviceItem = DataBindingUtil.inflate<ViewDataBinding>(
                    LayoutInflater.from(parent.context),
                    R.layout.item_ble_device, parent, false
            )
            return DeviceListViewHolder(bleDeviceItem, clickListener)
    }


    override fun getItemCount(): Int {
            return mLeDevices.size
    }

    override fun onBindViewHolder(holder: DeviceListViewHolder, position: Int) {
            val data = mLeDevices[position]
            holder.bind(data, position)
    }

    /**
     * Duplicates are skipped by BLEDevice equality, so repeated reports of an equal device keep a
     * single row. addDeviceList makes no such check.
     */
    fun addDevice(device: BLEDevice) {
            if (!mLeDevices.contains(device)) {
                    mLeDevices.add(device)
            }
    }

    fun addDeviceList(devices: ArrayList<BLEDevice>) {
            mLeDevices.addAll(devices)
    }

    fun clear() {
            mLeDevices.clear()
    }

    fun removeDevice(pos: Int) {
            mLeDevices.removeAt(pos)
    }

    inner class DeviceListViewHolder(
            private val binding: ViewDataBinding,
            val clickListener: (BLEDevice, Int, Boolean) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

            /**
             * With visible true the delete button shows and the strength label is gone, otherwise
             * the reverse. Both branches set both views because recycled holders keep the
             * visibility from their last bind.
             */
            fun bind(data: BLEDevice, pos: Int) {
                    if(visible){
                            binding.root.findViewById<ImageButton>(R.id.delete).visibility = VISIBLE
                            binding.root.findViewById<TextView>(R.id.device_strength).visibility = GONE
                    }
                    else{
                            binding.root.findViewById<ImageButton>(R.id.delete).visibility = GONE
                            binding.root.findViewById<TextView>(R.id.device_strength).visibility = VISIBLE
                    }
                    binding.setVariable(2, data)

                    // pos is fixed at bind time, so after removeDevice without a rebind, the later
                    // rows still report their old positions.
                    binding.root.setOnClickListener() {
                            clickListener.invoke(data, pos, false)
                    }

                    binding.root.findViewById<ImageButton>(R.id.delete).setOnClickListener() {
                            clickListener.invoke(data, pos, true)
                    }
                    binding.executePendingBindings()
            }

    }
}
