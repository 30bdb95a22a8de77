/*
 * Shows the app's saved compression records as a two-column grid of thumbnails and lets the user
 * open or delete one. onCreate sets up the views, then initRecordList starts a background load
 * that reads every database record, decodes its image file and gives the finished list to the
 * adapter on the main thread. The records list is shared with RecordRVAdapter, so it is changed
 * only on the main thread, and each change is followed by notifyDataSetChanged. Tapping an item
 * starts RecordDetailActivity with the record's image name, and a long press removes the image
 * file, its database row and the list entry.
 */
package com.android.picturecompressor.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.picturecompressor.CompressionApplication
import com.android.picturecompressor.R
import com.android.picturecompressor.adapter.RecordRVAdapter
import com.android.picturecompressor.model.AppDatabase
import com.android.picturecompressor.model.CompressRecordForList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CompressRecordActivity : AppCompatActivity(), RecordRVAdapter.OnItemClickListener {
    /**
     * The adapter reads this list directly, and the positions passed to onItemClick and
     * onLongClick index into it, so it must match what the grid shows.
     */
    var records: ArrayList<CompressRecordForList> = arrayListOf()
    lateinit var adapter: RecordRVAdapter
    /**
     * Holds the most recently decoded thumbnail while loading runs, and each decoded bitmap is
     * also stored in its list entry.
     */
    lateinit var bitmap: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //全屏
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // 设置状态栏颜色
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_compress_history)

        Toast.makeText(this, "\u957f\u6309\u56fe\u7247\u53ef\u5220\u9664\u8be5\u8bb0\u5f55", Toast.LENGTH_SHORT).show()

        // Both setup calls look up views by id, so they must run after setContentView.
        initListener()
        initRecordList()
    }

    private fun initRecordList() {
        val loadingView: ConstraintLayout = findViewById(R.id.recordLoadingView)
        // The loading overlay stays visible until the background load finishes, even when there
        // are no records.
        loadingView.visibility = View.VISIBLE
        val gm = GridLayoutManager(this, 2)
        val rv: RecyclerView = findViewById(R.id.recordsRv)
        rv.layoutManager = gm
        // The adapter is built over the still-empty list, so the grid starts empty and fills in
        // one update once loading ends.
        adapter = RecordRVAdapter(records, this)
        rv.adapter = adapter
        // 获取数据库实例
        val compressRecordDao = AppDatabase.getDatabase(this).compressRecordDao()

        // The database query and bitmap decoding run on the IO dispatcher. Views and the adapter's
        // list are touched only inside the Main block below.
        CoroutineScope(Dispatchers.IO).launch {
            // Results are collected in a local list first, so the shared records list is never
            // changed off the main thread.
            val loaded = arrayListOf<CompressRecordForList>()
            val dbRecords = compressRecordDao.queryAllRecord()
            println("allRecord size:" + dbRecords.size)
            for (i in dbRecords.indices) {
                val path: File? = getExternalFilesDir("record")
                // Each image is read from the app-specific external "record" directory, using the
                // record's imageName as the file name. A record whose image is missing or cannot be
                // decoded is not listed.
                val outputImage = File(path?.absolutePath, dbRecords[i].imageName)
                println(outputImage)
                bitmap = BitmapFactory.decodeFile(outputImage.absolutePath) ?: continue
                loaded.add(
                    CompressRecordForList(
                        bitmap, dbRecords[i].date, dbRecords[i].imageName
                    )
                )
            }

            withContext(Dispatchers.Main) {
                // 数据加载完毕，更新RecyclerView的Adapter
                records.addAll(loaded)
                adapter.notifyDataSetChanged()
                val loadingView: ConstraintLayout = findViewById(R.id.recordLoadingView)
                loadingView.visibility = View.GONE

                // The empty view is hidden only when at least one record loaded, and with zero
                // records it keeps the visibility the layout gives it.
                if (records.size != 0) {
                    val emptyView: ConstraintLayout = findViewById(R.id.emptyView)
                    emptyView.visibility = View.GONE
                }
            }
        }
    }

    private fun initListener() {
        val backBtn: ImageView = findViewById(R.id.backBtn)
        backBtn.setOnClickListener() {
            finish()
        }
    }

    override fun onItemClick(position: Int) {
        val imageName = records[position].imageName
        val intent = Intent(this, RecordDetailActivity::class.java)
        // Only the record's image name is passed, under the extra key imageName.
        intent.putExtra("imageName", imageName)
        startActivity(intent)
    }

    override fun onLongClick(position: Int): Boolean {
        // The record object is captured here, so the later removal targets this entry even if
        // positions change while the background work runs.
        val record = records[position]
        CoroutineScope(Dispatchers.IO).launch {
            val imageName = record.imageName

            // The image file is deleted first, then the database row, then the list entry on the
            // main thread.
            val path: File? = getExternalFilesDir("record")
            val outputImage = File(path?.absolutePath, imageName)
            // Because of this check, a record whose image is already gone still has its database
            // row deleted.
            if (outputImage.exists()) {
                outputImage.delete()
            }

            val compressRecordDao = AppDatabase.getDatabase(
                CompressionApplication.context
            ).compressRecordDao()
            // deletedRows is the count the DAO returns for this name, and zero means no row
            // matched.
            val deletedRows = compressRecordDao.deleteRecordByName(imageName)

            withContext(Dispatchers.Main) {
                // 删除完毕，更新RecyclerView的Adapter
                records.remove(record)
                adapter.notifyDataSetChanged()
                // The toast appears only if a row actually matched.
                if (deletedRows != 0) {
                    Toast.makeText(
                        this@CompressRecordActivity,
                        "\u5220\u9664\u6210\u529f", Toast.LENGTH_SHORT
                    ).show()
                }

                // Deleting the last record shows the empty view again, the reverse of the check
                // made after loading.
                if (records.size == 0) {
                    val emptyView: ConstraintLayout = findViewById(R.id.emptyView)
                    emptyView.visibility = View.VISIBLE
                }
            }
        }
        // Returns true at once, before the deletion finishes, while the work goes on in the
        // background coroutine.
        return true
    }


}
