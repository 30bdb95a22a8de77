/*
 * Lets the user pick an image with the system document picker, decode it at full size, and make a
 * smaller copy, either by a preset ratio or by a typed width and height, then preview both sizes
 * and save. A pick ends in onActivityResult. There the document is resolved to a MediaStore file
 * path and decoded into originalBitmap and original. In ratio mode it then checks a ratio button,
 * whose listener starts a scaling coroutine on the IO dispatcher. Every scaling path stores
 * scaleResult and then calls refreshUI on the main thread. The imagePath null checks keep the
 * scaling and preview paths from running before onActivityResult has set originalBitmap and
 * original.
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
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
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

class SizeCompressActivity : AppCompatActivity() {
    /**
     * Full-size decode (sample size 1) after CompressUtil.rotateIfRequired. It is lateinit, so
     * refreshUI and scaleWithScaleSize need onActivityResult to have run first.
     */
    lateinit var originalBitmap: Bitmap//org图
    /**
     * MediaStore file path of the picked image. Null means nothing is picked, and the scale,
     * preview and save paths then do no work.
     */
    var imagePath: String? = null
    /**
     * True when the checkbox is unchecked. The focus listeners then stop filling one side from the
     * other.
     */
    private var isDeformation = false
    /**
     * The two target strings mirror the edit texts through their TextWatchers. An empty string
     * means the field is blank.
     */
    var targetWidth: String = ""
    var targetHeight: String = ""
    /**
     * Width divided by height of originalBitmap, for example 1.5 for 3000*2000. It stays 0 until
     * an image loads, and the focus listeners skip auto-fill while it is 0.
     */
    private var originalRatio = 0f
    /**
     * Each holds the value that the focus listener last wrote into its field. Comparing against it
     * skips the recompute when the other side was itself auto-filled, so the two fields do not
     * ping-pong through rounding.
     */
    private var lastHeight = ""
    private var lastWidth = ""
    private var currentMode = 1 //默认几何，第2种指定

    /**
     * Full-size bitmap paired with the picked file's length in bytes. refreshUI reads it for the
     * first label line.
     */
    private lateinit var original: BitmapWithLength
    /**
     * Latest scaled result. Null means nothing is ready to save, and a new pick resets it.
     */
    var scaleResult: BitmapWithLength? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lays the content out behind a transparent status bar.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_size_compress)
        // The listeners are installed before the checks below, so those checks fire them. With
        // imagePath still null, the oneSecond check reaches scaleWithInSampleSize and does
        // nothing.
        initListener()
        findViewById<RadioGroup>(R.id.ratioGroup).check(R.id.oneSecond)
        // Runs the mode listener, which shows the ratio view and sets currentMode to 1.
        findViewById<RadioGroup>(R.id.radioGroup).check(R.id.geometricRadio)
        val checkBox = findViewById<CheckBox>(R.id.checkBox)
        // Starts with the aspect ratio locked, because the checkbox listener maps checked to
        // isDeformation false.
        checkBox.isChecked = true
    }

    private fun initListener() {
        // A click listener makes the loading overlay consume taps while it is shown.
        findViewById<ConstraintLayout>(R.id.sizeLoadingView).setOnClickListener {

        }
        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.selectImageBtn).setOnClickListener {
            val hasWritePermission =
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            val hasReadPermission =
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
            // The picker opens only when both storage permissions are granted. Otherwise they are
            // requested with code 1, and onRequestPermissionsResult opens the picker instead.
            if (hasWritePermission == PackageManager.PERMISSION_GRANTED && hasReadPermission == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                startActivityForResult(intent, 1)
                // Clears the previous image state before the result arrives. If the picker is
                // cancelled, the screen stays empty.
                imagePath = null
                scaleResult = null
                findViewById<ImageView>(R.id.selectImageBtn).setImageResource(R.mipmap.add_image_icon)
                findViewById<TextView>(R.id.originalPicText).text = ""
                findViewById<TextView>(R.id.compPicText).text = ""
                findViewById<EditText>(R.id.widthEditText).text.clear()
                findViewById<EditText>(R.id.heightEditText).text.clear()
                // Parks the ratio group on oneThird. imagePath is null at this point, so the
                // resulting scaleWithScaleSize call does nothing, and onActivityResult's later
                // check of oneSecond counts as a change and triggers sampling.
                findViewById<RadioGroup>(R.id.ratioGroup).check(R.id.oneThird)
            } else {

                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE), 1
                )
            }
        }
        findViewById<TextView>(R.id.sizeCompleteBtn).setOnClickListener {
            // Saving needs both a picked image and a computed scaleResult. Each missing step has
            // its own toast.
            if (imagePath != null) {
                if (scaleResult != null) {
                    // The overlay stays up until the IO work returns on the main thread.
                    findViewById<ConstraintLayout>(R.id.sizeLoadingView).visibility = View.VISIBLE
                    CoroutineScope(Dispatchers.IO).launch {
                        // Neither call receives scaleResult here, so the image type and what gets
                        // written are decided inside CompressUtil.
                        val type = CompressUtil.getImageRealType()
                        val result = CompressUtil.saveImageWithType(type)
                        withContext(Dispatchers.Main){
                            findViewById<ConstraintLayout>(R.id.sizeLoadingView).visibility =View.GONE
                            // The boolean from saveImageWithType picks the success or failure
                            // toast.
                            if (result) {
                                Toast.makeText(this@SizeCompressActivity, "已保存到相册", Toast.LENGTH_SHORT)
                                    .show()
                            }else{
                                Toast.makeText(this@SizeCompressActivity, "压缩或保存失败", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }

                } else {
                    Toast.makeText(this, "请确认宽高后再保存", Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.geometricRadio -> {
                    findViewById<ConstraintLayout>(R.id.geometricView).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.specifyView1).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.specialView2).visibility = View.GONE
                    currentMode = 1
                    // Clearing the check and then checking oneSecond forces a change even if
                    // oneSecond was already selected, because RadioGroup only notifies on a change.
                    // Only the default half-size sample is then recomputed.
                    findViewById<RadioGroup>(R.id.ratioGroup).clearCheck()
                    findViewById<RadioGroup>(R.id.ratioGroup).check(R.id.oneSecond)
                }
                // Specify mode clears both fields. Through the TextWatchers this also empties
                // targetWidth and targetHeight, so preview waits for new input.
                R.id.specifyRadio -> {
                    findViewById<ConstraintLayout>(R.id.geometricView).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.specifyView1).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.specialView2).visibility = View.VISIBLE
                    currentMode = 2
                    findViewById<EditText>(R.id.widthEditText).text.clear()
                    findViewById<EditText>(R.id.heightEditText).text.clear()

                }
            }
        }
        // The checked button is shown flat (elevation 0) and the other three raised (elevation 16)
        // before the scaling starts.
        findViewById<RadioGroup>(R.id.ratioGroup).setOnCheckedChangeListener { group, checkedId ->
            // check() also reports the button that it unchecks; only the checked one scales.
            if (findViewById<RadioButton>(checkedId)?.isChecked != true) return@setOnCheckedChangeListener
            when (checkedId) {
                R.id.oneFifth -> {
                    findViewById<RadioButton>(R.id.oneFifth).elevation = 0f
                    findViewById<RadioButton>(R.id.oneSecond).elevation = 16f
                    findViewById<RadioButton>(R.id.oneThird).elevation = 16f
                    findViewById<RadioButton>(R.id.oneForth).elevation = 16f
                    // Scales the in-memory originalBitmap to 0.2 of its size.
                    scaleWithScaleSize(0.2f)
                }
                R.id.oneSecond -> {
                    findViewById<RadioButton>(R.id.oneFifth).elevation = 16f
                    findViewById<RadioButton>(R.id.oneSecond).elevation = 0f
                    findViewById<RadioButton>(R.id.oneThird).elevation = 16f
                    findViewById<RadioButton>(R.id.oneForth).elevation = 16f
                    //采样率POT
                    scaleWithInSampleSize(2)
                }

                R.id.oneThird -> {
                    findViewById<RadioButton>(R.id.oneFifth).elevation = 16f
                    findViewById<RadioButton>(R.id.oneSecond).elevation = 16f
                    findViewById<RadioButton>(R.id.oneThird).elevation = 0f
                    findViewById<RadioButton>(R.id.oneForth).elevation = 16f
                    scaleWithScaleSize(0.333f)

                }
                R.id.oneForth -> {
                    findViewById<RadioButton>(R.id.oneFifth).elevation = 16f
                    findViewById<RadioButton>(R.id.oneSecond).elevation = 16f
                    findViewById<RadioButton>(R.id.oneThird).elevation = 16f
                    findViewById<RadioButton>(R.id.oneForth).elevation = 0f
                    scaleWithInSampleSize(4) //更小的四分之一采样率

                }
            }
        }
        // On gaining focus, width is filled from height when the ratio is locked and height was
        // not itself auto-filled. For example, height 300 with ratio 1.5 gives width 450. toInt
        // truncates any fraction.
        findViewById<EditText>(R.id.widthEditText).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && targetHeight != "" && !isDeformation&&lastHeight!=targetHeight  && originalRatio != 0f&&imagePath!=null) {
                targetWidth = (targetHeight.toInt() * originalRatio).toInt().toString()
                findViewById<EditText>(R.id.widthEditText).setText(targetWidth)
                lastWidth = targetWidth
            }
        }
        // The mirror case divides instead: width 450 with ratio 1.5 gives height 300.
        findViewById<EditText>(R.id.heightEditText).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && targetWidth != "" && !isDeformation && lastWidth != targetWidth && originalRatio != 0f&&imagePath!=null) {
                targetHeight = (targetWidth.toInt() / originalRatio).toInt().toString()
                findViewById<EditText>(R.id.heightEditText).setText(targetHeight)
                lastHeight = targetHeight
            }
        }
        // The watchers also fire on setText and clear, so programmatic changes keep the target
        // strings in step.
        findViewById<EditText>(R.id.widthEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                targetWidth = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<EditText>(R.id.heightEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                targetHeight = s.toString()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<TextView>(R.id.previewBtn).setOnClickListener {
            if (imagePath!=null){
                // requestFocus runs the focus listener of the field that gains focus. That field
                // is auto-filled from the other before both targets are checked below.
                if (findViewById<EditText>(R.id.widthEditText).hasFocus()) findViewById<EditText>(R.id.heightEditText).requestFocus() else  findViewById<EditText>(R.id.widthEditText).requestFocus()
                if (targetHeight != "" && targetWidth != "") {
                    findViewById<ConstraintLayout>(R.id.sizeLoadingView).visibility = View.VISIBLE
                    CoroutineScope(Dispatchers.IO).launch {
                        // Scales originalBitmap to the exact typed width and height. isDeformation
                        // only affects auto-fill, not this call.
                        scaleResult =
                            CompressUtil.scaleBitmap(originalBitmap, targetWidth.toInt(), targetHeight.toInt())
                        withContext(Dispatchers.Main) {
                            refreshUI(scaleResult!!)
                            findViewById<ConstraintLayout>(R.id.sizeLoadingView).visibility =View.GONE
                        }
                    }
                }
            }
        }
        findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { buttonView, isChecked ->
            isDeformation = !isChecked
        }
    }

    /**
     * Decodes the picked file with the given sample size and rotates it like originalBitmap, so
     * the preview keeps the same orientation. CompressUtil.getScaleImageLength supplies the length
     * that refreshUI shows as the new size.
     */
    private fun scaleWithInSampleSize(sampleSize: Int) {
        imagePath?.let {
            findViewById<ConstraintLayout>(R.id.sizeLoadingView).visibility = View.VISIBLE
            CoroutineScope(Dispatchers.IO).launch {
                val decodedBitmap = CompressUtil.getBitmapFromPath(it, sampleSize)
                val original = CompressUtil.rotateIfRequired(decodedBitmap, it)
                val scaleLength = CompressUtil.getScaleImageLength(original)
                scaleResult = BitmapWithLength(original, scaleLength)
                withContext(Dispatchers.Main) {
                    refreshUI(scaleResult!!)
                    findViewById<ConstraintLayout>(R.id.sizeLoadingView).visibility =View.GONE
                }
            }
        }
    }

    /**
     * Scales the already decoded originalBitmap by a factor in a background coroutine, then
     * refreshes the labels on the main thread.
     */
    private fun scaleWithScaleSize(scale: Float) {
        if (imagePath!=null){
            findViewById<ConstraintLayout>(R.id.sizeLoadingView).visibility = View.VISIBLE
            CoroutineScope(Dispatchers.IO).launch {
                scaleResult = CompressUtil.scaleBitmap(originalBitmap, scale)
                withContext(Dispatchers.Main) {
                    refreshUI(scaleResult!!)
                    findViewById<ConstraintLayout>(R.id.sizeLoadingView).visibility =View.GONE
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // The picker opens if at least one of the requested permissions was granted. The toast
            // appears only when none was.
            if (grantResults.none { it == PackageManager.PERMISSION_GRANTED }) {
                Toast.makeText(this, "未授予权限，无法打开文件夹", Toast.LENGTH_SHORT).show()
            } else {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                startActivityForResult(intent, 1)
                // Parked on oneThird as in the click handler, so that onActivityResult's check of
                // oneSecond is a change.
                findViewById<RadioGroup>(R.id.ratioGroup).check(R.id.oneThird)

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick or a missing Uri leaves the cleared state from the click handler.
        if (resultCode == Activity.RESULT_OK && null != data) {
            val uri = data.data
            if (null != uri) {
                // 调用方法根据Uri获取图片
                val docId = DocumentsContract.getDocumentId(uri)
                println("docId:$docId") //image : 70
                // This expects a document ID of the form type:number, and the number is used as
                // the MediaStore _ID. A document whose ID has no colon is ignored.
                val id = docId.split(":").getOrNull(1) ?: return // 70
                println("id:$id")
                // Builds a WHERE clause that matches the single row whose _ID is the number from
                // the document ID.
                val selection = MediaStore.Images.Media._ID + "=" + id
                val externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                // CompressUtil resolves the row to a filesystem path. Both the decode and File
                // below read from that path.
                imagePath = CompressUtil.getImagePath(externalUri, selection)
                //识别图片实际大小
                val file = File(imagePath)
                val decodedBitmap = CompressUtil.getBitmapFromPath(imagePath, 1)
                originalBitmap = CompressUtil.rotateIfRequired(decodedBitmap, imagePath!!)
                // Computed after rotation, so a rotated photo gives the ratio of its upright width
                // and height.
                originalRatio = originalBitmap.width.toFloat() / originalBitmap.height

                // The length is in bytes. The labels divide by 1000, so 2,345,678 bytes shows as
                // 2345kb.
                val length = file.length()
                original = BitmapWithLength(originalBitmap, length)

                // Ratio mode triggers half-size sampling through the ratio listener, which also
                // fills both labels. Specify mode only shows the full image and waits for preview.
                if (currentMode == 1) {
                    findViewById<RadioGroup>(R.id.ratioGroup).check(R.id.oneSecond)
                } else {
                    findViewById<ImageView>(R.id.selectImageBtn).setImageBitmap(originalBitmap)
                    findViewById<TextView>(R.id.originalPicText).text =
                        "原图：${originalBitmap.width}*${originalBitmap.height} ${file.length() / 1000}kb"
                    findViewById<TextView>(R.id.compPicText).text = ""
                }
            }
        }
    }

    /**
     * Shows the scaled bitmap in the picker button and writes both size lines. The first line
     * comes from originalBitmap and original, and the second from the passed result.
     */
    fun refreshUI(scale: BitmapWithLength) {
        findViewById<ImageView>(R.id.selectImageBtn).setImageBitmap(scale.bitmap)
        val originalWH = "${originalBitmap.width}*${originalBitmap.height}"
        // Integer division by 1000 truncates, so any remainder under 1000 bytes is dropped.
        val originalLength = original.length / 1000
        findViewById<TextView>(R.id.originalPicText).text = "原图:$originalWH $originalLength" + "kb"
        val scaleWH = "${scale.bitmap.width}" + "*" + "${scale.bitmap.height}"
        val scaledLengthInt = (scale.length) / 1000
        findViewById<TextView>(R.id.compPicText).text = "压缩后:$scaleWH $scaledLengthInt" + "kb"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears imagePath so the scale and preview paths see no picked image.
        imagePath = null
    }
}
