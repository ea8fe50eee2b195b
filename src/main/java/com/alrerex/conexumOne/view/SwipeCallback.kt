/*
 * Receives adapter positions from ItemTouchCallback for swipes and moves, plus a call when a
 * gesture ends.
 */
package com.alrerex.conexumOne.view

interface SwipeCallback {
    fun onSwiped(position: Int)
    fun onMove(oldPosition: Int, newPosition: Int)
    fun onClearView()
}
