package com.dordatia.view.strobe

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The moving strobe pattern. */
class StrobePatternView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun updatePattern(frequency: Double, count: Int, timeOffsets: DoubleArray) {
    }

    fun update(frequency: Double, count: Int, timeOffsets: DoubleArray) = updatePattern(frequency, count, timeOffsets)

    fun onPause() {
    }

    fun onResume() {
    }
}
