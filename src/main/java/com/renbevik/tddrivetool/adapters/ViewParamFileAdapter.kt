/*
 * Shows one table row per parameter in a RecyclerView, taking each row's data from
 * ViewFileViewModel by position. The adapter keeps no list of its own. getItemCount reads the size
 * of the view model's adapterList, and onBindViewHolder gets each item from getAdapterListItem, so
 * both must describe the same list. Rows are inflated from item_viewfile_table_row and filled by
 * ParamListViewHolder.bind.
 */
package com.renbevik.tddrivetool.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.presentation.homepage.fileManager.ViewFileViewModel

import java.util.Locale

import kotlinx.android.synthetic.main.item_viewfile_table_row.view.*

import model.ViewParameterDetails

class ViewParamFileAdapter(
    private var viewFileViewModel: ViewFileViewModel,
): RecyclerView.Adapter<ViewParamFileAdapter.ParamListViewHolder>()
{
    class ParamListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    {
        /**
         * Each call sets the number colour, every text field and the value colour, so a recycled
         * row never keeps the previous item's look.
         */
        fun bind(item: ViewParameterDetails)
        {
            // Param No
            if (item.readOnly)
            {
                itemView.viewParamID.setTextColor(Color.BLACK)
                itemView.viewParamID.text = item.paramNo
            }
            else
            {
                if (item.runSet)
                {
                    itemView.viewParamID.setTextColor(Color.parseColor("#017312"))
                    itemView.viewParamID.text = item.paramNo
                }
                else
                {
                    itemView.viewParamID.setTextColor(Color.parseColor("#0087DC"))
                    itemView.viewParamID.text = item.paramNo
                }
            }

            // Name
            itemView.viewParamName.text = item.paramName

            // Max, Min, Val
            var maxVal = ""
            var minVal = ""
            var curVal = ""
            // Attribute bit 0x40 can select hex output only when there are zero decimals. Any
            // other decimal count sets the precision of plain decimal output.
            if (item.decimalPoint.toInt() == 0)
            {
                if (item.attribute.toInt() and 0x40 != 0)
                {         // hex value
                    // toInt() drops any fraction. The hex text is upper-cased, left-padded with
                    // zeros to at least four digits and suffixed with H, so 255 becomes "ff", then
                    // "  FF", then "00FFH". Longer strings are not cut, so a negative value shows
                    // eight digits.
                    maxVal = Integer.toHexString(item.paramMaxVal.toInt())
                    maxVal = String.format("%4s", maxVal.toUpperCase(Locale.ENGLISH)).replace(" ", "0") + "H"
                    minVal = Integer.toHexString(item.paramMinVal.toInt())
                    minVal = String.format("%4s", minVal.toUpperCase(Locale.ENGLISH)).replace(" ", "0") + "H"
                    curVal = Integer.toHexString(item.paramValue.toInt())
                    curVal = String.format("%4s", curVal.toUpperCase(Locale.ENGLISH)).replace(" ", "0") + "H"
                }
                else
                {
                    // %.0f rounds to a whole number, while the hex branch truncates with toInt().
                    maxVal = String.format("%.0f", item.paramMaxVal)
                    minVal = String.format("%.0f", item.paramMinVal)
                    curVal = String.format("%.0f", item.paramValue)
                }
            }
            else
            {
                // decimalPoint is inserted as text, so a value of 2 builds "%.2f" and 3.0 is shown
                // as "3.00".
                val formatStyle = "%." + item.decimalPoint + "f"
                maxVal = String.format(formatStyle, item.paramMaxVal)
                minVal = String.format(formatStyle, item.paramMinVal)
                curVal = String.format(formatStyle, item.paramValue)
            }
            itemView.viewParamMax.text = "$maxVal"
            itemView.viewParamMin.text = "$minVal"

            // Val
            if (item.modified)
            {
                itemView.viewParamVal.setTextColor(Color.RED)
                itemView.viewParamVal.text = curVal
            }
            else
            {
                itemView.viewParamVal.setTextColor(Color.BLACK)
                itemView.viewParamVal.text = curVal
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewParamFileAdapter.ParamListViewHolder
    {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_viewfile_table_row, parent, false)
        return ViewParamFileAdapter.ParamListViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewParamFileAdapter.ParamListViewHolder, position: Int)
    {
        // The position indexes the view model's list directly, so it must be below
        // adapterList.size.
        holder.bind(viewFileViewModel.getAdapterListItem(position))
    }

    override fun getItemCount(): Int
    {
        return viewFileViewModel.adapterList.size
    }
}
