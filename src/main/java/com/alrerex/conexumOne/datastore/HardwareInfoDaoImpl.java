/*
 * Stores and reads RemoteProfile rows in the HardwareInfo table through Room, and the delete and
 * update statements both match rows on the macAddress column. The constructor builds the statement
 * adapters once. Each write method then wraps one adapter call in its own transaction. The two
 * read methods run a pooled SELECT, copy every column of each row into a new RemoteProfile, and
 * close the cursor and release the query in finally. All seven columns are strings, and every bind
 * and every read turns a Java null into SQL NULL and back, so absent fields survive a round trip
 * unchanged.
 */
package com.alrerex.conexumOne.datastore;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.alrerex.conexumOne.model.RemoteProfile;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the database and three statement adapters. The adapters only keep the database at
 * construction time and compile their SQL when first used, after which each call just rebinds
 * parameters on the compiled statement.
 */
public final class HardwareInfoDaoImpl implements SettingDao {
    private final RoomDatabase db;
    /**
     * Uses INSERT OR REPLACE, so a profile that clashes with a stored row on a unique or primary
     * key replaces that whole row instead of failing. Both insertSettings and insertSetting go
     * through this adapter.
     */
    private final EntityInsertionAdapter<RemoteProfile> insertOrReplaceAdapter;
    /**
     * Matches on macAddress alone, so the other six fields of the profile passed in play no part
     * in choosing the row.
     */
    private final EntityDeletionOrUpdateAdapter<RemoteProfile> deleteAdapter;
    /**
     * Rewrites all seven columns of the row whose current macAddress equals the profile's
     * macAddress.
     */
    private final EntityDeletionOrUpdateAdapter<RemoteProfile> updateAdapter;

    public HardwareInfoDaoImpl(RoomDatabase database) {
        this.db = database;
        this.insertOrReplaceAdapter = new EntityInsertionAdapter<RemoteProfile>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, RemoteProfile remoteProfile) {
                // Parameters 1 to 7 follow the column list in createQuery. Each getter is
                // null-checked because bindString does not accept null, so a missing value is
                // stored as SQL NULL instead of throwing.
                if (remoteProfile.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, remoteProfile.getMacAddress());
                }
                if (remoteProfile.getModelNumber() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, remoteProfile.getModelNumber());
                }
                if (remoteProfile.getVersion() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, remoteProfile.getVersion());
                }
                if (remoteProfile.getToken() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, remoteProfile.getToken());
                }
                if (remoteProfile.getRemoteId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, remoteProfile.getRemoteId());
                }
                if (remoteProfile.getRemoteName() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, remoteProfile.getRemoteName());
                }
                if (remoteProfile.getMasterKey() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, remoteProfile.getMasterKey());
                }
            }

            @Override
            public String createQuery() {
                // Changing the column list here means changing the bind indexes above to match;
                // otherwise values land silently in the wrong columns.
                return "INSERT OR REPLACE INTO `HardwareInfo` (`macAddress`,`modelNumber`,`version`,`token`,`remoteId`,`remoteName`,`masterKey`) VALUES (?,?,?,?,?,?,?)";
            }
        };
        // Generated adapter that this DAO never uses.
        new EntityInsertionAdapter<RemoteProfile>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, RemoteProfile remoteProfile) {
                if (remoteProfile.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, remoteProfile.getMacAddress());
                }
                if (remoteProfile.getModelNumber() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, remoteProfile.getModelNumber());
                }
                if (remoteProfile.getVersion() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, remoteProfile.getVersion());
                }
                if (remoteProfile.getToken() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, remoteProfile.getToken());
                }
                if (remoteProfile.getRemoteId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, remoteProfile.getRemoteId());
                }
                if (remoteProfile.getRemoteName() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, remoteProfile.getRemoteName());
                }
                if (remoteProfile.getMasterKey() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, remoteProfile.getMasterKey());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `HardwareInfo` (`macAddress`,`modelNumber`,`version`,`token`,`remoteId`,`remoteName`,`masterKey`) VALUES (?,?,?,?,?,?,?)";
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<RemoteProfile>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, RemoteProfile remoteProfile) {
                // Only parameter 1 is bound, matching the single placeholder. A null macAddress
                // binds NULL, and since macAddress = NULL is never true in SQL, the delete then
                // removes nothing.
                if (remoteProfile.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, remoteProfile.getMacAddress());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `HardwareInfo` WHERE `macAddress` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<RemoteProfile>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, RemoteProfile remoteProfile) {
                if (remoteProfile.getMacAddress() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, remoteProfile.getMacAddress());
                }
                if (remoteProfile.getModelNumber() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, remoteProfile.getModelNumber());
                }
                if (remoteProfile.getVersion() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, remoteProfile.getVersion());
                }
                if (remoteProfile.getToken() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, remoteProfile.getToken());
                }
                if (remoteProfile.getRemoteId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, remoteProfile.getRemoteId());
                }
                if (remoteProfile.getRemoteName() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, remoteProfile.getRemoteName());
                }
                if (remoteProfile.getMasterKey() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, remoteProfile.getMasterKey());
                }
                // Parameter 8 fills the WHERE placeholder with the same macAddress as parameter 1.
                // For example, a profile with macAddress "AA" and a new version binds "AA" at 1
                // and at 8, so only row AA is touched and its key keeps its value.
                if (remoteProfile.getMacAddress() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, remoteProfile.getMacAddress());
                }
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation cancel this one statement and throw,
                // instead of replacing or skipping rows.
                return "UPDATE OR ABORT `HardwareInfo` SET `macAddress` = ?,`modelNumber` = ?,`version` = ?,`token` = ?,`remoteId` = ?,`remoteName` = ?,`masterKey` = ? WHERE `macAddress` = ?";
            }
        };
    }

    /**
     * Reports that no type converters are needed, since every column here maps directly to a
     * String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    // Stores each profile, replacing a stored row with the same MAC address.
    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public void insertSettings(RemoteProfile... remoteProfiles) {
        // Room throws IllegalStateException here when a blocking call is made from a context tied
        // to a suspending Room transaction, so misuse fails fast instead of blocking.
        this.db.assertNotSuspendingTransaction();
        // All profiles go into one transaction. If the second of three inserts throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the first one too, so
        // nothing from this call is stored.
        this.db.beginTransaction();
        try {
            // Each array element is bound and run on the same compiled statement. An empty array
            // inserts nothing and commits an empty transaction.
            this.insertOrReplaceAdapter.insert(remoteProfiles);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public RemoteProfile getSetting(String rcu) {
        // acquire takes a query object sized for one argument from Room's shared pool, and the
        // release in finally hands it back.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM HardwareInfo WHERE macAddress = (?)", 1);
        // A null rcu binds NULL, and macAddress = NULL matches no row, so the method then returns
        // null.
        if (rcu == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, rcu);
        }
        this.db.assertNotSuspendingTransaction();
        // false tells DBUtil not to copy the cursor into memory, and null passes no cancellation
        // signal. The live cursor therefore has to be closed in the finally below.
        Cursor cursor = androidx.room.util.DBUtil.query(this.db, query, false, null);
        try {
            // Columns are found by name, so the column order of SELECT * does not matter. A column
            // missing from the table throws IllegalArgumentException before any row is read.
            int macAddressIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "macAddress");
            int modelNumberIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "modelNumber");
            int versionIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "version");
            int tokenIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int remoteIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "remoteId");
            int remoteNameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "remoteName");
            int masterKeyIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "masterKey");
            RemoteProfile remoteProfile = null;
            // Only the first row is read and any later rows are ignored. With no matching row,
            // remoteProfile stays null and null is returned.
            if (cursor.moveToFirst()) {
                String macAddress = cursor.isNull(macAddressIndex) ? null : cursor.getString(macAddressIndex);
                String modelNumber = cursor.isNull(modelNumberIndex) ? null : cursor.getString(modelNumberIndex);
                String version = cursor.isNull(versionIndex) ? null : cursor.getString(versionIndex);
                String token = cursor.isNull(tokenIndex) ? null : cursor.getString(tokenIndex);
                // The arguments are passed in the same order as the table's columns: macAddress,
                // modelNumber, version, token, remoteId, remoteName, masterKey.
                remoteProfile = new RemoteProfile(macAddress, modelNumber, version, token, cursor.isNull(remoteIdIndex) ? null : cursor.getString(remoteIdIndex), cursor.isNull(remoteNameIndex) ? null : cursor.getString(remoteNameIndex), cursor.isNull(masterKeyIndex) ? null : cursor.getString(masterKeyIndex));
            }
            return remoteProfile;
        } finally {
            // The cursor is closed before the query goes back to the pool, and both steps run even
            // when reading a row throws.
            cursor.close();
            query.release();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public void insertSetting(RemoteProfile remoteProfile) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Same replace-on-conflict insert as insertSettings, for a single profile in its own
            // transaction.
            this.insertOrReplaceAdapter.insert(remoteProfile);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public void deleteSetting(RemoteProfile remoteProfile) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // handle returns the number of rows deleted, which is dropped here, so deleting a
            // profile that is not stored passes silently. A thrown error skips
            // setTransactionSuccessful and is rolled back by endTransaction.
            this.deleteAdapter.handle(remoteProfile);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // com.alrerex.conexumOne.datastore.SettingDao
    public List<RemoteProfile> getAllSettings() {
        // There is no ORDER BY, so the list comes back in whatever order SQLite yields the rows.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM HardwareInfo", 0);
        this.db.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(this.db, query, false, null);
        try {
            int macAddressIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "macAddress");
            int modelNumberIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "modelNumber");
            int versionIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "version");
            int tokenIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "token");
            int remoteIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "remoteId");
            int remoteNameIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "remoteName");
            int masterKeyIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "masterKey");
            // Presizing with getCount() avoids growing the list. An empty table gives an empty
            // list, not null.
            ArrayList<RemoteProfile> list = new ArrayList<>(cursor.getCount());
            // moveToNext starts before the first row, so the loop visits each row once and stops
            // after the last.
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
            query.release();
        }
    }
}
