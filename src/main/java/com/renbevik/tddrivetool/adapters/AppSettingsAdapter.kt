package com.renbevik.tddrivetool.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.interfaces.SwitchCheckedListener
import com.renbevik.tddrivetool.presentation.homepage.settings.AppSettingsViewModel
import com.renbevik.tddrivetool.utils.filters.EditTextDoubleLimitFilter
import com.google.android.material.textfield.TextInputEditText

/**
 * A [BaseExpandableListAdapter] to show the [appSettingsList] at the App settings list to the user
 * @property appSettingsList The settings list.
 * @property appSettingsViewModel The view model holding the size limits and switch states.
 * @property switchCheckedListener Notified when a switch is turned on or off.
 */
class AppSettingsAdapter(
    private val appSettingsList: ArrayList<String>,
    private val appSettingsViewModel: AppSettingsViewModel,
    private val switchCheckedListener: SwitchCheckedListener
) : BaseExpandableListAdapter() {

    /**
     * Get the child of the expandable list, since it doesn’t have the child, it always returns an empty object
     * @param groupPosition Group index at the [appSettingsList].
     * @param childPosition Child index at the group of [appSettingsList].
     * @return [Object] A new empty object.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // There is no child data because the child row reads everything from the view model.
        return Object()
    }

    /**
     * Get the ID for the child at the expandable list, which is its position in the group
     * @param groupPosition Group index at the [appSettingsList].
     * @param childPosition Child index at the group of [appSettingsList].
     * @return [Long] The child position.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Child IDs are positions and are not stable, as hasStableIds returns false.
        return childPosition.toLong()
    }

    /**
     * By riding the [R.layout.item_app_settings_child], set the [EditText] and [TextView] of the [appSettingsList] with the [appSettingsViewModel]
     * @param groupPosition Group index at the [appSettingsList].
     * @param childPosition Child index at the group of [appSettingsList].
     * @param isLastChild Determine if this is the last child of the group.
     * @param view A row of the [ExpandableListView].
     * @param parent The whole [ExpandableListView] page.
     * @return [View] The processed expandable list.
     */
    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        view: View?,
        parent: ViewGroup
    ): View {

        // A recycled row is reused as it is, and the text, min label and listeners are set again
        // on each bind.
        val root = view ?: LayoutInflater.from(parent.context).inflate(R.layout.item_app_settings_child, parent, false)

        //the size limit of the file
        var limit = appSettingsViewModel.getSizeLimit(groupPosition)

        //set the default EditText with the limit size
        root.findViewById<TextInputEditText>(R.id.fileLimit).setText("$limit")

        //show the information of the minimum size can be choose
        val min = "(Min. ${appSettingsViewModel.getActualSize(groupPosition)})"
        root.findViewById<TextView>(R.id.minSize).text = min

        // This watcher and the focus listener below share the captured limit variable. The watcher
        // keeps it in step with every edit, and an empty field counts as 0.
        root.findViewById<TextInputEditText>(R.id.fileLimit).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                //change the current memory size with the input
                limit = if (s.toString() == "") 0 else s.toString().toInt()
            }
        })

        // On focus loss the typed limit is committed only if it differs from the stored one, and
        // it must be strictly greater than the actual size. Otherwise the text and the stored
        // limit fall back to the actual size. For example, with an actual size of 10, typing 5 or
        // 10 restores 10, while typing 12 stores 12.
        root.findViewById<TextInputEditText>(R.id.fileLimit).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (limit != appSettingsViewModel.getSizeLimit(groupPosition)) {
                    if (limit > appSettingsViewModel.getActualSize(groupPosition)) {
                        appSettingsViewModel.setSizeLimit(groupPosition, limit)
                    } else {
                        //if the limit is not above the actual size, set the limit to the actual size
                        root.findViewById<TextInputEditText>(R.id.fileLimit)
                            .setText("${appSettingsViewModel.getActualSize(groupPosition).toString()}")
                        appSettingsViewModel.setSizeLimit(
                            groupPosition, appSettingsViewModel.getActualSize(groupPosition)
                        )
                    }
                }
            } else {
                // On focus gain the shared limit is re-read from the text, so a later focus loss
                // compares what is actually shown.
                limit =
                    if (!root.findViewById<TextInputEditText>(R.id.fileLimit).text.toString().isBlank()) {
                        root.findViewById<TextInputEditText>(R.id.fileLimit).text.toString().toInt()
                    } else {
                        0 //a blank EditText counts as 0
                    }
            }
        }

        // set the limitation of the EditText, by using filter
        root.findViewById<TextInputEditText>(R.id.fileLimit).filters += EditTextDoubleLimitFilter("0", "99")

        return root
    }

    /**
     * Get the count of the children in one group, since it doesn’t have the child, it always return 1 to show the [parent]
     * @param groupPosition Group index at the [appSettingsList].
     * @return [Int] The count of the children, always 1 in this adapter.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        // Each group has exactly one child row, which holds the size limit editor.
        return 1
    }

    /**
     * Get the group at the currently position
     * @param groupPosition Group index at the [appSettingsList].
     * @return [Object] The group data from the [appSettingsList].
     */
    override fun getGroup(groupPosition: Int): Any {
        return appSettingsList[groupPosition]
    }

    /**
     * Get the count of the groups in the expandable list
     * @return [Int] The count of the group in the [appSettingsList].
     */
    override fun getGroupCount(): Int {

        return appSettingsList.size
    }

    /**
     * Get the ID of a group at the [appSettingsList]
     * @param groupPosition Group index at the [appSettingsList].
     * @return [Long] The ID of the given group.
     */
    override fun getGroupId(groupPosition: Int): Long {

        // Group IDs are positions, so they shift if the settings list changes.
        return groupPosition.toLong()
    }

    /**
     * Determine the status of the group in the [appSettingsList]
     * @param groupPosition Group index at the [appSettingsList].
     * @param isLastChild Determine if this group has been expanded.
     * @param view A row of the [ExpandableListView].
     * @param parent The whole [ExpandableListView] page.
     * @return [View] The processed expandable list.
     */
    override fun getGroupView(groupPosition: Int, isLastChild: Boolean, view: View?, parent: ViewGroup): View {

        // Groups are the plain setting names held in the list.
        val group = getGroup(groupPosition) as String
        val root = view ?: LayoutInflater.from(parent.context).inflate(R.layout.item_app_settings_group, parent, false)

        root.findViewById<TextView>(R.id.setting_name).text = group
        //show the saved switch state with its On/Off label
        if (appSettingsViewModel.getCheckedArray(groupPosition)) {
            root.findViewById<SwitchCompat>(R.id.switch1).isChecked = true
            root.findViewById<SwitchCompat>(R.id.switch1).text = parent.context.getString(R.string.on)
            // The listener is notified on every bind of the group row, not only on clicks, so it
            // hears the saved state each time the row is drawn.
            switchCheckedListener.onSwitchChecked(groupPosition, true)
        } else {
            root.findViewById<SwitchCompat>(R.id.switch1).isChecked = false
            root.findViewById<SwitchCompat>(R.id.switch1).text = parent.context.getString(R.string.off)
            switchCheckedListener.onSwitchChecked(groupPosition, false)
        }

        // Clearing focus first makes the focused limit field run its focus-loss commit before the
        // switch state is handled. Switching off then overwrites that limit.
        root.findViewById<SwitchCompat>(R.id.switch1).setOnClickListener {

            // The soft keyboard is hidden so the switch change is not hidden behind the keyboard.
            parent.clearFocus()
            val imm = parent.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
            //show the On/Off of the file size down due to the system language
            if (root.findViewById<SwitchCompat>(R.id.switch1).isChecked) {
                switchCheckedListener.onSwitchChecked(groupPosition, true)
                root.findViewById<SwitchCompat>(R.id.switch1).text = parent.context.getString(R.string.on)
            } else {
                // Turning the switch off resets the size limit to the actual size before the
                // listener is told.
                appSettingsViewModel.setSizeLimit(groupPosition, appSettingsViewModel.getActualSize(groupPosition))
                switchCheckedListener.onSwitchChecked(groupPosition, false)
                root.findViewById<SwitchCompat>(R.id.switch1).text = parent.context.getString(R.string.off)
            }
        }

        return root
    }

    /**
     * Stable IDs are not used in this adapter, always return false here
     * @return [Boolean] Always false.
     */
    override fun hasStableIds(): Boolean {

        return false
    }

    /**
     * Determine whether the child at the given position is selectable
     * @param groupPosition Group index at the [appSettingsList].
     * @param childPosition Child index at the group of [appSettingsList].
     * @return [Boolean] Always return true, every child is selectable.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {

        return true
    }
}
