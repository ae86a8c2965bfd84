/*
 * Room database with the single AnalysisEntity table, opened through one lazily built instance per
 * process on BearingApp.context.
 */
package com.galrovik.analysis.data.local

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.galrovik.analysis.BearingApp

@Database(entities = [AnalysisEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun analysisDao(): AnalysisDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /** 返回数据库单例, 首次调用时以给定文件名创建. */
        fun getInstance(databaseName: String = "bearing_analysis.db"): AppDatabase {
            // The Volatile read plus a second check inside synchronized builds only one instance,
            // even when the first calls happen at the same time. databaseName only matters on the
            // first call; later calls get the existing database whatever name they pass.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    BearingApp.context,
                    AppDatabase::class.java,
                    databaseName,
                )
                    // schema 不兼容时直接重建数据库。
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
