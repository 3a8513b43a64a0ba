/*
 * Shows the monitor's parameter cards in a RecyclerView, reading every item from the
 * MonitorViewModel instead of keeping its own list. Most edits (drag moves, deletes, replacements,
 * additions) copy the view model's current list, change the view model, and then diff old against
 * new through updateCardValue so RecyclerView gets fine-grained notifications. The new list is
 * then handed to the ListChangedListener. Value-only refreshes arrive as Bundle payloads and touch
 * just the value text. Drag and long press on a card go to the OnStartDragListener, and the view
 * holder recolours the card while it is dragged.
 */
package com.renbevik.tddrivetool.adapters

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.interfaces.ItemTouchHelperAdapter
import com.renbevik.tddrivetool.interfaces.ItemTouchHelperViewHolder
import com.renbevik.tddrivetool.interfaces.ListChangedListener
import com.renbevik.tddrivetool.interfaces.OnStartDragListener
import com.renbevik.tddrivetool.models.Parameter
import com.renbevik.tddrivetool.presentation.homepage.monitor.MonitorViewModel
import com.renbevik.tddrivetool.utils.diffUtils.ParamDiffUtil

class MonitorAdapter(
    // param data
    private val monitorViewModel: MonitorViewModel,
    private val fragment: Fragment,

    // interface listener
    private val mDragStartListener: OnStartDragListener,
    private val mListChangedListener: ListChangedListener
) : RecyclerView.Adapter<MonitorAdapter.BindingViewHolder<ViewDataBinding>>(),
    ItemTouchHelperAdapter {
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder inflates the same card
     * layout whatever the type.
     */
    companion object {
        const val TYPE_NORMAL_VIEW_UNCHANGEABLE = 1
        const val TYPE_NORMAL_VIEW_CHANGEABLE = 2
        const val TYPE_FOOTER_VIEW = 3
    }

    init {
        // Item ids come from getItemId, which is each parameter's paramId, so two list entries
        // with the same paramId would share an id; stable ids let RecyclerView keep a card tied to
        // its parameter across moves.
        setHasStableIds(true)
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BindingViewHolder<ViewDataBinding> {

        // create a new view
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dashboard_card, parent, false)

        return BindingViewHolder(view)
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder: BindingViewHolder<ViewDataBinding>, position: Int) {

        // Read straight from the view model at bind time, so the view model must already hold the
        // new list whenever a change has been dispatched.
        val parameter = monitorViewModel.getParameter(position)

        // - get element from your data set at this position
        // - replace the contents of the view with that element
        // 4 is the generated binding id of the card's parameter variable
        holder.binding!!.setVariable(4, parameter)

        // Only id 13 and ids above it get a wider value field at 33dip; lower ids get the
        // layout's values back, also on a card that showed a higher id before.
        if (parameter.paramId == 13) {
            holder.binding.root.findViewById<TextView>(R.id.cardValue).setEms(12)
            holder.binding.root.findViewById<TextView>(R.id.cardValue)
                .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33f)
        } else if (parameter.paramId > 13) {
            holder.binding.root.findViewById<TextView>(R.id.cardValue).setEms(20)
            holder.binding.root.findViewById<TextView>(R.id.cardValue)
                .setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33f)
        } else {
            // setEms fixes both min and max width, so both are cleared here to undo ems left by a
            // higher id on a reused holder.
            holder.binding.root.findViewById<TextView>(R.id.cardValue).minWidth = 0
            holder.binding.root.findViewById<TextView>(R.id.cardValue).maxWidth = Int.MAX_VALUE
            holder.binding.root.findViewById<TextView>(R.id.cardValue)
                .setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        }

        // Start a drag whenever the handle view is touched
        holder.binding.root.findViewById<AppCompatImageView>(R.id.handle).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // With a null event the comparison is false, so no drag starts; returning false
                // leaves the touch unconsumed for the handle's other handling.
                if(event?.action == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder)
                }
                return false
            }
        })

        holder.binding.root.findViewById<LinearLayout>(R.id.layout_value).setOnLongClickListener(object: View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                // The position is read when the press happens, so it reflects moves since this
                // bind; it can be RecyclerView.NO_POSITION if the holder is no longer tied to an
                // item.
                mDragStartListener.onItemLongPress(holder.binding.root, holder.adapterPosition)
                return false
            }
        })

        // Pushes the variable set above onto the views now, so the card is correct before layout
        // instead of a frame later.
        holder.binding.executePendingBindings()
    }

    override fun onBindViewHolder(
        holder: BindingViewHolder<ViewDataBinding>,
        position: Int,
        payloads: List<Any>
    ) {
        // Only the first payload is read. Example: a Bundle with newValue "12.5" sets the value
        // text to 12.5 and leaves the rest of the card as last bound; a Bundle without that key
        // changes nothing visible.
        if(payloads.isNotEmpty()){
            val bundle = payloads[0] as Bundle;
            if (bundle.containsKey("newValue")) {
                holder.binding!!.root.findViewById<TextView>(R.id.cardValue).text = bundle.getString("newValue")
            }
            holder.binding!!.executePendingBindings()
        } else {
            // An empty payload list means a full rebind.
            onBindViewHolder(holder, position)
        }
    }

    /**
     * Return the size of your data set (invoked by the layout manager)
     */
    override fun getItemCount() = monitorViewModel.getParamList().size

    override fun getItemId(position: Int): Long {
        return monitorViewModel.getParameter(position).paramId.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Order matters: a parameter with paramConMeter set counts as changeable even if its name
        // contains CANopen; the name test ignores case.
        return if (monitorViewModel.getParameter(position).paramConMeter) {
            TYPE_NORMAL_VIEW_CHANGEABLE
        } else if (monitorViewModel.getParameter(position).paramName.contains("CANopen", true)) {
            TYPE_FOOTER_VIEW
        } else {
            TYPE_NORMAL_VIEW_UNCHANGEABLE
        }
    }

    override fun onViewRecycled(holder: BindingViewHolder<ViewDataBinding>) {
        super.onViewRecycled(holder)

        // Unbinding the parameter keeps the recycled card from holding the old item until it is
        // bound again.
        holder.binding!!.setVariable(4, null)
        holder.binding.executePendingBindings()
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {

        // The copy is a snapshot taken before the view model changes, so the diff still sees the
        // old order even if getParamList returns the same list it then mutates.
        val oldParamList: ArrayList<Parameter> = ArrayList()
        oldParamList.addAll(monitorViewModel.getParamList())
        // Calls the view model's two-int addParameter with the target position first and the
        // source second.
        monitorViewModel.addParameter(toPosition, fromPosition)
        val newParamList: ArrayList<Parameter> = monitorViewModel.getParamList()
        updateCardValue(oldParamList, newParamList) // update UI

        mListChangedListener.onParamListChanged(newParamList)

        return true
    }

    /**
     * Removes one card using the same snapshot, mutate, diff, notify sequence as onItemMove.
     */
    fun onDeleteCard(position: Int) {

        val oldParamList: ArrayList<Parameter> = ArrayList()
        oldParamList.addAll(monitorViewModel.getParamList())
        monitorViewModel.removeParameterAt(position)
        val newParamList: ArrayList<Parameter> = monitorViewModel.getParamList()
        updateCardValue(oldParamList, newParamList)
        mListChangedListener.onParamListChanged(newParamList)
    }

    fun onResetParameters(paramList1: ArrayList<Parameter>) {
        // No snapshot is taken and the view model is not changed here; the diff runs from the view
        // model's current list to paramList1 and the listener receives paramList1.
        updateCardValue(monitorViewModel.getParamList(), paramList1)
        mListChangedListener.onParamListChanged(paramList1)
    }

    fun onAddParameters(paramList1: ArrayList<Parameter>) {
        val oldParamList: ArrayList<Parameter> = ArrayList()
        oldParamList.addAll(monitorViewModel.getParamList())
        // The diff against the snapshot, not this method, works out which positions the added
        // entries occupy.
        monitorViewModel.addAllParameters(paramList1)
        val newParamList: ArrayList<Parameter> = monitorViewModel.getParamList()
        updateCardValue(oldParamList, newParamList)
        mListChangedListener.onParamListChanged(newParamList)
    }

    fun onReplaceCard(
        position: Int,
        parameter: Parameter
    ) {
        val oldParamList: ArrayList<Parameter> = ArrayList()
        oldParamList.addAll(monitorViewModel.getParamList())
        // Removing first and inserting at the same index keeps the list length and puts the new
        // parameter where the old one was.
        monitorViewModel.removeParameterAt(position)
        monitorViewModel.addParameter(position, parameter)
        val newParamList: ArrayList<Parameter> = monitorViewModel.getParamList()
        updateCardValue(oldParamList, newParamList)
        mListChangedListener.onParamListChanged(newParamList)
    }

    /**
     * Runs DiffUtil on the calling thread and sends the resulting insert, remove, move and change
     * notifications to this adapter; change payloads from ParamDiffUtil reach the three-argument
     * onBindViewHolder. The old list must match what the adapter showed and the new one what
     * getItemCount now reports, or the notifications won't line up.
     */
    fun updateCardValue(
        oldParamList: List<Parameter>,
        newParamList: List<Parameter>
    ) {
        /* First calculate the diff */
        val diffResult = DiffUtil.calculateDiff(ParamDiffUtil(oldParamList, newParamList))

        /* And then dispatch the result to the adapter */
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Provide a view holder class of your card item layout
     */
    inner class BindingViewHolder<T : ViewDataBinding>(itemView: View): RecyclerView.ViewHolder(itemView),
        ItemTouchHelperViewHolder {

        /**
         * Bound from the inflated card; every use in the adapter dereferences it with !!.
         */
        val binding: T? = DataBindingUtil.bind(itemView)

        /**
         * The cast needs the card layout's root to be a CardView; while dragged the card turns
         * light grey, and onItemClear sets it back to white.
         */
        override fun onItemSelected() {
            (itemView as CardView).setCardBackgroundColor(Color.parseColor("#E4E4E4"))
        }

        override fun onItemClear() {
            (itemView as CardView).setCardBackgroundColor(Color.parseColor("#FFFFFF"))
        }
    }
}
