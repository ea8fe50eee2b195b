package com.alrerex.conexumOne.datastore

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alrerex.conexumOne.model.RemoteProfile

@Dao
interface SettingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSettings(vararg setting: RemoteProfile)

    /**
     * Expects one setting row per remote. With several, the first is returned.
     */
    @Query("SELECT * FROM setting where rcu = :rcu")
    fun getSetting(rcu: String): RemoteProfile

    /**
     * Saving again for the same key replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSetting(it: RemoteProfile)

    @Delete
    fun deleteSetting(it: RemoteProfile)

    @Query("SELECT * FROM setting")
    fun getAllSettings(): MutableList<RemoteProfile>
}
