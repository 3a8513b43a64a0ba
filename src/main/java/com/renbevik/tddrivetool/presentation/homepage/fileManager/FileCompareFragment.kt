/*
 * Shows the differences between two files. The group list and both file names are read from the
 * fragment arguments "data", "file1" and "file2". They are stored once in a FileCompareViewModel,
 * and each new view reads them back from it. A non-empty list appears in an expandable list with
 * every group expanded, and a group's background changes when it is clicked. An empty list hides
 * the list and shows the no-difference text.
 */
package com.renbevik.tddrivetool.presentation.homepage.fileManager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.CompareParamFileAdapter
import com.renbevik.tddrivetool.models.CompareGroupData

class FileCompareFragment : Fragment() {

    private lateinit var expandListAdapter: CompareParamFileAdapter
    private var dataFile: ArrayList<CompareGroupData>? = null
    private lateinit var compareFileViewModel: FileCompareViewModel
    private lateinit var expandableListView: ExpandableListView


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_file_compare, container, false)

        // ViewModelProvider(this) scopes the model to this fragment, so it outlives recreation of
        // the view, such as on rotation.
        compareFileViewModel = ViewModelProvider(this).get(FileCompareViewModel::class.java)


        // Arguments are copied into a new view model and kept, so a view model made again after
        // the process ends can read them; one that holds the values already keeps them.
        if (!requireArguments().isEmpty && compareFileViewModel.dataFile == null) {
            compareFileViewModel.dataFile = requireArguments().getSerializable("data") as ArrayList<CompareGroupData>?
            compareFileViewModel.fileName1 = requireArguments().getSerializable("file1") as String
            compareFileViewModel.fileName2 = requireArguments().getSerializable("file2") as String
        }


        // fileName1 and fileName2 are lateinit, so reading them throws if the arguments were empty
        // and the model was never filled.
        val param1Name: String = compareFileViewModel.fileName1
        val param2Name: String = compareFileViewModel.fileName2

        val file1 = view.findViewById<TextView>(R.id.file1Name)
        file1.text = " $param1Name"
        val file2 = view.findViewById<TextView>(R.id.file2Name)
        file2.text = " $param2Name"

        expandableListView = view.findViewById(R.id.expand_list)
        dataFile = compareFileViewModel.dataFile

        // The !! throws if the "data" argument was absent or null, since dataFile then stays null.
        if (dataFile!!.isNotEmpty()) {
            expandListAdapter = CompareParamFileAdapter(dataFile!!)
            expandableListView.setAdapter(expandListAdapter)
            expandAll()

            //When a group is clicked, we change its background
            expandableListView.setOnGroupClickListener { parent, v, groupPosition, id ->
                if (!parent.isGroupExpanded(groupPosition)) {
                    // The background depends on the state before the click: a collapsed group,
                    // about to expand, gets the down gradient.
                    v.findViewById<TextView>(R.id.groupName).setBackgroundResource(R.drawable.gradient_expand_list_down)
                } else {
                    v.findViewById<TextView>(R.id.groupName).setBackgroundResource(R.drawable.gradient_expand_list_up)
                }
                // Returning false leaves the click unhandled here, so the list itself still
                // expands or collapses the group.
                false
            }
        } else {
            expandableListView.visibility = View.GONE
            val noDiff = view.findViewById<TextView>(R.id.no_diff)
            noDiff.visibility = View.VISIBLE
        }
        return view
    }

    //Expand all group in the list
    private fun expandAll() {
        // The group count comes from the adapter; for 3 groups, indices 0, 1 and 2 are expanded.
        val groupCount: Int = expandListAdapter.groupCount
        for (i in 0 until groupCount) {
            expandableListView.expandGroup(i)
        }
    }
}
