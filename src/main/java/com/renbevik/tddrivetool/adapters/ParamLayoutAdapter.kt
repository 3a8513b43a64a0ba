/*
 * Lists database parameter rows (ParamTB), each with its shown id, its name with unit, and a
 * formatted value, and reports a tapped row to the SelectedParamListener. Full binds build all
 * text from the list entry, while Bundle payload binds rewrite only the value line.
 */
package com.renbevik.tddrivetool.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.database.entity.ParamTB
import com.renbevik.tddrivetool.interfaces.SelectedParamListener

/**
 * Adapter Class for setting parameter data in the item_param_layout rows
 */
class ParamLayoutAdapter(
    private var paramList: ArrayList<ParamTB>,
    private val mSelectedItem: SelectedParamListener
) : RecyclerView.Adapter<ParamLayoutAdapter.ViewHolder>() {

    /**
     * To inflate the item view and wrap it in a ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_param_layout, parent, false)
        )
    }

    /**
     * To bind with layout view and bind with adapter
     */
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val param = paramList[position]

        holder.itemListBinding.findViewById<TextView>(R.id.textView).text = param.paramShowId

        // A unit that is blank after trimming adds no brackets; for example name Speed with unit
        // rpm shows "Speed (rpm)".
        if (param.unitName.trim().isNotBlank()) {
            holder.itemListBinding.findViewById<TextView>(R.id.paramNameView).text = param.name + " (${param.unitName})"
        } else {
            holder.itemListBinding.findViewById<TextView>(R.id.paramNameView).text = param.name
        }

        // param.size sets the number of decimals: size 2 and value 3.14159 give "3.14"; formatting
        // uses the default locale, so the decimal mark may be a comma.
        val valueText =
            java.lang.String.format("%." + param.size.toInt() + "f", param.addressValue)
        // The unit is appended after a space even when it is blank.
        holder.itemListBinding.findViewById<TextView>(R.id.paramValView).text =
            "${valueText} ${param.unitName}"

        holder.itemListBinding.findViewById<LinearLayout>(R.id.paramItemLayout)
            .setOnClickListener {
                // Sends the entry captured when this row was bound.
                mSelectedItem.onParamSelection(param)
            }
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        payloads: List<Any?>
    ) {
        // Only the first payload is read; for example newValue "3.14" and unit "V" show "3.14 V".
        // Without newValue the row keeps its text, and no payload means a full rebind.
        if(payloads.isNotEmpty()){
            val bundle = payloads[0] as Bundle
            if (bundle.containsKey("newValue")) {
                holder.itemListBinding.findViewById<TextView>(R.id.paramValView).text = "${bundle.getString("newValue")} ${bundle.getString("unit")}"
            }
        } else {
            onBindViewHolder(holder, position)
        }
    }

    /**
     * To get the size of data
     */
    override fun getItemCount(): Int {
        return paramList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Despite its name this is the plain item view, so each bind looks up its children with
         * findViewById.
         */
        var itemListBinding: View = itemView
    }

}
