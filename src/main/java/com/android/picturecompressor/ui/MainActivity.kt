/*
 * Shows the launcher screen edge to edge under a transparent status bar, and makes each of its
 * four entries open its own screen.
 */
package com.android.picturecompressor.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.picturecompressor.R

/**
 * 启动页：进入质量压缩、尺寸压缩、格式转换和压缩记录
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These flags let the layout draw under the status bar; together with the transparent
        // color the content shows through it.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_main)
        // Each entry view id maps to the activity it starts with an explicit intent; every id must
        // exist in activity_main, or findViewById returns null and the call fails.
        mapOf(
            R.id.qualityEntry to QuaCompActivity::class.java,
            R.id.sizeEntry to SizeCompressActivity::class.java,
            R.id.formatEntry to FormatConversionActivity::class.java,
            R.id.recordEntry to CompressRecordActivity::class.java
        ).forEach { (id, screen) ->
            findViewById<TextView>(id).setOnClickListener { startActivity(Intent(this, screen)) }
        }
    }
}
