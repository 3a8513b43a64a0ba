/*
 * Backs an expandable list in which each channel is a group row with a checkbox, and each group
 * has one child row of editors for source, color, scale, offset and gain. getGroupView reloads
 * settingsList from sharedRepository, and child rows read and edit that same list by group
 * position. Every edit writes the whole list back through setTrendSettingsdata. Colors are stored
 * as resolved color ints and mapped to and from the names in the colors array by reflecting over
 * the app's R.color fields. Most controls are enabled only while mConnectState holds true.
 */
package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.models.TrendSettingsModel
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendFragment
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendSettingsFragment
import com.renbevik.tddrivetool.utils.Constants
import com.renbevik.tddrivetool.utils.filters.DecimalDigitsInputFilter

import java.util.ArrayList

/**
 * Expandable list adapter class to display the Trend settings page
 *
 * @param context (Context)
 * @param fragment (TrendSettingsFragment)
 * @param sourceList (Array<String>)
 */

class TrendSettingsAdapter(
    private val context: Context,
    private val fragment: TrendSettingsFragment,
    private val sourceList: Array<String>
) : BaseExpandableListAdapter() {
    /**
     * Sets the group count and titles; settingsList is indexed by the same positions, so the
     * repository list needs at least as many entries.
     */
    private val channelList: Array<String> = context.resources.getStringArray(R.array.channel_list)

    private val colorCodeList: Array<String> = context.resources.getStringArray(R.array.colors_list)

    /**
     * Reading index 0 means construction throws if sourceList is empty.
     */
    private var selectedSource = sourceList[0]

    /**
     * Holds a resolved color int, not a resource id; the reflection lookup runs once at
     * construction.
     */
    private var selectedColor = colorCode(colorCodeList[0])


    /**
     * Starts empty and is replaced on every getGroupView call, so child rows depend on a group
     * view having been built first.
     */
    var settingsList: ArrayList<TrendSettingsModel> = ArrayList()

    /**
     * A single flag shared by all groups; each checkbox click overwrites it before it is stored
     * for the clicked group.
     */
    private var selectedChannel = false

    override fun getGroup(listPosition: Int): Any {
        return channelList[listPosition]
    }

    override fun getGroupCount(): Int {
        return channelList.size
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun getGroupView(
        listPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {

        val listTitle = getGroup(listPosition) as String

        var view = convertView

        // A recycled row is reused as is, so every widget below is reset on each call rather than
        // only on inflation.
        if (convertView == null) {
            val layoutInflater = this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = layoutInflater.inflate(R.layout.item_trend_settings_group, null)
        }

        val expander = view!!.findViewById<ImageView>(R.id.expander)
        val channelHeader = view.findViewById<TextView>(R.id.channelHeader)
        val channelSelector = view.findViewById<CheckBox>(R.id.checkbox)
        val expanderHeader = view.findViewById<LinearLayout>(R.id.expander_header)

        channelHeader.setTypeface(null, Typeface.BOLD)
        channelHeader.text = listTitle

        // Reloading here picks up changes that other screens made to the repository since the last
        // draw.
        settingsList = sharedRepository.getTrendSettingsData()
        channelSelector.isChecked = settingsList[listPosition].channelstate

        // The `!!` throws if the connection LiveData has no value yet.
        channelSelector.isEnabled = mConnectState.value!!

        expanderHeader.setOnClickListener {
            fragment.expandGroup(listPosition)
        }

        // A channel cannot be switched on while its source is "No Selection": the box is forced
        // back to unchecked and false is stored. Otherwise the box's new checked state is stored.
        channelSelector.setOnClickListener {

            if (settingsList[listPosition].parameterName == "No Selection") {
                selectedChannel = false
                channelSelector.isChecked = selectedChannel
                Toast.makeText(context, "Please select the Source", Toast.LENGTH_SHORT).show()
            } else if (it is CheckBox) {
                selectedChannel = it.isChecked
            }

            // Guards against a repository list shorter than channelList before writing the state
            // back.
            if (settingsList.size > listPosition) {
                settingsList[listPosition].channelstate = selectedChannel
                sharedRepository.setTrendSettingsdata(settingsList)
            }
        }
        if (isExpanded) {
            expander.setImageResource(R.drawable.expand_less)
        } else {
            expander.setImageResource(R.drawable.expand_more)
        }
        return view
    }

    /**
     * Returns the channel title, the same value as getGroup; the child row itself reads
     * settingsList.
     */
    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        return channelList[listPosition]
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        return expandedListPosition.toLong()
    }

    override fun getChildView(
        listPosition: Int,
        expandedListPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        var view = convertView

        if (convertView == null) {
            val layoutInflater = this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = layoutInflater.inflate(R.layout.item_trend_setting_child, null)
        }

        val source = view!!.findViewById<Spinner>(R.id.source_spinner)
        val dataType = view.findViewById<TextView>(R.id.dataType)
        val colorCode = view.findViewById<Spinner>(R.id.colorCode_spinner)
        val scale = view.findViewById<EditText>(R.id.scale_display)
        val offset = view.findViewById<EditText>(R.id.offset_display)
        val gain = view.findViewById<EditText>(R.id.gain_display)

        source.isEnabled = mConnectState.value!!
        // The color stays editable even while disconnected, unlike the other controls.
        colorCode.isEnabled = true
        scale.isEnabled = mConnectState.value!!
        offset.isEnabled = mConnectState.value!!
        gain.isEnabled = mConnectState.value!!

        // Fields show the stored doubles via toString, so a stored 1.0 appears as "1.0".
        offset.setText(settingsList[listPosition].offset.toString())
        scale.setText(settingsList[listPosition].scale.toString())
        gain.setText(settingsList[listPosition].gain.toString())

        offset.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (!p1) {
                    try {
                        settingsList[listPosition].offset =
                            offset.text.toString().toDouble()
                        sharedRepository.setTrendSettingsdata(settingsList)
                    } catch (e: Exception) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.format_error),
                            Toast.LENGTH_LONG
                        ).show()
                        offset.setText(settingsList[listPosition].offset.toString())
                    }
                }

            }
        }

        // Same commit-or-restore rule as offset, applied to scale.
        scale.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (!p1) {
                    try {
                        settingsList[listPosition].scale =
                            scale.text.toString().toDouble()
                        sharedRepository.setTrendSettingsdata(settingsList)
                    } catch (e: Exception) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.format_error),
                            Toast.LENGTH_LONG
                        ).show()
                        scale.setText(settingsList[listPosition].scale.toString())
                    }
                }

            }
        }

        // Same commit-or-restore rule as offset, applied to gain.
        gain.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(p0: View?, p1: Boolean) {
                if (!p1) {
                    try {
                        settingsList[listPosition].gain =
                            gain.text.toString().toDouble()
                        sharedRepository.setTrendSettingsdata(settingsList)
                    } catch (e: Exception) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.format_error),
                            Toast.LENGTH_LONG
                        ).show()
                        gain.setText(settingsList[listPosition].gain.toString())
                    }
                }

            }
        }

        // Assigning filters replaces any filters set in the layout; all three fields get a
        // DecimalDigitsInputFilter built with 5 and 2.
        offset.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 2))
        scale.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 2))
        gain.filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(5, 2))

        /* Source spinner */
        val parameterSpinnerAdapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item,
            sourceList
        )
        source.adapter = parameterSpinnerAdapter

        // indexOf gives -1 when the stored parameter name is not in sourceList.
        val sourcePosition = sourceList.indexOf(settingsList[listPosition].parameterName)
        source.setSelection(sourcePosition)

        // On a pick of "No Selection", the channel is switched off. On a pick of a different real
        // source, parameterChangeFlag is raised and every row is scanned for a duplicate. The scan
        // uses substring matching, so a stored "Speed Ref" counts as a match for "Speed". On a
        // match the spinner is set back to the row's earlier position and a toast is shown.
        source.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>,
                p1: View,
                position: Int,
                p3: Long
            ) {
                selectedSource = sourceList[position]

                if (selectedSource == "No Selection") {
                    settingsList[listPosition].channelstate = false
                }

                if (settingsList[listPosition].parameterName != selectedSource && selectedSource != "No Selection") {
                    TrendFragment.parameterChangeFlag = true

                    for (v in settingsList) {
                        if (v.parameterName.contains(selectedSource)) {
                            Toast.makeText(
                                context,
                                "This parameter is selected already",
                                Toast.LENGTH_LONG
                            ).show()

                            source.setSelection(sourcePosition)
                        }
                    }
                }

                // The picked name is stored whether or not the duplicate check above matched.
                settingsList[listPosition].parameterName = selectedSource

                // Takes the data type from every key that contains the source name, so the last
                // match in map iteration order wins. If no key matches, the label keeps its
                // previous text, which may come from a recycled view.
                for (value in Constants.dataTypeHashmap.keys) {

                    if (value.contains(selectedSource)) {
                        dataType.text = Constants.dataTypeHashmap[value]
                    }
                }
                settingsList[listPosition].dataType =
                    dataType.text.toString()
                sharedRepository.setTrendSettingsdata(settingsList)
            }

            override fun onNothingSelected(p0: AdapterView<*>) {
            }
        }

        /* Color spinner */
        val colorCodeSpinnerAdapter = TrendColorSpinnerAdapter(
            context,
            R.layout.item_spinner_trend_color,
            colorCodeList
        )
        colorCode.adapter = colorCodeSpinnerAdapter
        // colorName turns the stored color int back into a position in colorCodeList for the
        // spinner.
        val colorPosition = colorName(settingsList[listPosition].color)

        colorCode.setSelection(colorPosition)

        // Resolves the picked name to its color int and saves it at once; no focus or commit step
        // is involved.
        colorCode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>, p1: View, p2: Int, p3: Long) {

                selectedColor = colorCode(colorCodeList[p2])
                settingsList[listPosition].color =
                    selectedColor
                sharedRepository.setTrendSettingsdata(settingsList)
            }

            override fun onNothingSelected(p0: AdapterView<*>) {
            }
        }

        return view
    }

    /**
     * Looks up R.color by reflection at runtime and resolves every field through
     * ContextCompat.getColor. It returns the int for the field whose name equals colorValue, or 0
     * when no field matches. Every color is resolved on each call, even when there is no match.
     */
    private fun colorCode(colorValue: String): Int {
        var retval = 0
        val fields: Class<*> = Class.forName("com.renbevik.tddrivetool.R\$color")
        val colorField = fields.declaredFields!!
        colorField.forEach {
            val colorName = it.name
            val colorId: Int = it.getInt(null)
            val retVal = ContextCompat.getColor(this.context, colorId)
            if (colorName.contentEquals(colorValue)) {
                retval = retVal
            }
        }
        return retval
    }

    /**
     * Inverse of colorCode: finds a field whose resolved int equals colorValue and returns that
     * field name's index in colorCodeList. If several fields resolve to the same int, the last one
     * wins. The result is -1 when the name is missing from the list and 0 when no field matches.
     */
    private fun colorName(colorValue: Int): Int {
        var retval = 0
        val fields: Class<*> = Class.forName("com.renbevik.tddrivetool.R\$color")
        val colorField = fields.declaredFields!!
        colorField.forEach {
            val colorName = it.name
            val colorId: Int = it.getInt(null)
            val retVal = ContextCompat.getColor(this.context, colorId)
            if (retVal == colorValue) {
                retval = colorCodeList.indexOf(colorName)
            }
        }
        return retval
    }

    /**
     * Each channel has exactly one child row holding all of its editors.
     */
    override fun getChildrenCount(listPosition: Int): Int {
        return 1
    }

    /**
     * Ids are plain positions, so they are not reported as stable.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }
}
