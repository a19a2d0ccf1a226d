package com.lanmeto.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The host's part that Robolectric leaves to the tests. WorkManager outlives a test in the shared
 * class loader: its old instance is closed and forgotten, so the app (or the test) initialises it
 * anew for this test's Application.
 */
fun forgetWorkManager() = synchronized(WorkManagerImpl::class.java) {
    if (WorkManagerImpl.isInitialized()) WorkManagerImpl.getInstance()?.workDatabase?.close()
    listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
}

/** WorkManager on a direct executor, as a test without the app's start needs it. */
fun directWorkManager(context: Context) {
    forgetWorkManager()
    WorkManager.initialize(context, Configuration.Builder().setExecutor { it.run() }.build())
}

/** The device's part: a validated internet connection comes up. */
fun networkUp(context: Context) {
    val network = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
    shadowOf(network).networkCallbacks.forEach { it.onCapabilitiesChanged(network.activeNetwork!!, capabilities) }
}

/**
 * Waits (20 s at most) until the condition holds, moving both clocks on: the player runs on
 * Robolectric's, the shell's loops on the compose clock.
 */
fun ComposeTestRule.until(condition: () -> Boolean) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    mainClock.advanceTimeBy(20)
    condition()
}
