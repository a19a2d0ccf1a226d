/*
 * An IllegalArgumentException that carries a song title and a fixed message.
 */
package com.lanmeto.app

class PackageUpdateRequired(val songTitle: String) :
    IllegalArgumentException("Эта песня уже есть в курсе")
