/*
 * Keeps SceneKey rows in the SceneControlKey table. Each row ties a macAddress and sceneId to a
 * key with its virtualDeviceId, integer type, keyId and text order position. Inserts replace
 * clashing rows. Two shared DELETE statements remove keys either for one scene of a device or for
 * the whole device. Reads return one scene's keys sorted by the numeric value of the order column.
 * Each write runs in its own transaction, and every pooled query or shared statement is released
 * in finally. getBySceneId and getSceneKeys only call getFavorites, so they return the same list.
 */
package com.alrerex.conexumOne.datastore;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.alrerex.conexumOne.model.SceneKey;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SceneControlKeyDaoImpl implements FavoriteDao {
    private final RoomDatabase db;
    private final SharedSQLiteStatement deleteByMacAndSceneStatement;
    /**
     * Removes every key row of one device across all its scenes; used by the one-argument
     * deleteFavorites.
     */
    private final SharedSQLiteStatement deleteByMacStatement;
    /**
     * Uses INSERT OR REPLACE, so a SceneKey that clashes with a stored row on a unique or primary
     * key replaces that row instead of failing.
     */
    private final EntityInsertionAdapter<SceneKey> insertAdapter;

    public SceneControlKeyDaoImpl(RoomDatabase database) {
        this.db = database;
        this.insertAdapter = new EntityInsertionAdapter<SceneKey>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, SceneKey sceneKey) {
                // Parameters 1 to 6 follow the column list in createQuery, with type at index 3.
                // String nulls become SQL NULL because bindString does not accept null.
                if (sceneKey.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, sceneKey.getMacAddress());
                }
                if (sceneKey.getVirtualDeviceId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, sceneKey.getVirtualDeviceId());
                }
                // type is bound with bindLong and has no null branch, unlike the string columns
                // around it.
                statement.bindLong(3, sceneKey.getDeviceType());
                if (sceneKey.getKeyId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, sceneKey.getKeyId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, sceneKey.getOrder());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, sceneKey.getSceneId());
                }
            }

            @Override
            public String createQuery() {
                // `order` is backquoted because ORDER is an SQL keyword. The column holds text,
                // which is why getFavorites sorts on `order` + 0.
                return "INSERT OR REPLACE INTO `SceneControlKey` (`macAddress`,`virtualDeviceId`,`type`,`keyId`,`order`,`sceneId`) VALUES (?,?,?,?,?,?)";
            }
        };
        // Generated adapters that this DAO never uses.
        new EntityInsertionAdapter<SceneKey>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, SceneKey sceneKey) {
                if (sceneKey.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, sceneKey.getMacAddress());
                }
                if (sceneKey.getVirtualDeviceId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, sceneKey.getVirtualDeviceId());
                }
                statement.bindLong(3, sceneKey.getDeviceType());
                if (sceneKey.getKeyId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, sceneKey.getKeyId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, sceneKey.getOrder());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, sceneKey.getSceneId());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `SceneControlKey` (`macAddress`,`virtualDeviceId`,`type`,`keyId`,`order`,`sceneId`) VALUES (?,?,?,?,?,?)";
            }
        };
        new EntityDeletionOrUpdateAdapter<SceneKey>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, SceneKey sceneKey) {
                if (sceneKey.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, sceneKey.getMacAddress());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, sceneKey.getSceneId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, sceneKey.getOrder());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `SceneControlKey` WHERE `macAddress` = ? AND `sceneId` = ? AND `order` = ?";
            }
        };
        new EntityDeletionOrUpdateAdapter<SceneKey>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, SceneKey sceneKey) {
                if (sceneKey.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, sceneKey.getMacAddress());
                }
                if (sceneKey.getVirtualDeviceId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, sceneKey.getVirtualDeviceId());
                }
                statement.bindLong(3, sceneKey.getDeviceType());
                if (sceneKey.getKeyId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, sceneKey.getKeyId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, sceneKey.getOrder());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, sceneKey.getSceneId());
                }
                if (sceneKey.getMacAddress() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, sceneKey.getMacAddress());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, sceneKey.getSceneId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, sceneKey.getOrder());
                }
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `SceneControlKey` SET `macAddress` = ?,`virtualDeviceId` = ?,`type` = ?,`keyId` = ?,`order` = ?,`sceneId` = ? WHERE `macAddress` = ? AND `sceneId` = ? AND `order` = ?";
            }
        };
        // Used by deleteFavorites. It removes every key of one scene on one device.
        this.deleteByMacAndSceneStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM SceneControlKey WHERE macAddress = (?) AND sceneId = (?)";
            }
        };
        this.deleteByMacStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM SceneControlKey WHERE macAddress = (?)";
            }
        };
    }

    /**
     * Reports that no type converters are needed; the columns are strings plus one integer, all
     * supported directly.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public void insertFavorite(SceneKey sceneKey) {
        // Room throws IllegalStateException here if this blocking call comes from a context tied
        // to a suspending Room transaction.
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // A failed insert skips setTransactionSuccessful, so endTransaction rolls it back and
            // the table is unchanged.
            this.insertAdapter.insert(sceneKey);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    // Deletes all keys of the given scene on the given device.
    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public void deleteFavorites(String rcu, String channelNumber) {
        this.db.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction starts, and the release in
        // finally frees it for the next call.
        SupportSQLiteStatement statement = this.deleteByMacAndSceneStatement.acquire();
        // rcu fills the macAddress placeholder and channelNumber fills the sceneId placeholder. A
        // null in either binds NULL, which matches no row, so nothing is deleted.
        if (rcu == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, rcu);
        }
        if (channelNumber == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, channelNumber);
        }
        this.db.beginTransaction();
        try {
            // Returns the number of deleted rows, which is ignored, so a scene with no keys passes
            // silently.
            statement.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.deleteByMacAndSceneStatement.release(statement);
        }
    }

    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public List<SceneKey> getFavorites(String rcu, String channelNumber) {
        // Adding 0 turns the text order into a number before sorting. Values "1", "10" and "2"
        // come back as 1, 2, 10 rather than in text order 1, 10, 2. Text with no leading digits
        // counts as 0, and a NULL order stays NULL and sorts first.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SceneControlKey WHERE macAddress = (?) AND sceneId = (?) order by `order` + 0", 2);
        if (rcu == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, rcu);
        }
        if (channelNumber == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, channelNumber);
        }
        this.db.assertNotSuspendingTransaction();
        // false asks DBUtil not to copy the cursor into memory, and null passes no cancellation
        // signal. The live cursor is therefore closed in finally.
        Cursor cursor = androidx.room.util.DBUtil.query(this.db, query, false, null);
        try {
            // Columns are looked up by name, so the column order of SELECT * does not matter. A
            // missing column throws IllegalArgumentException before any row is read.
            int macAddressIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "macAddress");
            int virtualDeviceIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "virtualDeviceId");
            int typeIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int keyIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "keyId");
            int orderIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "order");
            int sceneIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "sceneId");
            // Presized from getCount(); with no matching keys, the result is an empty list rather
            // than null.
            ArrayList<SceneKey> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String macAddress = cursor.isNull(macAddressIndex) ? null : cursor.getString(macAddressIndex);
                String virtualDeviceId = cursor.isNull(virtualDeviceIdIndex) ? null : cursor.getString(virtualDeviceIdIndex);
                // type is read with getInt and has no NULL check, unlike the string columns.
                int type = cursor.getInt(typeIndex);
                String keyId = cursor.isNull(keyIdIndex) ? null : cursor.getString(keyIdIndex);
                String order = cursor.isNull(orderIndex) ? null : cursor.getString(orderIndex);
                // The arguments follow the table's column order: macAddress, virtualDeviceId,
                // type, keyId, order, sceneId.
                list.add(new SceneKey(macAddress, virtualDeviceId, type, keyId, order, cursor.isNull(sceneIdIndex) ? null : cursor.getString(sceneIdIndex)));
            }
            return list;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public List<SceneKey> getBySceneId(String rcu, String channelNumber) {
        // Returns exactly what getFavorites returns, including its numeric sort on order.
        return getFavorites(rcu, channelNumber);
    }

    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public List<SceneKey> getSceneKeys(String rcu, String channelNumber) {
        // Another call into getFavorites, with the same arguments and the same sorted result.
        return getFavorites(rcu, channelNumber);
    }

    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public void deleteFavorites(String rcu) {
        this.db.assertNotSuspendingTransaction();
        // This overload uses the statement bound only to macAddress, so unlike the two-argument
        // deleteFavorites it clears the keys of every scene on the device.
        SupportSQLiteStatement statement = this.deleteByMacStatement.acquire();
        if (rcu == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, rcu);
        }
        this.db.beginTransaction();
        try {
            // A null rcu binds NULL, which matches no row, so nothing is deleted and no error is
            // raised.
            statement.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            // Sits in finally so the statement taken by acquire() is always passed back, even when executeUpdateDelete()
            // throws.
            this.deleteByMacStatement.release(statement);
        }
    }
}
