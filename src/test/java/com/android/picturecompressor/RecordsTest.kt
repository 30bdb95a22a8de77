/*
 * Saves three quality-compressed results and then checks the record list, long-press deletion and
 * the detail screen against them. The list leaves out records whose file is gone, and a long press
 * removes both the row and its file. A second test calls the DAO through the real Room database
 * and checks the ids, ordering and delete counts it returns. Database work in both tests runs
 * through Host.onIO, because Room refuses the test's main thread.
 */
package com.android.picturecompressor

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.picturecompressor.Host.click
import com.android.picturecompressor.Host.text
import com.android.picturecompressor.Host.waitIdle
import com.android.picturecompressor.Host.waitToast
import com.android.picturecompressor.model.AppDatabase
import com.android.picturecompressor.model.CompressRecord
import com.android.picturecompressor.ui.RecordDetailActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordsTest {

    @Before
    fun setUp() = Host.setUp()

    @Test
    fun savedResultsAreListedDeletedAndShownInDetail() {
        val quality = Host.open(R.id.qualityEntry)
        Host.pick(quality, Host.picture(Bitmap.CompressFormat.JPEG))
        Host.waitFor { text(quality, R.id.compPicText).isNotEmpty() }
        // Three saves give three records in insertion order, each with its own file.
        for (level in listOf(R.id.lowQuaRadio, R.id.highestQuaRadio, R.id.highQuaRadio)) {
            ShadowToast.reset()
            click(quality, level)
            waitIdle(quality, R.id.quaLoadingView)
            click(quality, R.id.completeBtn)
            waitToast("已保存到相册")
        }
        val saved = Host.records()
        // A record whose picture was removed is not listed.
        Host.recordFile(saved[2]).delete()

        val screen = Host.open(R.id.recordEntry)
        waitIdle(screen, R.id.recordLoadingView)
        val list = screen.findViewById<RecyclerView>(R.id.recordsRv)
        // The list is measured and laid out by hand so that view holders exist for
        // findViewHolderForAdapterPosition.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.emptyView).visibility)
        val dates = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.recordDate).text }
        // The rows show the first two records' dates in saved order.
        assertEquals(saved.take(2).map { it.date }, dates)

        // Two quick long presses on the first record delete it alone.
        ShadowToast.reset()
        repeat(2) { list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick() }
        Host.waitFor { ShadowToast.getLatestToast() != null }
        // The second deletion shows no toast: give it time to end.
        Thread.sleep(500)
        // A pass over the main looper delivers whatever the second deletion posted.
        Host.waitFor { true }
        assertEquals(1, list.adapter!!.itemCount)
        assertFalse(Host.recordFile(saved[0]).exists())
        // Only the first record left both the database and the record directory.
        assertEquals(saved.drop(1).map { it.imageName }, Host.records().map { it.imageName })

        // The list is laid out again so the remaining row gets a view holder at position 0.
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detail = StartApp.start(shadowOf(screen).nextStartedActivity) as RecordDetailActivity
        waitIdle(detail, R.id.detailLoadingView)
        // Quality compression keeps the 400*300 resolution, and the jpeg type comes from the file.
        assertEquals("分辨率:400*300", text(detail, R.id.detailWH))
        assertEquals("大小:${Host.recordFile(saved[1]).length() / 1000}kb", text(detail, R.id.imageSize))
        assertEquals("格式:jpeg", text(detail, R.id.detailFormat))
        click(detail, R.id.recordSaveBtn)
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())

        // The picture is removed while the list shows it.
        Host.recordFile(saved[1]).delete()
        // The row is still listed, but the detail screen finds no file, so saving fails.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val missing = StartApp.start(shadowOf(screen).nextStartedActivity)
        waitIdle(missing, R.id.detailLoadingView)
        click(missing, R.id.recordSaveBtn)
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun daoWorksThroughTheRealDatabase() = Host.onIO {
        val dao = AppDatabase.getDatabase(Host.app).compressRecordDao()
        // insertRecord returns the new row's id, positive and different for each insert.
        val first = dao.insertRecord(CompressRecord("a.jpg", "2026-01-01 10:00:00"))
        val second = dao.insertRecord(CompressRecord("b.png", "2026-01-02 10:00:00"))
        assertTrue(first > 0)
        assertNotEquals(first, second)
        assertEquals(
            listOf(Triple(first, "a.jpg", "2026-01-01 10:00:00"), Triple(second, "b.png", "2026-01-02 10:00:00")),
            dao.queryAllRecord().map { Triple(it.id, it.imageName, it.date) }
        )
        // deleteRecordByName returns the number of rows removed: 1 for a stored name, 0 for an
        // unknown one.
        assertEquals(1, dao.deleteRecordByName("a.jpg"))
        assertEquals(0, dao.deleteRecordByName("unknown.jpg"))
        // deleteRecord matches on the primary key alone, so the name "other name" does not stop
        // row second from being deleted.
        dao.deleteRecord(CompressRecord("other name", "").apply { id = second })
        assertTrue(dao.queryAllRecord().isEmpty())
    }
}
