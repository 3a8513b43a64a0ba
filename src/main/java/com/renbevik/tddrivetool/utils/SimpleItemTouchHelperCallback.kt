/*
 * The same object is registered twice: attached to an ItemTouchHelper for moves, and added as an
 * item touch listener for long presses. isDragging, set and cleared by the drag callbacks, links
 * the two so a row being dragged is not also reported as long-pressed. onMove passes each step of
 * a drag to mAdapter.onItemMove. Rows that implement ItemTouchHelperViewHolder are told when a
 * drag picks them up and drops them. The gesture detector and the list reference are set up from
 * the first intercepted touch.
 */
package com.renbevik.tddrivetool.utils

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renbevik.tddrivetool.interfaces.ItemTouchHelperAdapter
import com.renbevik.tddrivetool.interfaces.ItemTouchHelperViewHolder

/**
 * Drag-to-reorder for a list or grid, and long press reporting for its rows.
 * As an ItemTouchHelper.Callback it moves rows: drags start only through
 * ItemTouchHelper.startDrag (the row's handle), never by a long press, and there is no swipe.
 * As a RecyclerView.OnItemTouchListener (added with addOnItemTouchListener) it watches the
 * touches for a long press on a row and reports it to [mListener]; it never consumes a touch.
 */
class SimpleItemTouchHelperCallback(
    private val mAdapter: ItemTouchHelperAdapter,
    private val mListener: OnRecyclerViewItemClickListener
) : ItemTouchHelper.Callback(), RecyclerView.OnItemTouchListener {

    /**
     * Receives the pressed row's view and its adapter position at the time of the press.
     */
    interface OnRecyclerViewItemClickListener {
        fun onItemLongPress(view: View, position: Int)
    }

    private var mGestureDetector: GestureDetector? = null
    private var mRecyclerView: RecyclerView? = null

    /**
     * True from the start of a drag until the row is dropped; no long press is reported meanwhile.
     */
    private var isDragging = false

    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

    /**
     * A grid row can move in all four directions, a list row only up and down.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Read on every call, so a GridLayoutManager, CustomGridLayoutManager included, gets four
        // directions and any other manager two.
        val dragFlags = if (recyclerView.layoutManager is GridLayoutManager) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        // Swipe directions are 0, in line with isItemViewSwipeEnabled.
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPosition = viewHolder.adapterPosition
        val toPosition = target.adapterPosition
        // A row that is being removed or not yet laid out has no position to move from or to.
        if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION)
            return false
        // The adapter's answer tells ItemTouchHelper whether the row moved; true makes the
        // target's position the row's new place.
        return mAdapter.onItemMove(fromPosition, toPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // Swiping is disabled.
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Only the pick-up is handled here; the drop comes with ACTION_STATE_IDLE and a null
        // holder, so it is handled in clearView.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            isDragging = true
            if (viewHolder is ItemTouchHelperViewHolder) {
                viewHolder.onItemSelected()
            }
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Runs once the dropped row has settled, which is when long presses are reported again.
        super.clearView(recyclerView, viewHolder)
        isDragging = false
        if (viewHolder is ItemTouchHelperViewHolder) {
            viewHolder.onItemClear()
        }
    }

    /**
     * Feeds every touch to the long press detector, made on first use from the list's context,
     * and lets the touch go on to the rows.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Refreshed on every touch, so the detector's callback, made once, works on the list now
        // being touched.
        mRecyclerView = rv
        if (mGestureDetector == null) {
            mGestureDetector = GestureDetector(rv.context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onLongPress(event: MotionEvent) {
                    val recyclerView = mRecyclerView ?: return
                    if (isDragging) return
                    // A press between rows finds no child and reports nothing.
                    val childView = recyclerView.findChildViewUnder(event.x, event.y) ?: return
                    val position = recyclerView.getChildAdapterPosition(childView)
                    // A row being removed has NO_POSITION and is skipped.
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onItemLongPress(childView, position)
                    }
                }
            })
        }
        // Every event, the down included, reaches the detector, which needs it to time the long
        // press.
        mGestureDetector!!.onTouchEvent(e)
        return false
    }

    /**
     * Never called, because onInterceptTouchEvent never returns true.
     */
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
