/*
 * Room access to the device table, scoped by the remote's rcuMacData; within a remote a single
 * device is identified by virtualDeviceId.
 */
package com.alrerex.conexumOne.datastore

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.alrerex.conexumOne.model.Device

@Dao
interface DeviceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertDevices(vararg device: Device)

    /**
     * Removes every device stored for one remote.
     */
    @Query("DELETE FROM device WHERE rcuMacData = :rcuMacData")
    fun deleteByKey(rcuMacData: String)

    @Query("SELECT * FROM device WHERE rcuMacData = :rcuMacData AND virtualDeviceId = :virtualDeviceId")
    fun getDevice(rcuMacData: String, virtualDeviceId: String): Device

    // The same lookup as getDevice.
    fun findByDeviceAndCode(rcuMacData: String, virtualDeviceId: String): Device

    @Query("SELECT * FROM device where rcuMacData = :rcuMacData")
    fun getDevices(rcuMacData: String): MutableList<Device>

    @Delete
    fun deleteDevice(device: Device)

    /**
     * Rows are matched by primary key; a device with no stored row is left unchanged.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateDevices(vararg device: Device)
}
