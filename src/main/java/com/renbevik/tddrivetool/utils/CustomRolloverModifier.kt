/*
 * Shifts the rollover's tracked point by a settable offset and keeps a single rollover session
 * going across touches. updateCurrentPoint adds the offsets after the base class computes the
 * point, so a touch at (200, 300) with offsets (10, -40) becomes (210, 260). isFirstTouch is never
 * reset, so every later press is handled as a move. onTouchUp skips the base release handling and
 * returns false.
 */
package com.renbevik.tddrivetool.utils

import android.graphics.PointF

import com.scichart.charting.modifiers.RolloverModifier
import com.scichart.core.utility.touch.ModifierTouchEventArgs

class CustomRolloverModifier(
    private var xOffset: Float = 0f,
    private var yOffset: Float = 0f
) : RolloverModifier() {

    private var isFirstTouch = true

    fun setOffset(xOffset: Float, yOffset: Float) {
        this.xOffset = xOffset
        this.yOffset = yOffset
    }

    override fun updateCurrentPoint(currentPoint: PointF, args: ModifierTouchEventArgs) {
        super.updateCurrentPoint(currentPoint, args)
        currentPoint.x += xOffset
        currentPoint.y += yOffset
    }

    // Only the first touch starts the rollover; later touches move it
    override fun onTouchDown(args: ModifierTouchEventArgs): Boolean {
        if(isFirstTouch) {
            isFirstTouch = false
            return super.onTouchDown(args)
        }
        super.onTouchMove(args)
        return true
    }

    override fun onTouchUp(args: ModifierTouchEventArgs): Boolean {
        return false
    }
}
