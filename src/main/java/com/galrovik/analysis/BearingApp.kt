package com.galrovik.analysis

import android.app.Application
import android.content.Context

/** Application: 全局持有实例，供数据库与文件读写使用。 */
class BearingApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: BearingApp
            private set

        val context: Context get() = instance.applicationContext
    }
}
