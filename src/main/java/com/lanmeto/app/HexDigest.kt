/*
 * Turns bytes into lowercase hex text, two chars per byte, high nibble first.
 */
package com.lanmeto.app

fun ByteArray.hexDigest(): String {
    val hexDigits = "0123456789abcdef"
    val output = CharArray(size * 2)
    forEachIndexed { index, raw ->
        val value = raw.toInt() and 0xff
        output[index * 2] = hexDigits[value ushr 4]
        output[index * 2 + 1] = hexDigits[value and 0x0f]
    }
    return String(output)
}
