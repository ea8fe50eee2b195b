/*
 * Room database over six entity tables that exposes one DAO per table group and hands out a single
 * process-wide instance through getDatabase. Callers fetch DAOs from that instance and query
 * directly; main-thread queries are allowed, so screens may read synchronously.
 */
package com.alrerex.conexumOne.datastore

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.alrerex.conexumOne.model.Device
import com.alrerex.conexumOne.model.DeviceRecord
import com.alrerex.conexumOne.model.DeviceTimer
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.model.Scene
import com.alrerex.conexumOne.model.SceneKey

@Database(
    entities = [Scene::class, DeviceTimer::class, SceneKey::class, RemoteProfile::class, Device::class, DeviceRecord::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract val historyDao: HistoryDao
    abstract val profileDao: ProfileDao
    abstract val favoriteDao: FavoriteDao
    abstract val settingDao: SettingDao
    abstract val deviceDao: DeviceDao
    abstract val codeDao: CodeDao


companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase? {
            if (INSTANCE == null) {
                synchronized(AppDatabase::class) {
                 val builder = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "jascodb-2.db"
                    )
                    builder.allowMainThreadQueries()
                    // Checked again inside the lock: if another thread built the database while
                    // this one waited, that instance is kept and this builder is dropped.
                    if (INSTANCE == null) INSTANCE =  builder.build()
                }
            }

            return INSTANCE
        }
    }
}
