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

/**
 * Room creates tables for these six entities. The schema is at version 1 and not exported, so any
 * entity change needs a version bump and a migration, or opening fails.
 */
@Database(
    entities = [Scene::class, DeviceTimer::class, SceneKey::class, RemoteProfile::class, Device::class, DeviceRecord::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun getHistoryDao(): HistoryDao
    abstract fun getProfileDao(): ProfileDao
    abstract fun getFavoriteDao(): FavoriteDao
    abstract fun getSettingDao(): SettingDao
    abstract fun getDeviceDao(): DeviceDao
    abstract fun getCodeDao(): CodeDao

    // Callers also reach the DAOs as properties, and some as xDao().
    val historyDao: HistoryDao @JvmName("historyDaoProperty") get() = getHistoryDao()
    val profileDao: ProfileDao @JvmName("profileDaoProperty") get() = getProfileDao()
    val favoriteDao: FavoriteDao @JvmName("favoriteDaoProperty") get() = getFavoriteDao()
    val settingDao: SettingDao @JvmName("settingDaoProperty") get() = getSettingDao()
    val deviceDao: DeviceDao @JvmName("deviceDaoProperty") get() = getDeviceDao()
    val codeDao: CodeDao @JvmName("codeDaoProperty") get() = getCodeDao()
    fun profileDao() = getProfileDao()
    fun settingDao() = getSettingDao()
    fun deviceDao() = getDeviceDao()


companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Hands out one shared instance per process. It is built from the application context so
         * the singleton never holds a caller's Activity.
         */
        fun getDatabase(context: Context): AppDatabase? {
            if (INSTANCE == null) {
                synchronized(AppDatabase::class) {
                 // Renaming this file would open a new, empty database next to the old one.
                 val builder = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "jascodb-2.db"
                    )
                    builder.allowMainThreadQueries()
                    if (INSTANCE == null) INSTANCE =  builder.build()
                }
            }

            return INSTANCE
        }

        fun getInstance(context: Context): AppDatabase? = getDatabase(context)
    }
}
