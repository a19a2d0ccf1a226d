/*
 * A Compose DisposableEffect result that unregisters the given listener from its preferences when
 * the effect is disposed.
 */
package com.lanmeto.app

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
}
