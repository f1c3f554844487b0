/*
 * Checks that the app runs with its own compiled resources: the application class, a colour id
 * that must match the constant compiled into R, both bundled variable fonts, and a Material3
 * library string all resolve. A second test writes a file under the cache's updates folder and
 * checks that the FileProvider authority maps it to a content URI under that same folder name.
 */
package com.calrenia.app

import android.app.Application
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resource apk aapt built is the one the app runs with, at the ids of the given R.java. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /**
     * Robolectric's application, which the first assertion requires to be RitiApplication.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun appResourcesKeepTheGivenIdsAndLoad() {
        assertTrue(app is RitiApplication)
        // The compiled constant must equal this exact value, and the name lookup on the next line
        // must map it back to riti_canvas.
        assertEquals(0x7f020007, R.color.riti_canvas)
        assertEquals("riti_canvas", app.resources.getResourceEntryName(R.color.riti_canvas))
        assertNotNull(ResourcesCompat.getFont(app, R.font.inter_variable))
        assertNotNull(ResourcesCompat.getFont(app, R.font.jetbrains_mono_variable))
        // A string from the Material3 library resources, so library resources are merged in as
        // well.
        assertEquals("Bottom Sheet", app.getString(androidx.compose.material3.R.string.m3c_bottom_sheet_pane_title))
    }

    @Test fun fileProviderSharesTheUpdateCache() {
        // Creates the parent folder first, since the file is written before any cache folder need
        // exist.
        val apk = File(app.cacheDir, "updates/app.apk").apply { parentFile!!.mkdirs(); writeText("x") }
        val uri = FileProvider.getUriForFile(app, "com.calrenia.app.fileprovider", apk)
        // The path in the URI repeats the cache subpath, so the provider's paths expose the
        // updates folder under the name "updates".
        assertEquals("content://com.calrenia.app.fileprovider/updates/app.apk", uri.toString())
    }
}
