/*
 * Shows a list of parameter items as RecyclerView rows through data binding and reports taps back
 * to the fragment that owns the list. onCreateViewHolder inflates a bound row layout, and
 * onBindViewHolder places the item at that position into the binding. It also sets a click
 * listener that passes the item's itemIndex to the fragment's setParameterValueText.
 */
package com.renbevik.tddrivetool.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.renbevik.ddfparserlibrary.dataModel.ParamItemData
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.databinding.ItemParamComboparBinding
import com.renbevik.tddrivetool.presentation.homepage.parameters.ParamDetailFragment

import java.util.ArrayList

class ComboParItemAdapter(private val paramItemList: ArrayList<ParamItemData>,
                          private val fragment: ParamDetailFragment):RecyclerView.Adapter<ComboParItemAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; passing parent
        // still lets the layout's parameters resolve against it.
        val itemBinding=DataBindingUtil.
                inflate<ItemParamComboparBinding>(LayoutInflater.from(parent.context),R.layout.item_param_combopar,parent,false)
        return ViewHolder(itemBinding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemListBinding.paramItem=paramItemList[position]
        holder.itemListBinding.paramItemLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The listener captures position at bind time and reads itemIndex when clicked, so
                // a null itemIndex throws a NullPointerException at that moment.
                fragment.setParameterValueText(paramItemList[position].itemIndex!!)
            }
        })
    }

    override fun getItemCount(): Int {
        return paramItemList.size
    }

    class ViewHolder(itemView:ItemParamComboparBinding):RecyclerView.ViewHolder(itemView.root){
        var itemListBinding=itemView
    }
}
