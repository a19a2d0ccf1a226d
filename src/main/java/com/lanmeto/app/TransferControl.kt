/*
 * Combines a stop flag with a time budget and disconnects the attached HTTP connection on stop.
 * Callers attach a connection, call check() between steps, and stop() may run concurrently.
 */
package com.lanmeto.app

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Time budget for a transfer that can be stopped, disconnecting the attached connection. */
internal class TransferControl(
    private val clock: () -> Long = System::nanoTime,
    private val budget: Long = TimeUnit.MINUTES.toNanos(8),
) {
    /**
     * The budget counts from construction, not from attach().
     */
    private val started = clock()
    private val stopped = AtomicBoolean(false)
    private val connection = AtomicReference<HttpURLConnection?>(null)

    /**
     * With the default 8-minute budget, this turns true once the clock is 480,000,000,000 ns past
     * start.
     */
    fun interrupted(): Boolean = stopped.get() || clock() - started >= budget

    @Throws(TransferInterrupted::class)
    fun check() {
        if (interrupted()) {
            throw TransferInterrupted()
        }
    }

    fun attach(value: HttpURLConnection) {
        connection.set(value)
        // Checking after set() means a stop() that ran first still gets this connection
        // disconnected.
        if (interrupted()) {
            value.disconnect()
            throw TransferInterrupted()
        }
    }

    fun stop() {
        stopped.set(true)
        // getAndSet clears the reference, so stop() disconnects a connection at most once.
        connection.getAndSet(null)?.disconnect()
    }
}
