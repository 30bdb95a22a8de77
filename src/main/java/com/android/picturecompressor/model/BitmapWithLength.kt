package com.android.picturecompressor.model

import android.graphics.Bitmap

/**
 * 此类包含压缩得到的缩略图以及对应的图片大小
 */
data class BitmapWithLength(val bitmap: Bitmap,val length : Long)
