package com.android.picturecompressor.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class CompressRecord(var imageName: String, var date: String) {
    /**
     * Left at 0, Room assigns a new id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
