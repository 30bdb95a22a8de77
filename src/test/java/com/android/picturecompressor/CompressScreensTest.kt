/*
 * Drives the quality, size and format screens as a user would, through Host's gallery, document
 * picker and permission controls, and checks the sizes they show, what they save, and their error
 * toasts. Each test opens its screen from the launcher, picks a noise picture that Host has put
 * into the gallery, waits for the loading overlay to hide, and then reads the texts. Saved results
 * are checked against both the record file and the gallery copy with the same name. Host.setUp
 * resets the crash trap and the database before each test, so records from one test never reach
 * another.
 */
package com.android.picturecompressor

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.provider.DocumentsContract
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.android.picturecompressor.Host.click
import com.android.picturecompressor.Host.pick
import com.android.picturecompressor.Host.text
import com.android.picturecompressor.Host.waitFor
import com.android.picturecompressor.Host.waitIdle
import com.android.picturecompressor.Host.waitToast
import com.android.picturecompressor.model.CompressRecord
import com.android.picturecompressor.ui.SizeCompressActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class CompressScreensTest {

    /**
     * Both permissions are denied or granted together when the tests drive the permission flow.
     */
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    @Before
    fun setUp() = Host.setUp()

    /** The kb figure at the end of a size text such as "压缩后:400*300 51kb". */
    private fun kb(text: String) = text.substringAfterLast(' ').removeSuffix("kb").toLong()

    /** A record that saving wrote (by default the only one): its file holds exactly what went to the gallery. */
    private fun savedRecord(record: CompressRecord = Host.records().single()): CompressRecord {
        // The record file and the gallery entry must hold the same bytes, byte for byte.
        assertTrue(Host.recordFile(record).readBytes().contentEquals(Host.galleryBytes(record.imageName)))
        return record
    }

    /**
     * Decodes into the options and keeps them; the bitmap itself is dropped, and only outMimeType
     * and outWidth are read.
     */
    private fun options(record: CompressRecord) =
        BitmapFactory.Options().also { BitmapFactory.decodeFile(Host.recordFile(record).path, it) }

    /**
     * The prefix fixes the label and resolution while the kb figure, which depends on the encoder,
     * is left free.
     */
    private fun assertShows(screen: Activity, prefix: String) {
        val shown = text(screen, R.id.compPicText)
        assertTrue(shown, shown.startsWith(prefix))
    }

    @Test
    fun qualityCompressionShowsSizesAndSavesWhatItShows() {
        val original = Host.picture(Bitmap.CompressFormat.JPEG)
        val screen = Host.open(R.id.qualityEntry)
        pick(screen, original)
        waitFor { text(screen, R.id.compPicText).isNotEmpty() }
        waitIdle(screen, R.id.quaLoadingView)
        // The original's size is its gallery bytes divided by 1000 with integer division, so
        // 51,800 bytes shows as 51kb.
        assertEquals("原图:400*300 ${Host.galleryBytes(original).size / 1000}kb", text(screen, R.id.originalPicText))
        assertShows(screen, "压缩后:400*300 ")
        val low = text(screen, R.id.compPicText)

        click(screen, R.id.highestQuaRadio)
        waitIdle(screen, R.id.quaLoadingView)
        val highest = text(screen, R.id.compPicText)
        // The test expects the highestQuaRadio level to give a smaller file than the level shown
        // first.
        assertTrue("$highest < $low", kb(highest) < kb(low))

        click(screen, R.id.completeBtn)
        waitToast("已保存到相册")
        val record = savedRecord()
        assertTrue(record.imageName.endsWith(".jpg"))
        // The saved file's size in kb equals the figure last shown, so saving writes the encoding
        // the screen displayed.
        assertEquals(kb(highest), Host.recordFile(record).length() / 1000)
    }

    @Test
    fun sizeCompressionScalesBySampleScaleAndGivenSize() {
        val original = Host.picture(Bitmap.CompressFormat.JPEG)
        // First use: the picker opens once the storage permissions are granted.
        shadowOf(Host.app).denyPermissions(*storage)
        val screen = Host.open(R.id.sizeEntry)
        click(screen, R.id.selectImageBtn)
        shadowOf(Host.app).grantPermissions(*storage)
        val granted = PackageManager.PERMISSION_GRANTED
        // The grant is answered with the request code of the last permission request, as the
        // system would do it.
        screen.onRequestPermissionsResult(shadowOf(screen).lastRequestedPermission.requestCode, storage, intArrayOf(granted, granted))
        Host.answer(screen, Host.document(original))
        waitIdle(screen, R.id.sizeLoadingView)
        // After the pick, the screen shows the picture at half size: 400*300 becomes 200*150.
        assertShows(screen, "压缩后:200*150 ")
        mapOf(R.id.oneForth to "100*75", R.id.oneThird to "133*99", R.id.oneFifth to "80*60").forEach { (ratio, size) ->
            click(screen, ratio)
            waitIdle(screen, R.id.sizeLoadingView)
            assertShows(screen, "压缩后:$size ")
        }

        click(screen, R.id.specifyRadio)
        val width = screen.findViewById<EditText>(R.id.widthEditText)
        width.requestFocus()
        // Focus is set on the width field before typing, and the screen is expected to fill in the
        // height at 4:3: 120 * 300 / 400 = 90.
        width.setText("120")
        click(screen, R.id.previewBtn)
        assertEquals("90", text(screen, R.id.heightEditText))
        waitIdle(screen, R.id.sizeLoadingView)
        assertShows(screen, "压缩后:120*90 ")

        click(screen, R.id.sizeCompleteBtn)
        waitToast("已保存到相册")
        val options = options(savedRecord())
        // The saved file keeps the source type, jpeg, at the chosen width of 120.
        assertEquals("image/jpeg" to 120, options.outMimeType to options.outWidth)

        // Leaving the screen while the half-size decode still waits: the IO threads are busy until then.
        val busy = CountDownLatch(1)
        // 64 blocked tasks fill the default limit of Dispatchers.IO on ordinary machines, so the
        // screen's decode queues behind them.
        val started = CountDownLatch(64)
        repeat(64) { CoroutineScope(Dispatchers.IO).launch { started.countDown(); busy.await() } }
        started.await()
        val left = Robolectric.buildActivity(SizeCompressActivity::class.java).setup()
        pick(left.get(), original)
        left.pause().stop().destroy()
        // The decode runs only after the activity is destroyed; waitIdle then fails if that late
        // work crashed a thread.
        busy.countDown()
        waitIdle(left.get(), R.id.sizeLoadingView)
    }

    @Test
    fun formatConversionConvertsToTheChosenType() {
        val original = Host.picture(Bitmap.CompressFormat.PNG)
        val screen = Host.open(R.id.formatEntry)
        pick(screen, original)
        assertEquals("原格式：png", text(screen, R.id.originalPicText))
        // The option for the picture's own type, png here, is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.pngFormatRadio).visibility)

        for ((radio, type) in listOf(R.id.jpgFormatRadio to "jpeg", R.id.webpFormatRadio to "webp")) {
            // The toast is reset so that waitToast waits for this save's toast rather than
            // matching the previous one.
            ShadowToast.reset()
            click(screen, radio)
            waitIdle(screen, R.id.formatLoadingView)
            click(screen, R.id.formatCompleteBtn)
            waitToast("已保存到相册")
            // The newest record belongs to this iteration's save.
            assertEquals("image/$type", options(savedRecord(Host.records().last())).outMimeType)
        }
    }

    @Test
    fun rotatedPictureComesOutUpright() {
        val original = Host.picture(Bitmap.CompressFormat.JPEG, rotated = true)
        val screen = Host.open(R.id.formatEntry)
        pick(screen, original)
        // The jpg option is hidden because the source is jpeg.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.jpgFormatRadio).visibility)
        val shown = (screen.findViewById<ImageView>(R.id.selectImageBtn).drawable as BitmapDrawable).bitmap
        // Stored 400*300 on its side with EXIF 90, the picture is shown 300*400.
        assertEquals(300 to 400, shown.width to shown.height)
    }

    @Test
    fun errorPathsShowTheirMessages() {
        // Each triple is a screen's launcher entry, its save button and its loading overlay.
        val saves = listOf(
            Triple(R.id.qualityEntry, R.id.completeBtn, R.id.quaLoadingView),
            Triple(R.id.sizeEntry, R.id.sizeCompleteBtn, R.id.sizeLoadingView),
            Triple(R.id.formatEntry, R.id.formatCompleteBtn, R.id.formatLoadingView)
        )
        // A document whose id has no colon is not one of the gallery's: nothing is loaded.
        val download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "5")
        // On every screen, saving with nothing loaded shows the prompt to pick a picture.
        for ((entry, save, loading) in saves) {
            ShadowToast.reset()
            val screen = Host.open(entry)
            click(screen, R.id.selectImageBtn)
            Host.answer(screen, download)
            waitIdle(screen, loading)
            click(screen, save)
            waitToast("请选择图片")
        }

        val original = Host.picture(Bitmap.CompressFormat.JPEG)
        val format = Host.open(R.id.formatEntry)
        pick(format, original)
        waitIdle(format, R.id.formatLoadingView)
        // A picture is loaded but no format is chosen.
        click(format, R.id.formatCompleteBtn)
        waitToast("请选择格式")

        val size = Host.open(R.id.sizeEntry)
        // Specify mode is on before the pick, and the size is saved without a width and height
        // being confirmed.
        click(size, R.id.specifyRadio)
        pick(size, original)
        click(size, R.id.sizeCompleteBtn)
        waitToast("请确认宽高后再保存")
        // None of the failed saves above stored a record.
        assertTrue(Host.records().isEmpty())

        shadowOf(Host.app).denyPermissions(*storage)
        val quality = Host.open(R.id.qualityEntry)
        click(quality, R.id.selectImageBtn)
        val request = shadowOf(quality).lastRequestedPermission
        // The request asks for exactly the two storage permissions, in this order.
        assertEquals(storage.toList(), request.requestedPermissions.toList())
        val denied = PackageManager.PERMISSION_DENIED
        quality.onRequestPermissionsResult(request.requestCode, storage, intArrayOf(denied, denied))
        waitToast("未授予权限，无法打开文件夹")
    }
}
