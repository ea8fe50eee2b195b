/*
 * Room access to the profile table of DeviceTimer rows for one remote (rcu): listing, inserting
 * with replacement on key conflict, lookup and deletion.
 */
package com.alrerex.conexumOne.datastore

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alrerex.conexumOne.model.DeviceTimer

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profile WHERE rcu = :rcu")
    fun getProfiles(rcu: String): MutableList<DeviceTimer>

    // The same list as getProfiles.
    fun getTimers(rcu: String): MutableList<DeviceTimer>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertProfile(profile: DeviceTimer)

    /**
     * A single timer is identified by profileId and profileNum together within the remote.
     */
    @Query("SELECT * FROM profile WHERE profileId = :profileId AND rcu = :rcu AND profileNum = :profileNum")
    fun getProfile(rcu: String, profileId: String, profileNum: Int): DeviceTimer

    @Delete
    fun deleteProfile(it: DeviceTimer)
}
