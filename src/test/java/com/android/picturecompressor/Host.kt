package com.android.picturecompressor

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.widget.TextView

import com.android.picturecompressor.model.AppDatabase
import com.android.picturecompressor.model.CompressRecord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File
import kotlin.random.Random

/**
 * The parts of the Android host that the tests play: the storage permissions and the document
 * picker. The gallery is Robolectric's MediaStore provider.
 */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /** What a thread of the app's own threw: on a device it ends the app. */
    @Volatile private var crash: Throwable? = null

    fun setUp() {
        crash = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        // Each test gets the database of its own application.
        val database = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (database.get(null) as AppDatabase?)?.close()
        database.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Puts a 400*300 picture of noise in [format] into the gallery and returns its MediaStore id; a
     * [rotated] one is stored on its side, with an EXIF orientation of 90.
     */
    fun picture(format: Bitmap.CompressFormat, rotated: Boolean = false): Long {
        val random = Random(0)
        val pixels = IntArray(400 * 300) { random.nextInt() or (0xFF shl 24) }
        val file = File(app.cacheDir, "picture")
        file.outputStream().use { Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
        if (rotated) {
            val exif = ExifInterface(file.path)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            exif.saveAttributes()
        }
        val type = format.name.lowercase()
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picture.$type")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/$type")
        val uri = app.contentResolver.insert(images, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(file.readBytes()) }
        return ContentUris.parseId(uri)
    }

    /** The bytes of gallery picture [id]. */
    fun galleryBytes(id: Long): ByteArray =
        app.contentResolver.openInputStream(ContentUris.withAppendedId(images, id))!!.use { it.readBytes() }

    /** The bytes of the gallery picture named [name]. */
    fun galleryBytes(name: String): ByteArray {
        val projection = arrayOf(MediaStore.Images.Media._ID)
        val id = app.contentResolver.query(images, projection, "_display_name=?", arrayOf(name), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        return galleryBytes(id)
    }

    /** Opens the screen behind one of the launcher's entries, as a user does. */
    fun open(entry: Int): Activity {
        val launcher = StartApp.launch()
        launcher.findViewById<View>(entry).performClick()
        return StartApp.start(shadowOf(launcher).nextStartedActivity)
    }

    /** Taps the screen's picture and answers the document picker with MediaStore image [id]. */
    fun pick(activity: Activity, id: Long) {
        click(activity, R.id.selectImageBtn)
        answer(activity, document(id))
    }

    /** The media documents provider's document for MediaStore image [id]. */
    fun document(id: Long): Uri = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:$id")

    /** Answers the document picker that the screen opened last with [document]. */
    fun answer(activity: Activity, document: Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(document))
    }

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Runs the main thread's work until [done] holds, while the screens' IO work goes on. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            crash?.let { throw AssertionError("the app crashed", it) }
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Waits until the screen's overlay [loadingView] is hidden. */
    fun waitIdle(activity: Activity, loadingView: Int) =
        waitFor { activity.findViewById<View>(loadingView).visibility == View.GONE }

    fun waitToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    fun records(): List<CompressRecord> = onIO { AppDatabase.getDatabase(app).compressRecordDao().queryAllRecord() }

    fun recordFile(record: CompressRecord) = File(app.getExternalFilesDir("record"), record.imageName)

    /** Room refuses the main thread, which the tests run on. */
    fun <T> onIO(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
}
