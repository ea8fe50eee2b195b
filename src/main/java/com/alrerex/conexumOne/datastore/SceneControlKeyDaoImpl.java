package com.alrerex.conexumOne.datastore;

import android.database.Cursor;

import androidx.room.b0;
import androidx.room.c0;
import androidx.room.o0;
import androidx.room.r0;
import androidx.room.u0;

import com.alrerex.conexumOne.model.SceneKey;

import d.o.a.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the SceneControlKey table through FavoriteDao. Each key belongs to a scene of a
 * device through macAddress and sceneId, and its position within the scene is kept as text in
 * `order`.
 */
public final class SceneControlKeyDaoImpl implements FavoriteDao {
    private final o0 db;
    private final u0 deleteByMacAndSceneStatement;
    private final u0 deleteByMacStatement;
    private final c0<SceneKey> insertAdapter;

    public SceneControlKeyDaoImpl(o0 database) {
        this.db = database;
        this.insertAdapter = new c0<SceneKey>(database) {
            @Override
            public void g(f_2 statement, SceneKey sceneKey) {
                // Slots match the INSERT column list: 1 macAddress, 2 virtualDeviceId, 3 type, 4
                // keyId, 5 order, 6 sceneId. type is the only non-text column and is written with
                // no null branch.
                if (sceneKey.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, sceneKey.getMacAddress());
                }
                if (sceneKey.getVirtualDeviceId() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, sceneKey.getVirtualDeviceId());
                }
                statement.y(3, sceneKey.getType());
                if (sceneKey.getKeyId() == null) {
                    statement.N(4);
                } else {
                    statement.w(4, sceneKey.getKeyId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.N(5);
                } else {
                    statement.w(5, sceneKey.getOrder());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.N(6);
                } else {
                    statement.w(6, sceneKey.getSceneId());
                }
            }

            @Override
            public String d() {
                // `order` is quoted because ORDER is an SQL keyword and the statement would not
                // parse without the backticks. OR REPLACE overwrites a row that clashes on a
                // uniqueness constraint.
                return "INSERT OR REPLACE INTO `SceneControlKey` (`macAddress`,`virtualDeviceId`,`type`,`keyId`,`order`,`sceneId`) VALUES (?,?,?,?,?,?)";
            }
        };
        // Generated adapters that this DAO never uses.
        new c0<SceneKey>(database) {
            @Override
            public void g(f_2 statement, SceneKey sceneKey) {
                if (sceneKey.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, sceneKey.getMacAddress());
                }
                if (sceneKey.getVirtualDeviceId() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, sceneKey.getVirtualDeviceId());
                }
                statement.y(3, sceneKey.getType());
                if (sceneKey.getKeyId() == null) {
                    statement.N(4);
                } else {
                    statement.w(4, sceneKey.getKeyId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.N(5);
                } else {
                    statement.w(5, sceneKey.getOrder());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.N(6);
                } else {
                    statement.w(6, sceneKey.getSceneId());
                }
            }

            @Override
            public String d() {
                return "INSERT OR ABORT INTO `SceneControlKey` (`macAddress`,`virtualDeviceId`,`type`,`keyId`,`order`,`sceneId`) VALUES (?,?,?,?,?,?)";
            }
        };
        new b0<SceneKey>(database) {
            @Override
            public void g(f_2 statement, SceneKey sceneKey) {
                if (sceneKey.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, sceneKey.getMacAddress());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, sceneKey.getSceneId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.N(3);
                } else {
                    statement.w(3, sceneKey.getOrder());
                }
            }

            @Override
            public String d() {
                return "DELETE FROM `SceneControlKey` WHERE `macAddress` = ? AND `sceneId` = ? AND `order` = ?";
            }
        };
        new b0<SceneKey>(database) {
            @Override
            public void g(f_2 statement, SceneKey sceneKey) {
                if (sceneKey.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, sceneKey.getMacAddress());
                }
                if (sceneKey.getVirtualDeviceId() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, sceneKey.getVirtualDeviceId());
                }
                statement.y(3, sceneKey.getType());
                if (sceneKey.getKeyId() == null) {
                    statement.N(4);
                } else {
                    statement.w(4, sceneKey.getKeyId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.N(5);
                } else {
                    statement.w(5, sceneKey.getOrder());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.N(6);
                } else {
                    statement.w(6, sceneKey.getSceneId());
                }
                if (sceneKey.getMacAddress() == null) {
                    statement.N(7);
                } else {
                    statement.w(7, sceneKey.getMacAddress());
                }
                if (sceneKey.getSceneId() == null) {
                    statement.N(8);
                } else {
                    statement.w(8, sceneKey.getSceneId());
                }
                if (sceneKey.getOrder() == null) {
                    statement.N(9);
                } else {
                    statement.w(9, sceneKey.getOrder());
                }
            }

            @Override
            public String d() {
                return "UPDATE OR ABORT `SceneControlKey` SET `macAddress` = ?,`virtualDeviceId` = ?,`type` = ?,`keyId` = ?,`order` = ?,`sceneId` = ? WHERE `macAddress` = ? AND `sceneId` = ? AND `order` = ?";
            }
        };
        // Used by updateFavorite. It removes every key of one scene on one device.
        this.deleteByMacAndSceneStatement = new u0(database) {
            @Override
            public String d() {
                return "DELETE FROM SceneControlKey WHERE macAddress = (?) AND sceneId = (?)";
            }
        };
        // Used by deleteFavorites. It removes every key of a device across all of its scenes.
        this.deleteByMacStatement = new u0(database) {
            @Override
            public String d() {
                return "DELETE FROM SceneControlKey WHERE macAddress = (?)";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Writes one key row. A clash with a stored row on a uniqueness constraint replaces that row.
     */
    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public void insertFavorite(SceneKey sceneKey) {
        this.db.b();
        this.db.c();
        try {
            this.insertAdapter.h(sceneKey);
            this.db.y();
        } finally {
            this.db.g();
        }
    }

    // Deletes all keys of the given scene on the given device.
    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public void updateFavorite(String str, String str2) {
        this.db.b();
        f_2 statement = this.deleteByMacAndSceneStatement.a();
        if (str == null) {
            statement.N(1);
        } else {
            statement.w(1, str);
        }
        if (str2 == null) {
            statement.N(2);
        } else {
            statement.w(2, str2);
        }
        this.db.c();
        try {
            // Nothing is written here, only removed. A scene with no stored keys deletes zero rows
            // without error.
            statement.E();
            this.db.y();
        } finally {
            this.db.g();
            this.deleteByMacAndSceneStatement.f(statement);
        }
    }

    /**
     * Returns the keys of one scene on one device, sorted by the numeric value of `order`. When
     * there are none, the list is empty.
     */
    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public List<SceneKey> getFavorites(String str, String str2) {
        // Adding 0 to `order` makes SQLite compare it as a number. For example, "1", "2", "10"
        // come out in that order, whereas a plain text sort would give "1", "10", "2". Text with
        // no leading number counts as 0, and a NULL order stays NULL and sorts first.
        r0 query = r0.j0("SELECT * FROM SceneControlKey WHERE macAddress = (?) AND sceneId = (?) order by `order` + 0", 2);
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
            int virtualDeviceIdIndex = androidx.room.x0.b.e(cursor, "virtualDeviceId");
            int typeIndex = androidx.room.x0.b.e(cursor, "type");
            int keyIdIndex = androidx.room.x0.b.e(cursor, "keyId");
            int orderIndex = androidx.room.x0.b.e(cursor, "order");
            int sceneIdIndex = androidx.room.x0.b.e(cursor, "sceneId");
            ArrayList<SceneKey> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String macAddress = cursor.isNull(macAddressIndex) ? null : cursor.getString(macAddressIndex);
                String virtualDeviceId = cursor.isNull(virtualDeviceIdIndex) ? null : cursor.getString(virtualDeviceIdIndex);
                // type is read as a plain int with no null check, unlike the text columns.
                int type = cursor.getInt(typeIndex);
                String keyId = cursor.isNull(keyIdIndex) ? null : cursor.getString(keyIdIndex);
                // order stays the stored text. The numeric sort happens only inside the query.
                String order = cursor.isNull(orderIndex) ? null : cursor.getString(orderIndex);
                list.add(new SceneKey(macAddress, virtualDeviceId, type, keyId, order, cursor.isNull(sceneIdIndex) ? null : cursor.getString(sceneIdIndex)));
            }
            return list;
        } finally {
            cursor.close();
            query.m0();
        }
    }

    /**
     * Removes every key stored for this MAC address, in every scene. Matching no row is not an
     * error.
     */
    @Override // com.alrerex.conexumOne.datastore.FavoriteDao
    public void deleteFavorites(String str) {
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
}
