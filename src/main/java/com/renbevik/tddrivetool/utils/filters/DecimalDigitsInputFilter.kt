/*
 * Accepts or rejects each edit by matching the field's text before the edit against a regex built
 * from the two digit limits.
 */
package com.renbevik.tddrivetool.utils.filters

import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import java.util.regex.Pattern

class DecimalDigitsInputFilter(private val digitsBeforeZero: Int, private val digitsAfterZero: Int) : InputFilter {

    private var mPattern: Pattern?
    private val TAG : String = DecimalDigitsInputFilter::class.java.simpleName

    init {
        mPattern = null
        applyPattern(digitsBeforeZero, digitsAfterZero)
    }
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Once a dot is in the text or the input, the integer-digit limit is raised by two.
        if (!dest.toString().contains(".") && !source.toString().contains("."))
            applyPattern(digitsBeforeZero, digitsAfterZero)
        else
            applyPattern(digitsBeforeZero + 2, digitsAfterZero)
        // Returning "" drops the input, and null keeps it.
        if (!mPattern!!.matcher(dest).matches())
            return ""
        return null
    }

    private fun applyPattern(digitsBeforeZero: Int, digitsAfterZero: Int) {
        try {
            // For limits 3 and 2 this allows two integer digits and one decimal, so "12.3" matches
            // and "12.34" does not, and "||" lets empty text match.
            mPattern = Pattern.compile(
                "-?[0-9]{0,"
                        + (digitsBeforeZero - 1)
                        + "}+((\\.[0-9]{0,"
                        + (digitsAfterZero - 1)
                        + "})?)||(\\.)?"
            )
        } catch (e: Exception) {
            Log.d(TAG, "applyPattern: ${e.message}")
        }
    }
}
