/*
 * Runs under Robolectric to check that the launched first screen is MainActivity and that clicking
 * each of its four entry views starts the matching screen, with each started intent turned back
 * into an activity and checked by type.
 */
package com.android.picturecompressor

import com.android.picturecompressor.ui.CompressRecordActivity
import com.android.picturecompressor.ui.FormatConversionActivity
import com.android.picturecompressor.ui.MainActivity
import com.android.picturecompressor.ui.QuaCompActivity
import com.android.picturecompressor.ui.SizeCompressActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherFromTheManifestOpensEachScreen() {
        val launcher = StartApp.launch()
        assertTrue(launcher is MainActivity)
        mapOf(
            R.id.qualityEntry to QuaCompActivity::class.java,
            R.id.sizeEntry to SizeCompressActivity::class.java,
            R.id.formatEntry to FormatConversionActivity::class.java,
            R.id.recordEntry to CompressRecordActivity::class.java
        ).forEach { (entry, screen) ->
            Host.click(launcher, entry)
            // Robolectric's nextStartedActivity removes the intent it returns, so each pass reads
            // only the intent started by its own click.
            val intent = shadowOf(launcher).nextStartedActivity
            assertTrue(screen.isInstance(StartApp.start(intent)))
        }
    }
}
