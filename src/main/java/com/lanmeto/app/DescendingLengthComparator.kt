/*
 * Orders strings longest first by comparing b's length against a's.
 */
package com.lanmeto.app

class DescendingLengthComparator<T> : Comparator<String> {
    override fun compare(
        a: String,
        b: String
    ): Int = compareValues(b.length, a.length)
}
