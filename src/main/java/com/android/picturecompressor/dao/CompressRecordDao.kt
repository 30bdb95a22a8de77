/*
 * Room access to the compression record table: insert, read all rows, delete by name or by entity.
 */
package com.android.picturecompressor.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.android.picturecompressor.model.CompressRecord

@Dao
interface CompressRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRecord(record: CompressRecord): Long

    /**
     * Returns the count of rows removed; 0 when no record has that name.
     */
    @Query("DELETE FROM CompressRecord WHERE imageName = :name")
    fun deleteRecordByName(name: String): Int

    @Query("SELECT * FROM CompressRecord")
    fun queryAllRecord(): List<CompressRecord>

    @Delete
    fun deleteRecord(record: CompressRecord)
}
