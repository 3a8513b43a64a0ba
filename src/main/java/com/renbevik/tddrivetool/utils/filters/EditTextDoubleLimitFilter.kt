/*
 * Guards numeric text input. Each edit is first applied to a copy of the current text, and that
 * candidate is checked against limits parsed once at construction.
 */
package com.renbevik.tddrivetool.utils.filters

import android.text.InputFilter
import android.text.Spanned

/**
 * Rejects an edit whose resulting text is a number outside [min, max] that further digits cannot
 * bring inside, for example a "0" typed
 * after "99" with the limits "0" and "99". The limits come as text, like the source table entries.
 * Deletions are always kept, and so are the partial entries "-" (when min is negative), "." and
 * "-." that only start a number.
 */
class EditTextDoubleLimitFilter(min: String, max: String) : InputFilter {

    private val min: Double = min.trim().toDouble()
    private val max: Double = max.trim().toDouble()

    companion object {
        private val NUMBER = Regex("-?[0-9]*\\.?[0-9]*")
    }

    /**
     * Returning "" drops the typed characters and null keeps them.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // Nothing typed: a deletion or a replacement by nothing.
        if (start == end)
            return null
        // Builds the text as it would read after the edit: the kept prefix, the typed range, then
        // the kept suffix.
        val result = dest.subSequence(0, dstart).toString() +
                source.subSequence(start, end).toString() +
                dest.subSequence(dend, dest.length).toString()
        if (result.isEmpty() || result == ".")
            return null
        if (result == "-" || result == "-.")
            return if (min < 0) null else ""
        // Only plain decimal text counts as a number, so "1e5" or "NaN" is refused.
        if (!result.matches(NUMBER))
            return ""
        val value = result.toDoubleOrNull() ?: return ""
        // A value is refused only when it lies past a limit on the far side of zero. With min 10
        // and max 99, typing "5" gives 5, which is below min but positive, so it is kept because
        // "50" may follow. With min 0 and max 99, "990" is above max and positive, so it is
        // refused.
        if ((value < min && value < 0) || (value > max && value > 0))
            return ""
        return null
    }
}
