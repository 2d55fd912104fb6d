/*
 * Checks the number, substring and hex helpers: German grouping with a decimal comma, at most
 * three fraction digits unless a count is given, negative substr bounds counted from the end, and
 * refusal of odd-length hex.
 */
package de.dortavik.app

import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageExtensionsTest {

    @Test
    fun numbersUseGermanSeparatorsAndAtMostThreeOrTheGivenFractionDigits() {
        assertEquals("1.234.567,891", formatDecimalAndGrouping(1234567.8912))
        // 13.2851 with two digits rounds up to 13,29.
        assertEquals("13,29", formatDecimalAndGrouping(13.2851f, 2))
        assertEquals("-33", formatDecimalAndGrouping(-33.2f, 0))
    }

    @Test
    fun substrCountsNegativeBoundsFromTheEnd() {
        assertEquals("def", substr("abcdef", -3))
        assertEquals("bcde", substr("abcdef", 1, -1))
        // -4 on six characters is index 2, so the range 2 until 4 gives cd.
        assertEquals("cd", substr("abcdef", -4, 4))
    }

    @Test(expected = IllegalArgumentException::class)
    fun hexOfOddLengthIsRefused() {
        "abc".decodeHex()
    }
}
