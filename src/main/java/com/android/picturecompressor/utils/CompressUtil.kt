/*
 * Decodes gallery images, turns them upright from their EXIF orientation, re-encodes them at a
 * chosen quality, size or format, and saves the result to the gallery, a record file and the
 * database. Two fields link the calls. getBitmapFromPath sets imageRealType, which the scaling and
 * size-measuring methods reuse, so a decode has to come first. Every encode overwrites lastResult,
 * and saveImageWithType writes those bytes, so saving stores whichever encode ran last, including
 * one made by getScaleImageLength only to measure a size. Both fields live in a singleton and are
 * not synchronized.
 */
package com.android.picturecompressor.utils

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore

import com.android.picturecompressor.CompressionApplication
import com.android.picturecompressor.model.AppDatabase
import com.android.picturecompressor.model.BitmapWithLength
import com.android.picturecompressor.model.CompressRecord

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 图片的读取、压缩、缩放、格式转换与保存
 */
object CompressUtil {
    /**
     * 最近一次解码的图片的真实类型，即 mime 类型去掉 "image/"：jpeg、png、webp
     */
    private var imageRealType = ""

    /**
     * 最近一次得到的结果的编码字节，界面显示的大小就是它们的长度，保存的也正是它们
     */
    private var lastResult: ByteArray? = null

    /**
     * 查询 uri 中 selection 选中的那一行的文件路径，没有这一行时返回 null
     */
    fun getImagePath(uri: Uri, selection: String): String? {
        // A null cursor from the resolver ends the lookup with null, the same result as an empty
        // query.
        val cursor = CompressionApplication.context.contentResolver
            .query(uri, arrayOf(MediaStore.Images.Media.DATA), selection, null, null) ?: return null
        // use closes the cursor on every path, including when getColumnIndexOrThrow throws.
        return cursor.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) else null
        }
    }

    /**
     * 以 sampleSize 为采样率解码图片（2 即宽高各一半），并记下图片的真实类型
     */
    fun getBitmapFromPath(path: String?, sampleSize: Int): Bitmap {
        val options = BitmapFactory.Options()
        options.inSampleSize = sampleSize
        val bitmap = BitmapFactory.decodeFile(path, options)
        // For example "image/jpeg" becomes "jpeg"; encode maps every type other than "png" and
        // "webp", "jpeg" included, to JPEG.
        imageRealType = options.outMimeType.removePrefix("image/")
        return bitmap
    }

    fun getImageRealType(): String = imageRealType

    /**
     * 按照图片 EXIF 中的方向旋转为正向，无需旋转时返回原图
     */
    fun rotateIfRequired(bitmap: Bitmap, path: String): Bitmap {
        // A missing tag reads as ORIENTATION_NORMAL, which like the flip values falls to else and
        // returns the same bitmap object.
        val degrees = when (ExifInterface(path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
        )) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // With filtering on; for 90 and 270 degrees width and height swap, so a 400*300 picture
        // comes out 300*400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * 以 quality 质量压缩为 jpg，返回压缩后解码得到的图片与压缩后的大小
     */
    fun compress(bitmap: Bitmap, quality: Int): BitmapWithLength = decode(encode(bitmap, "jpg", quality))

    /**
     * 转换为 type（jpg、png、webp）格式
     */
    fun formatConversion(bitmap: Bitmap, type: String): BitmapWithLength = decode(encode(bitmap, type))

    /**
     * Sizes are truncated, e.g. 400 * 0.5f gives 200 and 333.9f would give 333.
     */
    fun scaleBitmap(bitmap: Bitmap, scale: Float): BitmapWithLength =
        scaleBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt())

    /**
     * 缩放到 width*height，大小按图片的真实类型计算
     */
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): BitmapWithLength =
        decode(encode(Bitmap.createScaledBitmap(bitmap, width, height, true), imageRealType))

    /**
     * bitmap 以图片的真实类型编码后的大小
     */
    fun getScaleImageLength(bitmap: Bitmap): Long = encode(bitmap, imageRealType).size.toLong()

    /**
     * 将最近一次的结果以 type 的格式保存到相册，并存为压缩记录（record 目录中的文件与数据库中的一行）
     */
    fun saveImageWithType(type: String): Boolean {
        // With nothing encoded yet, returns false without touching the gallery, files or database.
        val bytes = lastResult ?: return false
        val context = CompressionApplication.context
        val imageName = "${UUID.randomUUID()}.$type"
        return try {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName)
            // "jpg" is mapped to image/jpeg; any other type is used as given, e.g. image/webp.
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + if (type == "jpg") "jpeg" else type)
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false
            // The record file uses the gallery's name and bytes, so the two hold the same content;
            // any exception on the way is printed and ends in false.
            File(context.getExternalFilesDir("record"), imageName).writeBytes(bytes)
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            AppDatabase.getDatabase(context).compressRecordDao().insertRecord(CompressRecord(imageName, date))
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Quality defaults to 100 for format conversion and scaling; PNG is lossless and ignores it.
     */
    private fun encode(bitmap: Bitmap, type: String, quality: Int = 100): ByteArray {
        val format = when (type) {
            "png" -> Bitmap.CompressFormat.PNG
            "webp" -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(format, quality, out)
        // Every encode replaces lastResult, so the bytes saved later are the ones from this call
        // until another encode runs.
        return out.toByteArray().also { lastResult = it }
    }

    /**
     * The length is the size of the encoded bytes, not the decoded bitmap's memory, and is what
     * the screens show as kb.
     */
    private fun decode(bytes: ByteArray) =
        BitmapWithLength(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), bytes.size.toLong())
}
