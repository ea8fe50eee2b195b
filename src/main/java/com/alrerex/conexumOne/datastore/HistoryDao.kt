/*
 * Room access to the history table of Scene rows, keyed by remote (rcu); entries are added,
 * listed, fetched by channel and deleted singly or for a whole remote.
 */
package com.alrerex.conexumOne.datastore

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alrerex.conexumOne.model.Scene

@Dao
interface HistoryDao {
    /**
     * A Scene whose primary key already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHistory(historyEntry: Scene)



    @Query("SELECT * FROM history where rcu = :rcu")
    fun getHistory(rcu: String): MutableList<Scene>

    // The same list as getHistory.
    fun getByMacAddress(rcu: String): MutableList<Scene>
    fun getScenes(rcu: String): MutableList<Scene>

    @Delete
    fun deleteHistoryEntry(it: Scene)

    /**
     * Expects one row per remote and channel; with several matches Room returns the first.
     */
    @Query("SELECT * FROM history  WHERE channelNumber = :channelNumber AND rcu = :rcu" )
    fun getHistoryEntry(rcu: String, channelNumber: String): Scene


    @Query("DELETE FROM history where rcu = :rcu")
    fun deleteHistory(rcu: String)
}
