/*
 * Keeps Scene rows in the SceneControl table, and the delete statements identify a row by its
 * macAddress and sceneId pair. Writes run in a transaction opened for each call, and reads copy
 * each row into a new Scene. A single-row lookup, a list query and a bulk delete by macAddress
 * each release their pooled query or shared statement in finally. getByMacAddress and getScenes
 * only call getHistory, so all three return the same list for the same argument.
 */
package com.alrerex.conexumOne.datastore;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.alrerex.conexumOne.model.Scene;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SceneControlDaoImpl implements HistoryDao {
    private final RoomDatabase db;
    /**
     * Deletes the row matched on both macAddress and sceneId; sceneName and lastUpdate of the
     * Scene passed in do not affect which row goes.
     */
    private final EntityDeletionOrUpdateAdapter<Scene> deleteAdapter;
    /**
     * Compiled once and reused. Each acquire must be paired with a release, as deleteHistory does,
     * before the statement can be handed out again.
     */
    private final SharedSQLiteStatement deleteByMacStatement;
    /**
     * Uses INSERT OR REPLACE, so a Scene that clashes with a stored row on a unique or primary key
     * overwrites that row instead of failing.
     */
    private final EntityInsertionAdapter<Scene> insertAdapter;

    public SceneControlDaoImpl(RoomDatabase database) {
        this.db = database;
        this.insertAdapter = new EntityInsertionAdapter<Scene>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Scene scene) {
                // Parameters 1 to 4 follow the column list in createQuery. Nulls are bound as SQL
                // NULL because bindString does not accept null.
                if (scene.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, scene.getMacAddress());
                }
                if (scene.getSceneId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, scene.getSceneId());
                }
                if (scene.getSceneName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, scene.getSceneName());
                }
                if (scene.getLastUpdate() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, scene.getLastUpdate());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `SceneControl` (`macAddress`,`sceneId`,`sceneName`,`lastUpdate`) VALUES (?,?,?,?)";
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<Scene>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Scene scene) {
                // The two parameters fill the WHERE placeholders in order. A null in either one
                // makes its comparison fail, so nothing is deleted.
                if (scene.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, scene.getMacAddress());
                }
                if (scene.getSceneId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, scene.getSceneId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `SceneControl` WHERE `macAddress` = ? AND `sceneId` = ?";
            }
        };
        // Generated adapter that this DAO never uses.
        new EntityDeletionOrUpdateAdapter<Scene>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Scene scene) {
                if (scene.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, scene.getMacAddress());
                }
                if (scene.getSceneId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, scene.getSceneId());
                }
                if (scene.getSceneName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, scene.getSceneName());
                }
                if (scene.getLastUpdate() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, scene.getLastUpdate());
                }
                if (scene.getMacAddress() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, scene.getMacAddress());
                }
                if (scene.getSceneId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, scene.getSceneId());
                }
            }

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `SceneControl` SET `macAddress` = ?,`sceneId` = ?,`sceneName` = ?,`lastUpdate` = ? WHERE `macAddress` = ? AND `sceneId` = ?";
            }
        };
        this.deleteByMacStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // One statement removes all scene rows that share a macAddress.
                return "DELETE FROM SceneControl WHERE macAddress = (?)";
            }
        };
    }

    /**
     * Reports that no type converters are needed, since all four columns are plain strings.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public Scene getHistoryEntry(String rcu, String channelNumber) {
        // The second argument, channelNumber, is bound to the sceneId placeholder, so it has to
        // carry the stored sceneId value for a match.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SceneControl WHERE macAddress = (?) AND sceneId = (?)", 2);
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
        // Room throws IllegalStateException here if this blocking call comes from a context tied
        // to a suspending Room transaction.
        this.db.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(this.db, query, false, null);
        try {
            int macAddressIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "macAddress");
            int sceneIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "sceneId");
            int sceneNameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "sceneName");
            int lastUpdateIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "lastUpdate");
            Scene scene = null;
            // Declared outside the if and set only when the column is not NULL, so a NULL
            // lastUpdate reaches the Scene as null.
            String lastUpdate = null;
            // Only the first matching row is read. With no match, scene stays null and null is
            // returned.
            if (cursor.moveToFirst()) {
                String macAddress = cursor.isNull(macAddressIndex) ? null : cursor.getString(macAddressIndex);
                String sceneId = cursor.isNull(sceneIdIndex) ? null : cursor.getString(sceneIdIndex);
                String sceneName = cursor.isNull(sceneNameIndex) ? null : cursor.getString(sceneNameIndex);
                if (!cursor.isNull(lastUpdateIndex)) {
                    lastUpdate = cursor.getString(lastUpdateIndex);
                }
                scene = new Scene(macAddress, sceneId, sceneName, lastUpdate);
            }
            return scene;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public void deleteHistory(String rcu) {
        this.db.assertNotSuspendingTransaction();
        // The statement is acquired and bound before the transaction begins. The bound value stays
        // on it until executeUpdateDelete runs.
        SupportSQLiteStatement statement = this.deleteByMacStatement.acquire();
        if (rcu == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, rcu);
        }
        this.db.beginTransaction();
        try {
            // Returns the number of rows deleted, which is dropped here. A device with no scenes,
            // or a null rcu that matches nothing, deletes no rows without error.
            statement.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            // Sits in finally so the statement taken by acquire() is always passed back, even when executeUpdateDelete()
            // throws.
            this.deleteByMacStatement.release(statement);
        }
    }

    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public List<Scene> getHistory(String rcu) {
        // Lists every scene stored for one macAddress. There is no ORDER BY, so the order is
        // whatever SQLite yields.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM SceneControl WHERE macAddress = (?)", 1);
        if (rcu == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, rcu);
        }
        this.db.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(this.db, query, false, null);
        try {
            int macAddressIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "macAddress");
            int sceneIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "sceneId");
            int sceneNameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "sceneName");
            int lastUpdateIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "lastUpdate");
            // Presized from getCount(); when no row matches, the result is an empty list rather
            // than null.
            ArrayList<Scene> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String macAddress = cursor.isNull(macAddressIndex) ? null : cursor.getString(macAddressIndex);
                String sceneId = cursor.isNull(sceneIdIndex) ? null : cursor.getString(sceneIdIndex);
                String sceneName = cursor.isNull(sceneNameIndex) ? null : cursor.getString(sceneNameIndex);
                list.add(new Scene(macAddress, sceneId, sceneName, cursor.isNull(lastUpdateIndex) ? null : cursor.getString(lastUpdateIndex)));
            }
            return list;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public List<Scene> getByMacAddress(String rcu) {
        // Runs the same query as getHistory and returns its list directly.
        return getHistory(rcu);
    }

    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public List<Scene> getScenes(String rcu) {
        // Also runs getHistory, so it returns the same rows as getByMacAddress.
        return getHistory(rcu);
    }

    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public void insertHistory(Scene scene) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // One Scene per transaction. An exception skips setTransactionSuccessful, and
            // endTransaction then rolls the insert back.
            this.insertAdapter.insert(scene);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public void deleteHistoryEntry(Scene scene) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // handle returns the number of rows removed, which is ignored, so a Scene with no
            // stored row passes silently.
            this.deleteAdapter.handle(scene);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }
}
