/*
 * Small helpers used across the app: converting dp to pixels, formatting numbers with German
 * separators, converting between byte arrays and hex strings, and taking substrings where negative
 * indices count back from the end.
 */
package de.dortavik.app

import android.content.Context
import android.util.TypedValue
import java.io.IOException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The Float result of applyDimension is truncated toward zero by toInt.
 */
fun toDp(value: Int, context: Context): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(), context.resources.displayMetrics
    ).toInt()
}

fun formatDecimalAndGrouping(value: Any?, maximumFractionDigits: Int? = null): String {
    // The pattern below gives 1234567.891 as "1.234.567,891"; its three optional fraction digits
    // apply unless maximumFractionDigits overrides them.
    val decimalFormatSymbols = DecimalFormatSymbols(Locale.GERMANY).apply {
        decimalSeparator = ','
        groupingSeparator = '.'
    }
    val decimalFormat = DecimalFormat("###,###.###", decimalFormatSymbols)
    return if (maximumFractionDigits !== null) {
        decimalFormat.maximumFractionDigits = maximumFractionDigits
        decimalFormat.format(value)
    } else {
        decimalFormat.format(value)
    }
}

@Throws(IOException::class)
fun ByteArray.toHexString() : String = joinToString("") { "%02X".format(it) }

fun String.decodeHex(): ByteArray {
    require(length % 2 == 0) { "Must have an even length" }

    // Each pair is parsed in base 16, and toByte wraps values above 127, so "FF" becomes -1.
    return chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()
}

/**
 * Negative starts and non-positive ends count from the length: substr("abcdef", -3, -1) uses 3 and
 * 5, giving "de".
 */
fun substr(s: String, start: Int, end: Int = 0): String = s.substring(when {
    start < 0 -> start + s.length
    else -> start
}, when {
    end <= 0 -> end + s.length // Also subtraction
    else -> end
})
