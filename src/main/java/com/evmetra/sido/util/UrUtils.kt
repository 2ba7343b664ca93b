/*
 * Static random helpers: an inclusive integer range and a float rounded to given decimals.
 */
package com.evmetra.sido.util

import java.util.Locale
import java.util.Random

class UrUtils {

    companion object {
        /**
         * Inclusive on both ends: for 1 and 3, Math.random() × 3 truncates to 0–2, plus 1 gives
         * 1–3.
         */
        @JvmStatic
        fun randomRange(n1: Int, n2: Int) = (Math.random() * (n2 - n1 + 1)).toInt() + n1
        @JvmStatic
        fun randomRange(min: Float, max: Float, count: Int): Float {
            val rand = Random().nextFloat() * (max - min) + min
            // Fixed locale so the decimal separator can be parsed back
            val result = String.format(Locale.US, "%.${count}f", rand)
            return result.toFloat()
        }
    }

}
