/*
 * Lets the user pick an image with the system document picker, turns the returned document into a
 * file path through MediaStore, and shows the decoded, rotated bitmap with its detected format.
 * Choosing another format in the radio group converts originalBitmap on an IO coroutine and shows
 * the converted bitmap, and the complete button then saves the image with the chosen type. The
 * calls must come in order: permission check, picker, onActivityResult (sets imagePath,
 * originalBitmap and originalType), radio selection (sets currentType), and save. imagePath being
 * non-null is the only sign that an image is loaded, and conversion and saving run only when
 * currentType differs from originalType.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FormatConversionActivity : AppCompatActivity() {

    /**
     * Stays null until onActivityResult resolves a path. It is reset when the picker is reopened
     * and when the activity is destroyed, which gates both conversion and saving.
     */
    private var imagePath: String? = null //图片路径
    /**
     * Holds one of "jpg", "png" or "webp", as passed by the radio listener. It is set even when no
     * image is loaded.
     */
    private lateinit var currentType: String //当前转换的类型
    /**
     * After loading it holds the lower-case type from CompressUtil, with "jpeg" folded into "jpg"
     * so it can be compared with currentType.
     */
    private lateinit var originalType: String //原类型
    private lateinit var originalBitmap: Bitmap
    private lateinit var original: BitmapWithLength
    /**
     * Assigned on an IO thread in formatConversion and read on the main thread after withContext.
     */
    private lateinit var conversionResult: BitmapWithLength //转换结果


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE) //布局延伸到状态栏下方
        window.statusBarColor = Color.TRANSPARENT //设置状态栏被为透明
        setContentView(R.layout.activity_format_conversion)

        initListener()
    }

    private fun initListener() {
        // The empty listener makes the loading overlay clickable, so taps are consumed while it is
        // visible and do not reach the controls beneath it.
        findViewById<ConstraintLayout>(R.id.formatLoadingView).setOnClickListener {}

        findViewById<ImageView>(R.id.backBtn).setOnClickListener { finish() }

        // The picker opens only when both storage permissions are already granted. Otherwise they
        // are requested, and onRequestPermissionsResult opens the picker with the same request
        // code 1.
        findViewById<ImageView>(R.id.selectImageBtn).setOnClickListener {
            val hasWritePermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            val hasReadPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            //如果权限申请通过，则可以打开文件夹，否则需要重写申请权限
            if (hasWritePermission == PackageManager.PERMISSION_GRANTED && hasReadPermission == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = "image/*"
                startActivityForResult(intent, 1)

                //将文件路径初始化
                imagePath = null
                //将图片洗面更换为imageAdd图标
                findViewById<ImageView>(R.id.selectImageBtn).setImageResource(R.mipmap.add_image_icon)
                //将图片格式置空
                findViewById<TextView>(R.id.originalPicText).text = ""
                //将压缩后文件体积置空
                findViewById<TextView>(R.id.compPicText).text = ""
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), 1
                )
            }
        }

        // The selected format gets elevation 0 and the other two get 16, so the chosen button
        // looks pressed. Each branch then starts a conversion to that format.
        findViewById<RadioGroup>(R.id.formatRadioGroup)
            .setOnCheckedChangeListener { radioGroup, checkedId ->
                when (checkedId) {
                    R.id.jpgFormatRadio -> {
                        findViewById<RadioButton>(R.id.jpgFormatRadio).elevation = 0F
                        findViewById<RadioButton>(R.id.pngFormatRadio).elevation = 16F
                        findViewById<RadioButton>(R.id.webpFormatRadio).elevation = 16F
                        formatConversion("jpg")
                    }
                    R.id.pngFormatRadio -> {
                        findViewById<RadioButton>(R.id.jpgFormatRadio).elevation = 16F
                        findViewById<RadioButton>(R.id.pngFormatRadio).elevation = 0F
                        findViewById<RadioButton>(R.id.webpFormatRadio).elevation = 16F
                        formatConversion("png")
                    }
                    R.id.webpFormatRadio -> {
                        findViewById<RadioButton>(R.id.jpgFormatRadio).elevation = 16F
                        findViewById<RadioButton>(R.id.pngFormatRadio).elevation = 16F
                        findViewById<RadioButton>(R.id.webpFormatRadio).elevation = 0F
                        formatConversion("webp")
                    }
                }
            }

        findViewById<TextView>(R.id.formatCompleteBtn).setOnClickListener {
            if (imagePath != null) {
                // Reading currentType here relies on a radio selection having happened since the
                // activity was created. Saving is refused when the chosen type matches the
                // original, so a save only ever produces a new format.
                if (currentType != originalType) {
                    findViewById<ConstraintLayout>(R.id.formatLoadingView).visibility = View.VISIBLE
                    // The overlay is shown on the main thread before the coroutine starts. It is
                    // hidden only inside withContext(Dispatchers.Main), because views must not be
                    // touched from the IO thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        val result = CompressUtil.saveImageWithType(currentType)
                        withContext(Dispatchers.Main) {
                            findViewById<ConstraintLayout>(R.id.formatLoadingView).visibility =
                                View.GONE
                            if (result) {
                                Toast.makeText(
                                    this@FormatConversionActivity,
                                    "已保存到相册",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    this@FormatConversionActivity,
                                    "保存失败",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, "请选择格式", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * currentType is stored first, so the complete button sees the last choice even when no
     * conversion runs. Conversion starts only for a loaded image and a type other than the
     * original, for example original "png" and type "webp". Choosing the original type leaves the
     * shown image unchanged.
     */
    private fun formatConversion(type: String) {
        currentType = type
        if (imagePath != null) {
            if (type != originalType) {
                findViewById<ConstraintLayout>(R.id.formatLoadingView).visibility = View.VISIBLE
                CoroutineScope(Dispatchers.IO).launch {
                    // Conversion always starts from originalBitmap, not from the previous result,
                    // so switching from webp to jpg does not stack two lossy conversions.
                    conversionResult = CompressUtil.formatConversion(originalBitmap, type)
                    withContext(Dispatchers.Main) {
                        findViewById<ImageView>(R.id.selectImageBtn).setImageBitmap(conversionResult.bitmap)
                        findViewById<ConstraintLayout>(R.id.formatLoadingView).visibility =
                            View.GONE
                    }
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
        when (requestCode) {
            1 -> {
                //如果权限申请不通过，则提示用户未赋予权限
                if (grantResults.none { it == PackageManager.PERMISSION_GRANTED }) {
                    Toast.makeText(this, "未授予权限，无法打开文件夹", Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.type = "image/*"
                    startActivityForResult(intent, 1)
                }
            }
        }
    }

    /**
     * The request code is not checked, so any RESULT_OK result carrying data is treated as a
     * picked image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //判断文件夹选择的结果
        if (resultCode == Activity.RESULT_OK && data != null) {
            val imageUri = data.data
            if (imageUri != null) {
                val docId = DocumentsContract.getDocumentId(imageUri)
                println("docId:${docId}")
                // The document id is split on ":" and the part after it is used as the MediaStore
                // row id, e.g. "image:1234" gives "1234" and the selection "_id=1234". An id with
                // no colon is ignored.
                val id = docId.split(":").getOrNull(1) ?: return
                println("id:${id}")
                // The selection is built by string concatenation from the id part, giving for
                // example "_id=1234". The lookup runs against external image storage.
                val selection = MediaStore.Images.Media._ID + "=" + id
                imagePath = CompressUtil.getImagePath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    selection
                )
                val bitmap = CompressUtil.getBitmapFromPath(imagePath, 1)
                // The !! asserts that getImagePath returned a path. A null path throws here,
                // before any state below is updated.
                originalBitmap = CompressUtil.rotateIfRequired(bitmap, imagePath!!)
                originalType = CompressUtil.getImageRealType()
                //取消所有按钮的选中状态，并选中原格式对应的按钮
                findViewById<RadioButton>(R.id.jpgFormatRadio).isChecked = false
                findViewById<RadioButton>(R.id.pngFormatRadio).isChecked = false
                findViewById<RadioButton>(R.id.webpFormatRadio).isChecked = false
                // Types other than png, webp, jpg and jpeg match no branch. They leave the buttons
                // unchecked and visible, and originalType keeps the reported value.
                when (originalType) {
                    "png" -> {
                        findViewById<RadioGroup>(R.id.formatRadioGroup).check(R.id.pngFormatRadio)
                        findViewById<RadioButton>(R.id.jpgFormatRadio).visibility =
                            View.VISIBLE
                        findViewById<RadioButton>(R.id.pngFormatRadio).visibility =
                            View.GONE
                        findViewById<RadioButton>(R.id.webpFormatRadio).visibility =
                            View.VISIBLE
                    }
                    "webp" -> {
                        findViewById<RadioGroup>(R.id.formatRadioGroup).check(R.id.webpFormatRadio)
                        findViewById<RadioButton>(R.id.jpgFormatRadio).visibility =
                            View.VISIBLE
                        findViewById<RadioButton>(R.id.pngFormatRadio).visibility =
                            View.VISIBLE
                        findViewById<RadioButton>(R.id.webpFormatRadio).visibility =
                            View.GONE
                    }
                    "jpg", "jpeg" -> {
                        findViewById<RadioGroup>(R.id.formatRadioGroup).check(R.id.jpgFormatRadio)
                        findViewById<RadioButton>(R.id.jpgFormatRadio).visibility =
                            View.GONE
                        findViewById<RadioButton>(R.id.pngFormatRadio).visibility =
                            View.VISIBLE
                        findViewById<RadioButton>(R.id.webpFormatRadio).visibility =
                            View.VISIBLE
                        // Rewritten after check() so that a "jpeg" source compares equal to the
                        // "jpg" radio value in formatConversion and the complete button.
                        originalType = "jpg"
                    }
                }
                findViewById<ImageView>(R.id.selectImageBtn).setImageBitmap(originalBitmap)
                // Shows the normalised type, so a "jpeg" source is displayed as "jpg".
                findViewById<TextView>(R.id.originalPicText).text = "原格式：" + originalType
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Only the path is cleared. Coroutines started with CoroutineScope(Dispatchers.IO) are not
        // tied to this activity and may still finish and touch its views.
        imagePath = null
    }
}
