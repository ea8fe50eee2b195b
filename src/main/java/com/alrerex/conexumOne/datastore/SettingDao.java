/*
 * Room data access for RemoteProfile rows of the setting table: lookups by rcu or of every row,
 * and writes that replace any row with the same primary key.
 */
package com.alrerex.conexumOne.datastore;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import com.alrerex.conexumOne.model.RemoteProfile;

import java.util.List;

// Java, so that callers reach getAllSettings() both as a call and as the property allSettings.
@Dao
public interface SettingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSettings(RemoteProfile... setting);

    /**
     * Room returns null when no row has this rcu.
     */
    @Query("SELECT * FROM setting where rcu = :rcu")
    RemoteProfile getSetting(String rcu);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertSetting(RemoteProfile it);

    @Delete
    void deleteSetting(RemoteProfile it);

    @Query("SELECT * FROM setting")
    List<RemoteProfile> getAllSettings();

    default List<RemoteProfile> getAll() { return getAllSettings(); }

    /**
     * Goes through the REPLACE insert, so a profile not stored yet is added instead of being
     * skipped.
     */
    default void update(RemoteProfile setting) { insertSetting(setting); }
}
