/*
 * Lets the user pick one image, recompress it at one of four quality levels and save the result,
 * showing the original and compressed sizes side by side. Tapping the picker checks storage
 * permissions, asks for them if needed, then opens the system document picker. onActivityResult
 * turns the returned document into a file path and bitmap on an IO coroutine. Checking a quality
 * radio button is what starts compression: the listener maps the button to a quality value,
 * quaCompress runs CompressUtil.compress off the main thread, and refreshUI shows the result. The
 * fields original, originalBitmap and afterCompress carry this state between those steps, and a
 * full-screen loading view covers the screen while work runs.
 */
package com.android.picturecompressor.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.picturecompressor.R
import com.android.picturecompressor.model.BitmapWithLength
import com.android.picturecompressor.utils.CompressUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuaCompActivity : AppCompatActivity() {
    /**
     * Source bitmap with its file size in bytes. It is lateinit and assigned only in
     * onActivityResult, so refreshUI can read it only after an image has loaded.
     */
    private lateinit var original: BitmapWithLength
    /**
     * Latest compression result. It is null until a compression finishes and is cleared when a new
     * pick starts, and it is what the complete button tests.
     */
    private var afterCompress: BitmapWithLength? = null
    private var imagePath: String? = null
    /**
     * Decoded, rotation-corrected source bitmap; quaCompress does nothing while this is null.
     */
    private var originalBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the layout extend under the status bar, which the next line makes transparent.
        window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_quality_compress)
        // The listener is registered before the initial check below, so checking the low button
        // already sets the button elevations; with no bitmap yet, no compression starts.
        initListener()
        findViewById<RadioGroup>(R.id.qualityRadioGroup).check(R.id.lowQuaRadio)
    }

    /**
     * 初始化事件监听
     */
    private fun initListener() {
        //屏蔽加载布局事件
        findViewById<ConstraintLayout>(R.id.quaLoadingView).setOnClickListener { }
        //返回
        findViewById<ImageView>(R.id.backBtn).setOnClickListener { finish() }
        //选择图片按钮
        findViewById<ImageView>(R.id.selectImageBtn)
            .setOnClickListener {
                // Both permissions must already be granted to open the picker here; otherwise they
                // are requested, and onRequestPermissionsResult opens the picker when at least one
                // is granted.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "image/*"
                    startActivityForResult(intent, 1)
                    // State is cleared right after the picker is launched, so a cancelled pick
                    // leaves no image: the complete button then reports that none is selected, and
                    // quaCompress does nothing.
                    imagePath = null
                    originalBitmap = null
                    afterCompress = null
                    // The preview falls back to the add icon and both size labels are emptied.
                    findViewById<ImageView>(R.id.selectImageBtn)
                        .setImageResource(R.mipmap.add_image_icon)
                    findViewById<TextView>(R.id.originalPicText).text = ""
                    findViewById<TextView>(R.id.compPicText).text = ""
                    //选择中等压缩按钮
                    findViewById<RadioGroup>(R.id.qualityRadioGroup).check(R.id.middleQuaRadio)
                } else {
                    // Request code 1 is the value onRequestPermissionsResult tests.
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), 1
                    )
                }
            }
        //完成按钮
        findViewById<TextView>(R.id.completeBtn).setOnClickListener {
            if (afterCompress != null) {
                // The overlay stays up until the save coroutine switches back to Main.
                findViewById<ConstraintLayout>(R.id.quaLoadingView).visibility = View.VISIBLE
                CoroutineScope(Dispatchers.IO).launch {
                    // Only a type string is passed, no bitmap from this class; the Boolean result
                    // chooses between the saved and failed toasts.
                    val result = CompressUtil.saveImageWithType("jpg")
                    withContext(Dispatchers.Main) {
                        findViewById<ConstraintLayout>(R.id.quaLoadingView).visibility = View.GONE
                        if (result) {
                            Toast.makeText(this@QuaCompActivity, "已保存到相册", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@QuaCompActivity, "压缩或保存失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show()
            }
        }
        //选择压缩质量按钮
        findViewById<RadioGroup>(R.id.qualityRadioGroup)
            .setOnCheckedChangeListener { _, checkedId ->
                // check() also reports the button that it unchecks; only the checked one compresses.
                if (findViewById<RadioButton>(checkedId)?.isChecked != true) return@setOnCheckedChangeListener
                // Each branch sets the chosen button to elevation 0 and the other three to 16,
                // then compresses. The quality passed falls as the label rises: low 80, middle 60,
                // high 40, highest 20.
                when (checkedId) {
                    R.id.highQuaRadio -> {
                        findViewById<RadioButton>(R.id.lowQuaRadio).elevation = 16f
                        findViewById<RadioButton>(R.id.middleQuaRadio).elevation = 16f
                        findViewById<RadioButton>(R.id.highQuaRadio).elevation = 0f
                        findViewById<RadioButton>(R.id.highestQuaRadio).elevation = 16f
                        quaCompress(40)
                    }
                    R.id.lowQuaRadio -> {
                        findViewById<RadioButton>(R.id.lowQuaRadio).elevation = 0f
                        findViewById<RadioButton>(R.id.middleQuaRadio).elevation = 16f
                        findViewById<RadioButton>(R.id.highQuaRadio).elevation = 16f
                        findViewById<RadioButton>(R.id.highestQuaRadio).elevation = 16f
                        quaCompress(80)
                    }
                    R.id.middleQuaRadio -> {
                        findViewById<RadioButton>(R.id.lowQuaRadio).elevation = 16f
                        findViewById<RadioButton>(R.id.middleQuaRadio).elevation = 0f
                        findViewById<RadioButton>(R.id.highQuaRadio).elevation = 16f
                        findViewById<RadioButton>(R.id.highestQuaRadio).elevation = 16f
                        quaCompress(60)
                    }
                    R.id.highestQuaRadio -> {
                        findViewById<RadioButton>(R.id.lowQuaRadio).elevation = 16f
                        findViewById<RadioButton>(R.id.middleQuaRadio).elevation = 16f
                        findViewById<RadioButton>(R.id.highQuaRadio).elevation = 16f
                        findViewById<RadioButton>(R.id.highestQuaRadio).elevation = 0f
                        quaCompress(20)
                    }
                    else -> {}
                }
            }
    }

    /**
     * 根据所选质量开始压缩
     */
    private fun quaCompress(quality: Int) {
        // Without a loaded bitmap, a check only changes the button styling; this is the case at
        // start-up and right after the picker opens.
        if (originalBitmap != null) {
            findViewById<ConstraintLayout>(R.id.quaLoadingView).visibility = View.VISIBLE
            CoroutineScope(Dispatchers.IO).launch {
                // The result is written on the IO thread and read after the switch to Main, so
                // refreshUI gets the value this coroutine produced.
                afterCompress = CompressUtil.compress(originalBitmap!!, quality)
                withContext(Dispatchers.Main) {
                    if (afterCompress != null) {
                        // original is assigned in onActivityResult before the radio check that
                        // leads here, so this lateinit read finds a value.
                        refreshUI(original, afterCompress!!)
                    }
                    // The overlay is hidden whether or not compression produced a result, and this
                    // also ends the overlay shown by onActivityResult.
                    findViewById<ConstraintLayout>(R.id.quaLoadingView).visibility = View.GONE
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1 matches the request made by the select button.
        if (requestCode == 1) {
            // Either of the two grants is enough to open the picker. A cancelled request has none.
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                startActivityForResult(intent, 1)
                // Checking middle mirrors the select-button path, so the later check of low in
                // onActivityResult is a change of selection.
                findViewById<RadioGroup>(R.id.qualityRadioGroup).check(R.id.middleQuaRadio)
            } else {
                Toast.makeText(this, "未授予权限，无法打开文件夹", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns a different result code; nothing changes and no overlay is
        // shown.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    //处理document类型的uri，从而获取真实路径
                    findViewById<ConstraintLayout>(R.id.quaLoadingView).visibility = View.VISIBLE
                    // Path lookup, decoding and rotation run on IO. The overlay shown above stays
                    // until quaCompress hides it, or until the early return below.
                    CoroutineScope(Dispatchers.IO).launch {
                        // The document id has the form "type:id". For example, "image:42" gives id
                        // "42" and the selection "_id=42" on the external images table. An id with
                        // no colon is ignored.
                        val docId = DocumentsContract.getDocumentId(uri)
                        println("docId:$docId")
                        val id = docId.split(":").getOrNull(1) ?: return@launch withContext(Dispatchers.Main) {
                            findViewById<ConstraintLayout>(R.id.quaLoadingView).visibility = View.GONE
                        }
                        println("id:$id")
                        val selection = MediaStore.Images.Media._ID + "=" + id
                        imagePath = CompressUtil.getImagePath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            selection
                        )
                        val file = File(imagePath)
                        originalBitmap = CompressUtil.rotateIfRequired(
                            CompressUtil.getBitmapFromPath(imagePath, 1),
                            imagePath!!
                        )
                        // The size comes from the file at imagePath in bytes, not from the decoded
                        // bitmap.
                        original = BitmapWithLength(originalBitmap!!, file.length())
                        withContext(Dispatchers.Main) {
                            val radioGroup: RadioGroup = findViewById(R.id.qualityRadioGroup)
                            // Checking low fires the group listener, which compresses at quality
                            // 80 and hides the loading view; this is how a new image reaches
                            // quaCompress.
                            radioGroup.check(R.id.lowQuaRadio)
                        }
                    }
                }
            }
        }
    }

    /**UI更新
     * @param original 原始图片bitmap
     * @param afterCompress 压缩后图片bitmap
     */
    private fun refreshUI(original: BitmapWithLength, afterCompress: BitmapWithLength) {
        val originalWH = "${original.bitmap.width}*${original.bitmap.height}"
        // Integer division by 1000 truncates: a 2,345,678-byte file is shown as 2345kb.
        val originalLength = original.length / 1000
        findViewById<TextView>(R.id.originalPicText).text = "原图:$originalWH $originalLength" + "kb"
        // The preview shows the compressed bitmap in place of the add icon; the original is
        // described only by text.
        findViewById<ImageView>(R.id.selectImageBtn).setImageBitmap(afterCompress.bitmap)
        val compressWH = "${afterCompress.bitmap.width}*${afterCompress.bitmap.height}"
        val compressLength = afterCompress.length / 1000
        findViewById<TextView>(R.id.compPicText).text =
            "压缩后:$compressWH $compressLength" + "kb"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the last compression result when the activity is destroyed.
        afterCompress = null
    }
}
