package com.android.picturecompressor.model

import android.graphics.Bitmap

/**
 * 用于RecyclerView中每个item的记录类
 */
data class CompressRecordForList(var bitmap:Bitmap,var date:String,val imageName: String)
