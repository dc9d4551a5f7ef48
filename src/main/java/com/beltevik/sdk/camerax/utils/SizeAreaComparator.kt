package com.beltevik.sdk.camerax.utils

import android.util.Size

import java.util.Comparator

// Orders sizes by pixel area, smallest first
object SizeAreaComparator : Comparator<Size> {
    /**
     * Compares width times height as Int, and equal areas return 0.
     */
    override fun compare(first: Size, second: Size) =
        ((first.width * first.height) compareTo (second.width * second.height))
}
