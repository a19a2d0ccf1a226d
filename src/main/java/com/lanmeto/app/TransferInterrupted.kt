/*
 * Checked exception raised when a TransferControl was stopped or its budget ran out.
 */
package com.lanmeto.app

internal class TransferInterrupted : Exception()
