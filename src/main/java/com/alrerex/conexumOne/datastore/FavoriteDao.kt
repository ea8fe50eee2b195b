/*
 * Room access to the favorite table, where SceneKey rows are grouped by remote (rcu) and
 * channelNumber; favorites are read per channel and cleared per channel or per remote.
 */
package com.alrerex.conexumOne.datastore

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alrerex.conexumOne.model.SceneKey

@Dao
interface FavoriteDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFavorite(favoriteEntry: SceneKey)

    /**
     * Parameters bind by name, so their order need not match the WHERE clause.
     */
    @Query("SELECT * FROM favorite WHERE channelNumber = :channelNumber AND rcu = :rcu")
    fun getFavorites(rcu: String, channelNumber: String): MutableList<SceneKey>

    // The same list as getFavorites.
    fun getBySceneId(rcu: String, channelNumber: String): MutableList<SceneKey>
    fun getSceneKeys(rcu: String, channelNumber: String): MutableList<SceneKey>

    /**
     * Deletes every favorite for this remote and channel.
     */
    @Query("DELETE FROM favorite WHERE rcu = :rcu AND channelNumber = :channelNumber")
    fun deleteFavorites(rcu: String, channelNumber: String)

    /**
     * Overload without a channel that clears every favorite of the remote, whatever its
     * channelNumber.
     */
    @Query("DELETE FROM favorite where rcu = :rcu")
    fun deleteFavorites(rcu: String)
}
