/*
 * Declares string key-value storage with nullable lookup, key listing and writes.
 */
package com.lanmeto.app

interface LearningStorage {
    fun get(key: String): String?
    fun keys(): Set<String>
    fun put(key: String, value: String)
}
