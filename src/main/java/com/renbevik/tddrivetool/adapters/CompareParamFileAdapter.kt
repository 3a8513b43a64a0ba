/*
 * Feeds an ExpandableListView that compares parameter values from two files, with one group per
 * CompareGroupData and one child per entry in its comparedParamList. getChildType marks child
 * position 0 of every group as a header and every later position as a data row. getChildView fills
 * the same four-column layout differently for each type: column titles for the header, and number,
 * name and both values for a row. The values are formatted from the entry's decimal and attribute
 * fields. Declaring two child types lets the list hand getChildView only a recycled view of the
 * same type.
 */
package com.renbevik.tddrivetool.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.CompareGroupData
import com.renbevik.tddrivetool.models.CompareParamData

import java.util.ArrayList
import java.util.Locale

class CompareParamFileAdapter(private val compareList:ArrayList<CompareGroupData>):BaseExpandableListAdapter() {

    companion object{
        /**
         * These are the only values getChildType returns; each must stay below getChildTypeCount
         * (2) for view recycling to work.
         */
        private const val CHILD_HEADER = 0
        private const val CHILD_ROW = 1
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return compareList[groupPosition].comparedParamList[childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The id is only the position within the group, so two groups can have children with the
        // same id.
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        // This cast runs for the header position too, so index 0 of comparedParamList must hold a
        // CompareParamData even though the header never reads it.
        val paramData=getChild(groupPosition,childPosition) as CompareParamData

        val childView=convertView?:LayoutInflater.from(parent.context).inflate(R.layout.item_comparefile_child,parent,false)

        val childType = getChildType(groupPosition, childPosition)
        if (childType == CHILD_ROW) {
            childView.findViewById<TextView>(R.id.compParamNo).text=paramData.paramNo
            childView.findViewById<TextView>(R.id.compParamName).text=paramData.paramName

            val formatStrParam1: String
            val formatStrParam2: String
            // A decimal of 0 means whole-number display, either as hex or rounded. Any other value
            // sets the number of fraction digits.
            if(paramData.decimal== 0.toByte()){
                // Attribute bit 0x40: show the values as 4-digit upper-case hex with an "H" suffix
                if((paramData.attribute.toInt() and 0x40)!=0){
                    // Example: 255 becomes "ff", then "FF", then "  FF" after %4s, and "00FFH"
                    // once the spaces become zeros. %4s only pads, so values above 0xFFFF or
                    // negative values (8 two's-complement digits) come out longer than four
                    // digits.
                    val hexParam1=Integer.toHexString(paramData.param1Value.toInt())
                    val hexParam2=Integer.toHexString(paramData.param2Value.toInt())
                    formatStrParam1=String.format("%4s",hexParam1.toUpperCase(Locale.ENGLISH)).replace(" ","0")+"H"
                    formatStrParam2=String.format("%4s",hexParam2.toUpperCase(Locale.ENGLISH)).replace(" ","0")+"H"
                }
                else{
                    // "%.0f" rounds to the nearest whole number, for example 12.6 becomes "13".
                    // Without a Locale argument the default locale is used.
                    formatStrParam1=String.format("%.0f",paramData.param1Value)
                    formatStrParam2=String.format("%.0f",paramData.param2Value)
                }
            }
            else{
                // Example: decimal 2 builds "%.2f", so 3.14159 shows as "3.14". The separator
                // follows the device's default locale.
                val formatStr="%."+paramData.decimal+"f"
                formatStrParam1=String.format(formatStr,paramData.param1Value)
                formatStrParam2=String.format(formatStr,paramData.param2Value)
            }
            childView.findViewById<TextView>(R.id.compParam1Value).text=formatStrParam1
            childView.findViewById<TextView>(R.id.compParam2Value).text=formatStrParam2

            childView.findViewById<TextView>(R.id.compParamNo).setBackgroundResource(R.drawable.border)
            childView.findViewById<TextView>(R.id.compParamName).setBackgroundResource(R.drawable.border)
            childView.findViewById<TextView>(R.id.compParam1Value).setBackgroundResource(R.drawable.border)
            childView.findViewById<TextView>(R.id.compParam2Value).setBackgroundResource(R.drawable.border)

            childView.findViewById<TextView>(R.id.compParamNo).setTextColor(Color.BLACK)
            childView.findViewById<TextView>(R.id.compParamName).setTextColor(Color.BLACK)
            childView.findViewById<TextView>(R.id.compParam1Value).setTextColor(Color.BLACK)
            childView.findViewById<TextView>(R.id.compParam2Value).setTextColor(Color.BLACK)
        }
        else if (childType == CHILD_HEADER) {
            childView.findViewById<TextView>(R.id.compParamNo).text="Pr. No."
            childView.findViewById<TextView>(R.id.compParamName).text="Pr. Name"
            // Only the text before the first ':' in the file1/file2 string resources is used as
            // the column title. If there is no colon, the whole trimmed string is used.
            val fileName1=parent.context.getString(R.string.file1).split(":")[0].trim()
            val fileName2=parent.context.getString(R.string.file2).split(":")[0].trim()
            childView.findViewById<TextView>(R.id.compParam1Value).text=fileName1
            childView.findViewById<TextView>(R.id.compParam2Value).text=fileName2

            childView.findViewById<TextView>(R.id.compParamNo).setBackgroundResource(R.drawable.radio_border)
            childView.findViewById<TextView>(R.id.compParamName).setBackgroundResource(R.drawable.radio_border)
            childView.findViewById<TextView>(R.id.compParam1Value).setBackgroundResource(R.drawable.radio_border)
            childView.findViewById<TextView>(R.id.compParam2Value).setBackgroundResource(R.drawable.radio_border)

            childView.findViewById<TextView>(R.id.compParamNo).setTypeface(Typeface.DEFAULT_BOLD)
            childView.findViewById<TextView>(R.id.compParamName).setTypeface(Typeface.DEFAULT_BOLD)
            childView.findViewById<TextView>(R.id.compParam1Value).setTypeface(Typeface.DEFAULT_BOLD)
            childView.findViewById<TextView>(R.id.compParam2Value).setTypeface(Typeface.DEFAULT_BOLD)
        }

        return  childView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return compareList[groupPosition].comparedParamList.size
    }

    override fun getGroup(groupPosition: Int): Any {
        return compareList[groupPosition]
    }

    override fun getGroupCount(): Int {
        return  compareList.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // The id is the number before the first '-' in groupName. A name without a leading number
        // throws NumberFormatException here, and hasStableIds relies on these ids being unique.
        return compareList[groupPosition].groupName.split("-")[0].trim().toLong()
    }

    override fun getGroupView(groupPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val groupData=getGroup(groupPosition) as CompareGroupData

        val groupView=convertView?:LayoutInflater.from(parent.context).inflate(R.layout.item_comparefile_group,parent,false)

        groupView.findViewById<TextView>(R.id.groupName).text=groupData.groupName

        // In BaseExpandableListAdapter this second argument carries the group's expanded state.
        // Expanded groups get the down gradient and collapsed ones the up gradient.
        if(isLastChild){
            groupView.findViewById<TextView>(R.id.groupName).setBackgroundResource(R.drawable.gradient_expand_list_down)
        }
        else{
            groupView.findViewById<TextView>(R.id.groupName).setBackgroundResource(R.drawable.gradient_expand_list_up)
        }

        return groupView
    }

    override fun hasStableIds(): Boolean {
        return true
    }


    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        // No child row responds as selectable, so child click callbacks are not delivered.
        return false
    }

    override fun getChildType(groupPosition: Int, childPosition: Int): Int {
        // The header always occupies the first child slot, so a group's visible data rows number
        // one fewer than comparedParamList.size.
        if(childPosition==0){
            return CHILD_HEADER
        }
        return CHILD_ROW
    }

    override fun getChildTypeCount(): Int {
        // This must equal the number of distinct values getChildType can return.
        return 2
    }
}
