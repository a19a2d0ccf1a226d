/*
 * Checks under Robolectric that the R ids match the ids the resource table resolves by name, that
 * the launcher art loads, and what content URI FileProvider gives an APK in the cache's
 * app-updates folder.
 */
package com.lanmeto.app

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun checkedInRMatchesTheResourceTable() {
        val res = context.resources
        // getIdentifier looks the name up at run time, so equal ids show that R and the resource
        // table agree.
        assertEquals(res.getIdentifier("update_paths", "xml", context.packageName), R.xml.update_paths)
        assertEquals(res.getIdentifier("ic_launcher_art", "drawable", context.packageName), R.drawable.ic_launcher_art)
        assertNotNull(ContextCompat.getDrawable(context, R.drawable.ic_launcher_art))
    }

    @Test
    fun updateApksAreSharedThroughTheFileProvider() {
        val apk = File(File(context.cacheDir, "app-updates"), "update-65.apk")
        // The URI is made from the authority, the path name that the provider's configuration
        // gives this folder, and the file name.
        val uri = FileProvider.getUriForFile(context, "com.lanmeto.app.updates", apk)
        assertEquals("content://com.lanmeto.app.updates/app_updates/update-65.apk", uri.toString())
    }
}
