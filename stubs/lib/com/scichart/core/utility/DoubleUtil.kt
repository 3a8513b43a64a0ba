// Stand-in for SciChart (a commercial chart library, not served): rounding of doubles.
package com.scichart.core.utility

import java.math.BigDecimal
import java.math.RoundingMode

object DoubleUtil {
    /** Rounds half up to the given number of decimal places. */
    @JvmStatic
    fun round(value: Double, decimalPlaces: Int): Double =
        BigDecimal.valueOf(value).setScale(decimalPlaces, RoundingMode.HALF_UP).toDouble()
}
