/*
 * Filters typed text code point by code point. filter walks the source range, asks isEmoji about
 * each code point, and copies only the others into a builder.
 */
package com.renbevik.tddrivetool.utils.filters

import android.text.InputFilter
import android.text.Spanned

/**
 * Drops emoji from typed or pasted text and keeps every other character, so "ab😀c" is entered
 * as "abc". Pictographs outside the basic plane, the symbol and dingbat blocks, and the joiners
 * and selectors that build emoji sequences all count as emoji.
 */
class EmojiRestrictFilter : InputFilter {

    /**
     * Returns null when the typed text has no emoji, so it is kept as it is; otherwise the text
     * without them.
     */
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val builder = StringBuilder()
        var removed = false
        var index = start
        while (index < end) {
            // codePointAt joins a surrogate pair into one code point, so a pictograph is judged
            // whole. charCount then gives 2 for such a character and 1 for a basic-plane one.
            val codePoint = Character.codePointAt(source, index)
            val length = Character.charCount(codePoint)
            if (isEmoji(codePoint)) {
                removed = true
            } else {
                // minOf keeps the copy inside end when the range stops in the middle of a
                // surrogate pair.
                builder.append(source, index, minOf(index + length, end))
            }
            index += length
        }
        // Null leaves the edit and any spans on the source as they are. A paste made only of emoji
        // comes back as an empty string.
        if (!removed)
            return null
        return builder.toString()
    }

    private fun isEmoji(codePoint: Int): Boolean {
        // Besides the listed ranges, any supplementary code point of type OTHER_SYMBOL also
        // counts, so symbols of that category outside these ranges are dropped too.
        return codePoint in 0x1F000..0x1FAFF ||  // mahjong, cards, enclosed, pictographs, emoticons, transport, flags
                codePoint in 0x2600..0x27BF ||   // miscellaneous symbols, dingbats
                codePoint in 0x2300..0x23FF ||   // watch, hourglass, media keys
                codePoint in 0x2B00..0x2BFF ||   // stars, arrows, squares
                codePoint in 0xFE00..0xFE0F ||   // variation selectors
                codePoint in 0xE0020..0xE007F || // tag characters of flag sequences
                codePoint == 0x200D ||           // zero width joiner
                codePoint == 0x20E3 ||           // combining keycap
                codePoint == 0x00A9 || codePoint == 0x00AE || codePoint == 0x2122 ||
                codePoint == 0x3030 || codePoint == 0x303D || codePoint == 0x3297 || codePoint == 0x3299 ||
                (Character.isSupplementaryCodePoint(codePoint) &&
                        Character.getType(codePoint) == Character.OTHER_SYMBOL.toInt())
    }
}
