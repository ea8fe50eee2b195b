package com.alrerex.conexumOne.datastore;

import android.database.Cursor;

import androidx.room.b0;
import androidx.room.c0;
import androidx.room.o0;
import androidx.room.r0;

import com.alrerex.conexumOne.model.RemoteProfile;

import d.o.a.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data access for the HardwareInfo table through SettingDao. Both the delete and the update pick
 * their row by macAddress alone, so that column acts as the row identity here.
 */
public final class HardwareInfoDaoImpl implements SettingDao {
    private final o0 db;
    private final c0<RemoteProfile> insertOrReplaceAdapter;
    private final b0<RemoteProfile> deleteAdapter;
    private final b0<RemoteProfile> updateAdapter;

    public HardwareInfoDaoImpl(o0 database) {
        this.db = database;
        this.insertOrReplaceAdapter = new c0<RemoteProfile>(database) {
            @Override
            public void g(f_2 statement, RemoteProfile remoteProfile) {
                if (remoteProfile.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, remoteProfile.getMacAddress());
                }
                if (remoteProfile.getModelNumber() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, remoteProfile.getModelNumber());
                }
                if (remoteProfile.getVersion() == null) {
                    statement.N(3);
                } else {
                    statement.w(3, remoteProfile.getVersion());
                }
                if (remoteProfile.getToken() == null) {
                    statement.N(4);
                } else {
                    statement.w(4, remoteProfile.getToken());
                }
                if (remoteProfile.getRemoteId() == null) {
                    statement.N(5);
                } else {
                    statement.w(5, remoteProfile.getRemoteId());
                }
                if (remoteProfile.getRemoteName() == null) {
                    statement.N(6);
                } else {
                    statement.w(6, remoteProfile.getRemoteName());
                }
                if (remoteProfile.getMasterKey() == null) {
                    statement.N(7);
                } else {
                    statement.w(7, remoteProfile.getMasterKey());
                }
            }

            @Override
            public String d() {
                // With OR REPLACE, a row that clashes with a stored one on a uniqueness constraint
                // overwrites it instead of aborting the insert.
                return "INSERT OR REPLACE INTO `HardwareInfo` (`macAddress`,`modelNumber`,`version`,`token`,`remoteId`,`remoteName`,`masterKey`) VALUES (?,?,?,?,?,?,?)";
            }
        };
        // Generated adapter that this DAO never uses.
        new c0<RemoteProfile>(database) {
            @Override
            public void g(f_2 statement, RemoteProfile remoteProfile) {
                if (remoteProfile.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, remoteProfile.getMacAddress());
                }
                if (remoteProfile.getModelNumber() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, remoteProfile.getModelNumber());
                }
                if (remoteProfile.getVersion() == null) {
                    statement.N(3);
                } else {
                    statement.w(3, remoteProfile.getVersion());
                }
                if (remoteProfile.getToken() == null) {
                    statement.N(4);
                } else {
                    statement.w(4, remoteProfile.getToken());
                }
                if (remoteProfile.getRemoteId() == null) {
                    statement.N(5);
                } else {
                    statement.w(5, remoteProfile.getRemoteId());
                }
                if (remoteProfile.getRemoteName() == null) {
                    statement.N(6);
                } else {
                    statement.w(6, remoteProfile.getRemoteName());
                }
                if (remoteProfile.getMasterKey() == null) {
                    statement.N(7);
                } else {
                    statement.w(7, remoteProfile.getMasterKey());
                }
            }

            @Override
            public String d() {
                return "INSERT OR ABORT INTO `HardwareInfo` (`macAddress`,`modelNumber`,`version`,`token`,`remoteId`,`remoteName`,`masterKey`) VALUES (?,?,?,?,?,?,?)";
            }
        };
        this.deleteAdapter = new b0<RemoteProfile>(database) {
            @Override
            public void g(f_2 statement, RemoteProfile remoteProfile) {
                // Only slot 1 is filled because the DELETE has a single ?. The other fields of the
                // profile play no part in which row is removed.
                if (remoteProfile.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, remoteProfile.getMacAddress());
                }
            }

            @Override
            public String d() {
                // A stored row whose macAddress is NULL is never removed here, since = with NULL
                // is never true in SQL.
                return "DELETE FROM `HardwareInfo` WHERE `macAddress` = ?";
            }
        };
        this.updateAdapter = new b0<RemoteProfile>(database) {
            @Override
            public void g(f_2 statement, RemoteProfile remoteProfile) {
                // Slots 1 to 7 feed the SET list and slot 8 feeds the WHERE clause. Because
                // macAddress fills both, this update rewrites the matched row in place and cannot
                // move it to another MAC address.
                if (remoteProfile.getMacAddress() == null) {
                    statement.N(1);
                } else {
                    statement.w(1, remoteProfile.getMacAddress());
                }
                if (remoteProfile.getModelNumber() == null) {
                    statement.N(2);
                } else {
                    statement.w(2, remoteProfile.getModelNumber());
                }
                if (remoteProfile.getVersion() == null) {
                    statement.N(3);
                } else {
                    statement.w(3, remoteProfile.getVersion());
                }
                if (remoteProfile.getToken() == null) {
                    statement.N(4);
                } else {
                    statement.w(4, remoteProfile.getToken());
                }
                if (remoteProfile.getRemoteId() == null) {
                    statement.N(5);
                } else {
                    statement.w(5, remoteProfile.getRemoteId());
                }
                if (remoteProfile.getRemoteName() == null) {
                    statement.N(6);
                } else {
                    statement.w(6, remoteProfile.getRemoteName());
                }
                if (remoteProfile.getMasterKey() == null) {
                    statement.N(7);
                } else {
                    statement.w(7, remoteProfile.getMasterKey());
                }
                if (remoteProfile.getMacAddress() == null) {
                    statement.N(8);
                } else {
                    statement.w(8, remoteProfile.getMacAddress());
                }
            }

            @Override
            public String d() {
                return "UPDATE OR ABORT `HardwareInfo` SET `macAddress` = ?,`modelNumber` = ?,`version` = ?,`token` = ?,`remoteId` = ?,`remoteName` = ?,`masterKey` = ? WHERE `macAddress` = ?";
            }
        };
    }

    /**
     * Every column is read and written as a String, so no converters are listed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    // Updates the existing rows matched by MAC address.
    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public void insertSettings(RemoteProfile... remoteProfileArr) {
        this.db.b();
        this.db.c();
        try {
            // Uses the UPDATE adapter, so a profile whose macAddress has no stored row changes
            // nothing and no row is ever added. With OR ABORT, a constraint clash fails the
            // statement instead of being skipped.
            this.updateAdapter.i(remoteProfileArr);
            this.db.y();
        } finally {
            this.db.g();
        }
    }

    /**
     * Looks up one profile by MAC address and returns null when no row matches. If several rows
     * match, only the first one the cursor yields is used.
     */
    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public RemoteProfile getSetting(String str) {
        r0 query = r0.j0("SELECT * FROM HardwareInfo WHERE macAddress = (?)", 1);
        if (str == null) {
            query.N(1);
        } else {
            query.w(1, str);
        }
        this.db.b();
        Cursor cursor = androidx.room.x0.c_2.b(this.db, query, false, null);
        try {
            int macAddressIndex = androidx.room.x0.b.e(cursor, "macAddress");
            int modelNumberIndex = androidx.room.x0.b.e(cursor, "modelNumber");
            int versionIndex = androidx.room.x0.b.e(cursor, "version");
            int tokenIndex = androidx.room.x0.b.e(cursor, "token");
            int remoteIdIndex = androidx.room.x0.b.e(cursor, "remoteId");
            int remoteNameIndex = androidx.room.x0.b.e(cursor, "remoteName");
            int masterKeyIndex = androidx.room.x0.b.e(cursor, "masterKey");
            RemoteProfile remoteProfile = null;
            // moveToFirst is false on an empty result, which leaves remoteProfile null.
            if (cursor.moveToFirst()) {
                String macAddress = cursor.isNull(macAddressIndex) ? null : cursor.getString(macAddressIndex);
                String modelNumber = cursor.isNull(modelNumberIndex) ? null : cursor.getString(modelNumberIndex);
                String version = cursor.isNull(versionIndex) ? null : cursor.getString(versionIndex);
                String token = cursor.isNull(tokenIndex) ? null : cursor.getString(tokenIndex);
                // Constructor arguments follow the table's column order. A NULL column becomes a
                // null field, not an empty string.
                remoteProfile = new RemoteProfile(macAddress, modelNumber, version, token, cursor.isNull(remoteIdIndex) ? null : cursor.getString(remoteIdIndex), cursor.isNull(remoteNameIndex) ? null : cursor.getString(remoteNameIndex), cursor.isNull(masterKeyIndex) ? null : cursor.getString(masterKeyIndex));
            }
            return remoteProfile;
        } finally {
            // Runs on every exit from the try, including an exception while reading a column.
            cursor.close();
            query.m0();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public void insertSetting(RemoteProfile remoteProfile) {
        this.db.b();
        this.db.c();
        try {
            this.insertOrReplaceAdapter.h(remoteProfile);
            this.db.y();
        } finally {
            this.db.g();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public void deleteSetting(RemoteProfile remoteProfile) {
        this.db.b();
        this.db.c();
        try {
            this.deleteAdapter.h(remoteProfile);
            this.db.y();
        } finally {
            this.db.g();
        }
    }

    /**
     * Returns every stored profile. An empty table gives an empty list, never null.
     */
    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public List<RemoteProfile> getAllSettings() {
        r0 query = r0.j0("SELECT * FROM HardwareInfo", 0);
        this.db.b();
        Cursor cursor = androidx.room.x0.c_2.b(this.db, query, false, null);
        try {
            int macAddressIndex = androidx.room.x0.b.e(cursor, "macAddress");
            int modelNumberIndex = androidx.room.x0.b.e(cursor, "modelNumber");
            int versionIndex = androidx.room.x0.b.e(cursor, "version");
            int tokenIndex = androidx.room.x0.b.e(cursor, "token");
            int remoteIdIndex = androidx.room.x0.b.e(cursor, "remoteId");
            int remoteNameIndex = androidx.room.x0.b.e(cursor, "remoteName");
            int masterKeyIndex = androidx.room.x0.b.e(cursor, "masterKey");
            // getCount only sizes the list up front. Rows are still added one per moveToNext.
            ArrayList<RemoteProfile> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String macAddress = cursor.isNull(macAddressIndex) ? null : cursor.getString(macAddressIndex);
                String modelNumber = cursor.isNull(modelNumberIndex) ? null : cursor.getString(modelNumberIndex);
                String version = cursor.isNull(versionIndex) ? null : cursor.getString(versionIndex);
                String token = cursor.isNull(tokenIndex) ? null : cursor.getString(tokenIndex);
                list.add(new RemoteProfile(macAddress, modelNumber, version, token, cursor.isNull(remoteIdIndex) ? null : cursor.getString(remoteIdIndex), cursor.isNull(remoteNameIndex) ? null : cursor.getString(remoteNameIndex), cursor.isNull(masterKeyIndex) ? null : cursor.getString(masterKeyIndex)));
            }
            return list;
        } finally {
            cursor.close();
            query.m0();
        }
    }
}
