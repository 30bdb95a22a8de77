/*
 * Shows one saved image from the app's external "record" folder with its resolution, size and
 * format, and lets the user copy it into the device gallery. onCreate draws the layout under a
 * transparent status bar, then initData decodes the file on an IO coroutine and hands the bitmap
 * and labels to the main thread, hiding the loading overlay last. initListener wires back and
 * save, and the save button reuses the outputImage path that initData sets.
 */
package com.android.picturecompressor.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.picturecompressor.CompressionApplication
import com.android.picturecompressor.R

import java.io.File
import java.io.FileNotFoundException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecordDetailActivity :AppCompatActivity() {

    /**
     * Assigned inside initData's background coroutine.
     */
    private lateinit var outputImage:File
    /**
     * Subtype part of the decoded MIME type, so "image/png" gives "png".
     */
    private lateinit var realType :String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content extend behind the status bar.
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        //设置状态栏颜色
        this.window.setStatusBarColor(Color.TRANSPARENT)
        setContentView(R.layout.activity_record_detail)
        initData()
        initListener()
    }

    private  fun initData(){
        CoroutineScope(Dispatchers.IO).launch {
            val imageName = intent.getStringExtra("imageName")
            outputImage = File(getExternalFilesDir("record")?.absolutePath, imageName)
            val op = BitmapFactory.Options()
            val bitmap = BitmapFactory.decodeFile(outputImage.absolutePath,op)
            //去掉"image/"前缀；文件缺失或无法解码时类型为空，分辨率为0*0
            realType = op.outMimeType?.substring(6,op.outMimeType.length) ?: ""
            // File.length() returns 0 for a missing file.
            val length = outputImage.length()
            val WH ="分辨率:${bitmap?.width ?: 0}*${bitmap?.height ?: 0}"
            withContext(Dispatchers.Main){
                findViewById<ImageView>(R.id.recordDetailImage).setImageBitmap(bitmap)
                findViewById<TextView>(R.id.detailWH).text = WH
                // Integer division by 1000, so 15360 bytes shows as "15kb".
                findViewById<TextView>(R.id.imageSize).text = "大小:${length/1000}kb"
                findViewById<TextView>(R.id.detailFormat).text = "格式:${realType}"
                // Hidden only after every view is filled.
                findViewById<ConstraintLayout>(R.id.detailLoadingView).visibility = View.GONE
            }
        }
    }

    private  fun initListener(){
        // A click listener makes the overlay clickable, so taps on it are consumed while it shows.
        findViewById<ConstraintLayout>(R.id.detailLoadingView).setOnClickListener { }
        findViewById<ImageView>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.recordSaveBtn).setOnClickListener {
            // A missing or undecodable file throws FileNotFoundException, shown as a failure.
            val insertImage = try { MediaStore.Images.Media.insertImage(
                CompressionApplication.context.contentResolver,
                outputImage.absolutePath, "cacheImage", ""
            ) } catch (e: FileNotFoundException) { null }
            // insertImage returns the new item's URI string, or null when the insert fails.
            if (insertImage!=null){
                Toast.makeText(this,"已保存到相册",Toast.LENGTH_SHORT).show()
            }else{
                Toast.makeText(this,"保存失败",Toast.LENGTH_SHORT).show()
            }
        }
    }
}
