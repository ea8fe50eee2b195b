/*
 * Room queries over the deviceCode table, where each DeviceRecord is scoped by a remote's
 * rcuMacData plus a device identifier and grouped by codeNum.
 */
package com.alrerex.conexumOne.datastore

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alrerex.conexumOne.model.DeviceRecord

@Dao
interface CodeDao {
    /**
     * REPLACE overwrites a stored record whose primary key matches an inserted one instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCodes(vararg code: DeviceRecord)

    /**
     * Removes every code of one device on one remote, across all codeNum values.
     */
    @Query("DELETE FROM deviceCode WHERE rcuMacData = :rcuMacData AND deviceMacAddress = :deviceMacAddress")
    fun deleteCodes(rcuMacData: String, deviceMacAddress: String)

    /**
     * Rows come back in `index` order; the column is backquoted because index is an SQL keyword.
     */
    @Query("SELECT * FROM deviceCode WHERE rcuMacData = :rcuMacData AND deviceMacAddress = :deviceMacAddress AND codeNum = :codeNum ORDER BY `index`")
    fun getCodesForDevice(rcuMacData: String, deviceMacAddress: String, codeNum: String): MutableList<DeviceRecord>

    @Query("SELECT * FROM deviceCode WHERE rcuMacData = :rcuMacData AND deviceMacAddress = :deviceMacAddress")
    fun getCodes(rcuMacData: String, deviceMacAddress: String): MutableList<DeviceRecord>

    /**
     * When several rows match, Room returns the first.
     */
    @Query("SELECT * FROM deviceCode WHERE rcuMacData = :rcuMacData AND deviceMacAddress = :deviceMacAddress AND codeNum = :codeNum")
    fun getCode(rcuMacData: String, deviceMacAddress: String, codeNum: String): DeviceRecord

}
