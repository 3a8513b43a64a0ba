/*
 * Shows a file's parameters, filtered by a spinner whose first entry, ALL, stands for every group
 * at once. onCreateView loads the group list into the fragment's ViewFileViewModel, builds the
 * spinner names and a combined ALL group, and hands the view model itself to ViewParamFileAdapter.
 * Picking another spinner entry replaces the view model's adapterList and tells the adapter to
 * redraw, which is how the shown rows change.
 */
package com.renbevik.tddrivetool.presentation.homepage.fileManager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.ViewParamFileAdapter
import model.ViewGroupDetails
import model.ViewParameterDetails

class ViewFileFragment : Fragment(), AdapterView.OnItemSelectedListener {
    private lateinit var viewFileViewModel: ViewFileViewModel
    /**
     * Local reference to the view model's list; a spinner position p above 0 maps to
     * dataFile[p-1].
     */
    private var dataFile: java.util.ArrayList<ViewGroupDetails>? = null
    private lateinit var viewParamAdapter: ViewParamFileAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_file_view, container, false)
        viewFileViewModel = ViewModelProvider(this).get(ViewFileViewModel::class.java)

        // requireArguments throws when the fragment has no arguments; the list is read only while
        // the view model holds none.
        if (requireArguments().isEmpty == false && viewFileViewModel.dataFile == null) {
            viewFileViewModel.dataFile =
                requireArguments().getSerializable("data") as java.util.ArrayList<ViewGroupDetails>?
        }
        // The arguments are kept so a new ViewModel can read the list again; any later view
        // creation with the same ViewModel reads the list it already holds.

        viewFileViewModel.groupNameList = java.util.ArrayList<String>()
        viewFileViewModel.addGroupNameList("ALL")
        // Throws if neither the arguments nor an earlier view creation supplied the list.
        dataFile = viewFileViewModel.dataFile!!
        for (i in 0 until dataFile!!.size) viewFileViewModel.addGroupNameList(dataFile!!.get(i).groupName)

        // Rebuilt on every view creation because addToParamList appends; reusing the old group
        // would add each parameter a second time.
        viewFileViewModel.groupAll = ViewGroupDetails("-1","ALL", ArrayList<ViewParameterDetails>())
        dataFile!!.forEach {
            viewFileViewModel.addToParamList(it.paramList)
        }

        //populate groups spinner
        val dataAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            viewFileViewModel.groupNameList
        )
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        root.findViewById<Spinner>(R.id.spinner).adapter = dataAdapter
        root.findViewById<Spinner>(R.id.spinner).setSelection(0)

        //populate params adapter
        viewFileViewModel.adapterList = viewFileViewModel.getAllGroupParamList()
        viewParamAdapter = ViewParamFileAdapter(viewFileViewModel)
        val viewParamListRecyclerView: RecyclerView =
            root.findViewById(R.id.viewParamList_recycler)
        viewParamListRecyclerView.adapter = viewParamAdapter

        root.findViewById<Spinner>(R.id.spinner).onItemSelectedListener = this

        return root
    }

    override fun onNothingSelected(p0: AdapterView<*>?) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
        // selectedGroup starts at 0, so the spinner's first report of ALL does not rebuild the
        // list that was just set.
        if(position!=viewFileViewModel.selectedGroup){
            refreshParamList(position)
            viewFileViewModel.selectedGroup = position
        }
    }

    private fun refreshParamList(position: Int) {
        if(position == 0){
            //get all groups params
            viewFileViewModel.adapterList = viewFileViewModel.getAllGroupParamList()
        }else{
            //get current group params
            viewFileViewModel.adapterList =  dataFile!!.get(position-1).paramList
        }

        val viewParamListRecyclerView: RecyclerView = view!!.findViewById(
            R.id.viewParamList_recycler
        )
        // Jump to the top so the new list is not shown at the old scroll offset; the whole list
        // was replaced, so the adapter is told to redraw everything.
        viewParamListRecyclerView.layoutManager!!.scrollToPosition(0)
        viewParamAdapter.notifyDataSetChanged()
    }
}
