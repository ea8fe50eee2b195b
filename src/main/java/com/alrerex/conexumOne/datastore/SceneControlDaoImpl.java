package com.alrerex.conexumOne.datastore;

import android.database.Cursor;

import androidx.room.b0;
import androidx.room.c0;
import androidx.room.o0;
import androidx.room.r0;
import androidx.room.u0;

import com.alrerex.conexumOne.model.Scene;

import d.o.a.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the SceneControl table through HistoryDao. deleteHistoryEntry picks a row by
 * macAddress and sceneId together, while deleteHistory matches on macAddress alone.
 */
public final class SceneControlDaoImpl implements HistoryDao {
    private final o0 db;
    private final b0<Scene> deleteAdapter;
    private final u0 deleteByMacStatement;
    private final c0<Scene> insertAdapter;

    public SceneControlDaoImpl(o0 database) {
        this.db = database;
        this.insertAdapter = new c0<Scene>(database) {
            @Override
            public void g(f_2 statement, Scene scene) {
                // Slot numbers follow the ? positions in the INSERT below: 1 macAddress, 2
                // sceneId, 3 sceneName, 4 lastUpdate.
                if (scene.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, scene.getMacAddress());
                }
                if (scene.getSceneId() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, scene.getSceneId());
                }
                if (scene.getSceneName() == null) {
                    statement.N(3);
                } else {
                    statement.w(3, scene.getSceneName());
                }
                if (scene.getLastUpdate() == null) {
                    statement.N(4);
                } else {
                    statement.w(4, scene.getLastUpdate());
                }
            }

            @Override
            public String d() {
                // OR REPLACE means a scene that clashes with a stored row on a uniqueness
                // constraint overwrites that row.
                return "INSERT OR REPLACE INTO `SceneControl` (`macAddress`,`sceneId`,`sceneName`,`lastUpdate`) VALUES (?,?,?,?)";
            }
        };
        this.deleteAdapter = new b0<Scene>(database) {
            @Override
            public void g(f_2 statement, Scene scene) {
                // Only the two WHERE values are filled. sceneName and lastUpdate do not affect
                // which row is deleted.
                if (scene.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, scene.getMacAddress());
                }
                if (scene.getSceneId() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, scene.getSceneId());
                }
            }

            @Override
            public String d() {
                return "DELETE FROM `SceneControl` WHERE `macAddress` = ? AND `sceneId` = ?";
            }
        };
        // Generated adapter that this DAO never uses.
        new b0<Scene>(database) {
            @Override
            public void g(f_2 statement, Scene scene) {
                if (scene.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, scene.getMacAddress());
                }
                if (scene.getSceneId() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, scene.getSceneId());
                }
                if (scene.getSceneName() == null) {
                    statement.N(3);
                } else {
                    statement.w(3, scene.getSceneName());
                }
                if (scene.getLastUpdate() == null) {
                    statement.N(4);
                } else {
                    statement.w(4, scene.getLastUpdate());
                }
                if (scene.getMacAddress() == null) {
                    statement.N(5);
                } else {
                    statement.w(5, scene.getMacAddress());
                }
                if (scene.getSceneId() == null) {
                    statement.N(6);
                } else {
                    statement.w(6, scene.getSceneId());
                }
            }

            @Override
            public String d() {
                return "UPDATE OR ABORT `SceneControl` SET `macAddress` = ?,`sceneId` = ?,`sceneName` = ?,`lastUpdate` = ? WHERE `macAddress` = ? AND `sceneId` = ?";
            }
        };
        // Used by deleteHistory. It removes every scene of one device, whatever the sceneId.
        this.deleteByMacStatement = new u0(database) {
            @Override
            public String d() {
                return "DELETE FROM SceneControl WHERE macAddress = (?)";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Returns the scene stored for this MAC address and scene id, or null when there is none.
     * Stored rows with NULL in either key column can never be found here, since = with NULL is
     * never true in SQL.
     */
    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public Scene getHistoryEntry(String str, String str2) {
        r0 query = r0.j0("SELECT * FROM SceneControl WHERE macAddress = (?) AND sceneId = (?)", 2);
        if (str == null) {
            query.N(1);
        } else {
            query.w(1, str);
        }
        if (str2 == null) {
            query.N(2);
        } else {
            query.w(2, str2);
        }
        this.db.b();
        Cursor cursor = androidx.room.x0.c_2.b(this.db, query, false, null);
        try {
            int macAddressIndex = androidx.room.x0.b.e(cursor, "macAddress");
            int sceneIdIndex = androidx.room.x0.b.e(cursor, "sceneId");
            int sceneNameIndex = androidx.room.x0.b.e(cursor, "sceneName");
            int lastUpdateIndex = androidx.room.x0.b.e(cursor, "lastUpdate");
            Scene scene = null;
            // Declared outside the if so that it stays null when the column holds NULL.
            String lastUpdate = null;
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
            query.m0();
        }
    }

    /**
     * Removes all SceneControl rows for one MAC address. Matching zero rows is not an error.
     */
    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public void deleteHistory(String str) {
        this.db.b();
        f_2 statement = this.deleteByMacStatement.a();
        if (str == null) {
            statement.N(1);
        } else {
            statement.w(1, str);
        }
        this.db.c();
        try {
            statement.E();
            this.db.y();
        } finally {
            this.db.g();
            // Sits in finally so the statement taken by a() is always passed back, even when E()
            // throws.
            this.deleteByMacStatement.f(statement);
        }
    }

    /**
     * Lists the scenes of one device in whatever order SQLite returns them, since the query has no
     * ORDER BY. A device with no scenes gives an empty list.
     */
    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public List<Scene> getHistory(String str) {
        r0 query = r0.j0("SELECT * FROM SceneControl WHERE macAddress = (?)", 1);
        if (str == null) {
            query.N(1);
        } else {
            query.w(1, str);
        }
        this.db.b();
        Cursor cursor = androidx.room.x0.c_2.b(this.db, query, false, null);
        try {
            int macAddressIndex = androidx.room.x0.b.e(cursor, "macAddress");
            int sceneIdIndex = androidx.room.x0.b.e(cursor, "sceneId");
            int sceneNameIndex = androidx.room.x0.b.e(cursor, "sceneName");
            int lastUpdateIndex = androidx.room.x0.b.e(cursor, "lastUpdate");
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
            query.m0();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public void insertHistory(Scene scene) {
        this.db.b();
        this.db.c();
        try {
            this.insertAdapter.h(scene);
            this.db.y();
        } finally {
            this.db.g();
        }
    }

    /**
     * Only the macAddress and sceneId of the given scene are used. The stored row is deleted even
     * if its name or lastUpdate differ.
     */
    @Override // com.alrerex.conexumOne.datastore.HistoryDao
    public void deleteHistoryEntry(Scene scene) {
        this.db.b();
        this.db.c();
        try {
            this.deleteAdapter.h(scene);
            this.db.y();
        } finally {
            this.db.g();
        }
    }
}
