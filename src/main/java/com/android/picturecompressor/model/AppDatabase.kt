/*
 * Defines the Room database holding compression records and hands out one shared instance, built
 * lazily on first request and reused afterwards.
 */
package com.android.picturecompressor.model

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.android.picturecompressor.dao.CompressRecordDao

@Database(entities = [CompressRecord::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun compressRecordDao(): CompressRecordDao

    companion object {
        private var instance: AppDatabase? = null

        @Synchronized
        fun getDatabase(context: Context): AppDatabase {
            instance?.let { return it }
            // The application context is used so the stored instance does not hold an activity.
            return Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "CompressRecord.db")
                .build().apply { instance = this }
        }
    }
}
