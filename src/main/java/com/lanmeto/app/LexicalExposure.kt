/*
 * Bundles four exposure counts: songs, distinct contexts, total encounters and repeated
 * encounters.
 */
package com.lanmeto.app

data class LexicalExposure(
    val songCount: Int,
    val distinctContexts: Int,
    val totalEncounters: Int,
    val repeatedEncounters: Int,
)
