/*
 * Links RecyclerView drag and swipe gestures to a SwipeCallback. ItemTouchHelper asks
 * getMovementFlags which directions each holder allows. It then passes moves to onMove and
 * finished swipes to onSwiped as adapter positions, and reports the end of every gesture to
 * onClearView. Dragging starts on long press.
 */
package com.alrerex.conexumOne.view

import android.graphics.Canvas
import android.util.Log
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class ItemTouchCallback(private val callback: SwipeCallback, list: ArrayList<*>) :
    ItemTouchHelper.Callback() {
    //defines the enabled move directions in each state (idle, swiping, dragging)
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {

        viewHolder.adapterPosition

        // A holder whose itemViewType is 0 gets no drag flags and no swipe flags, so it cannot be moved.
        val dragFlags: Int = if(viewHolder.itemViewType != 0){ ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT } else 0
        val swipeFlags: Int = if(viewHolder.itemViewType != 0){ ItemTouchHelper.UP or ItemTouchHelper.DOWN } else 0
        // Dragging is horizontal and swiping is vertical, so an item can be swiped up or down out
        // of the list.
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {


        // The result of callback.onMove is discarded and true is always returned. This tells
        // ItemTouchHelper the move took effect, so the drag continues from the new position.
        return callback.onMove(source.adapterPosition, target.adapterPosition).let { true}
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        Log.d("onSwiped", "onSwiped " + direction)
        // The position can be NO_POSITION (-1) if the holder is no longer bound to the adapter.
        callback.onSwiped(viewHolder.adapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        Log.d("clearView", "clearView")
        // This runs after the gesture and its animation end, once super has reset the view's
        // translation.
        callback.onClearView()
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }


    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        super.onChildDraw(
            c,
            recyclerView,
            viewHolder,
            dX,
            dY,
            actionState,
            isCurrentlyActive
        )


    }
}
