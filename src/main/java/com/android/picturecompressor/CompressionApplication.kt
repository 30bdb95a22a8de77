package com.android.picturecompressor

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context

class CompressionApplication : Application() {

    companion object {
        /**
         * The application context, set when the app starts; it outlives every Activity, so keeping
         * it here leaks none.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }
}
