/*
 * Three fixed outcome values, with no behaviour attached.
 */
package com.lanmeto.app

internal enum class BackgroundResult { DONE, RETRY, FAILED }
