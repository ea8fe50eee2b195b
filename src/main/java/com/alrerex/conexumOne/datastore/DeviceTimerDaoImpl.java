/*
 * Stores and reads DeviceTimer rows in the DeviceTimer table of a Room database, each row holding
 * a macAddress, a virtualDeviceIdList string and a numeric time. The constructor prepares an
 * insert-or-replace adapter and a delete adapter, and insertProfile and deleteProfile run them
 * inside their own transactions, committed only if the statement does not throw. Reads bind
 * arguments into a pooled query, map columns by name into new DeviceTimer objects, and close the
 * cursor and release the query in finally. Deletes and single lookups match a row only when all
 * three columns are equal, and a null string matches no row.
 */
package com.alrerex.conexumOne.datastore;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alrerex.conexumOne.model.DeviceTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceTimerDaoImpl implements ProfileDao {
  // Every adapter and query in this class runs against this database.
  private final RoomDatabase database;

  // Upsert adapter used by insertProfile.
  private final EntityInsertionAdapter<DeviceTimer> insertionAdapter;

  // Used by deleteProfile. It matches a row on all three columns.
  private final EntityDeletionOrUpdateAdapter<DeviceTimer> deletionAdapter;

  public DeviceTimerDaoImpl(final RoomDatabase database) {
    this.database = database;
    // INSERT OR REPLACE lets insertProfile overwrite a row that conflicts with an existing one
    // instead of failing.
    this.insertionAdapter = new EntityInsertionAdapter<DeviceTimer>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DeviceTimer` (`macAddress`,`virtualDeviceIdList`,`time`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DeviceTimer entity) {
        // Bind indices 1 to 3 must follow the column order in the query. Null strings go through
        // bindNull, because bindString rejects null.
        if (entity.getMacAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMacAddress());
        }
        if (entity.getVirtualDeviceIdList() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getVirtualDeviceIdList());
        }
        // time has no null branch and is bound as a number, so it always has a value.
        statement.bindLong(3, entity.getTime());
      }
    };
    // The following adapters are built but never kept or used by this DAO.
    new EntityInsertionAdapter<DeviceTimer>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `DeviceTimer` (`macAddress`,`virtualDeviceIdList`,`time`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DeviceTimer entity) {
        if (entity.getMacAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMacAddress());
        }
        if (entity.getVirtualDeviceIdList() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getVirtualDeviceIdList());
        }
        statement.bindLong(3, entity.getTime());
      }
    };
    // All three columns are in the WHERE clause, so only rows equal to the entity in macAddress,
    // virtualDeviceIdList and time are removed. If any of them differs, or a string is null,
    // nothing is deleted.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<DeviceTimer>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DeviceTimer` WHERE `macAddress` = ? AND `virtualDeviceIdList` = ? AND `time` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DeviceTimer entity) {
        if (entity.getMacAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMacAddress());
        }
        if (entity.getVirtualDeviceIdList() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getVirtualDeviceIdList());
        }
        statement.bindLong(3, entity.getTime());
      }
    };
    new EntityDeletionOrUpdateAdapter<DeviceTimer>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `DeviceTimer` SET `macAddress` = ?,`virtualDeviceIdList` = ?,`time` = ? WHERE `macAddress` = ? AND `virtualDeviceIdList` = ? AND `time` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DeviceTimer entity) {
        if (entity.getMacAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMacAddress());
        }
        if (entity.getVirtualDeviceIdList() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getVirtualDeviceIdList());
        }
        statement.bindLong(3, entity.getTime());
        if (entity.getMacAddress() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getMacAddress());
        }
        if (entity.getVirtualDeviceIdList() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getVirtualDeviceIdList());
        }
        statement.bindLong(6, entity.getTime());
      }
    };
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM DeviceTimer WHERE macAddress = (?)";
      }
    };
  }

  @Override
  public DeviceTimer getProfile(final String macAddress, final String iDList, final int time) {
    final String _sql = "SELECT * FROM DeviceTimer where macAddress = (?) AND virtualDeviceIdList = (?) AND time = (?)";
    // Three placeholders: the two strings, then time bound as a number.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    if (macAddress == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, macAddress);
    }
    if (iDList == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, iDList);
    }
    _statement.bindLong(3, time);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfVirtualDeviceIdList = CursorUtil.getColumnIndexOrThrow(_cursor, "virtualDeviceIdList");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final DeviceTimer _result;
      // Only the first matching row is mapped. With no match, including when a string argument is
      // null, the method returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        final String _tmpVirtualDeviceIdList;
        if (_cursor.isNull(_cursorIndexOfVirtualDeviceIdList)) {
          _tmpVirtualDeviceIdList = null;
        } else {
          _tmpVirtualDeviceIdList = _cursor.getString(_cursorIndexOfVirtualDeviceIdList);
        }
        final int _tmpTime;
        _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        _result = new DeviceTimer(_tmpMacAddress,_tmpVirtualDeviceIdList,_tmpTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteProfile(final DeviceTimer device) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // handle returns the number of deleted rows, and that number is not passed on to the caller.
      this.deletionAdapter.handle(device);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void insertProfile(final DeviceTimer profile) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Runs in its own transaction, so if the insert throws, endTransaction rolls it back and the
      // table is left as it was.
      this.insertionAdapter.insert(profile);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public List<DeviceTimer> getProfiles(final String macAddress) {
    // Sorting by rowid returns the timers in a fixed order instead of leaving the order to how
    // SQLite happens to scan the table.
    final String _sql = "SELECT * FROM DeviceTimer where macAddress = (?) order by rowid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (macAddress == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, macAddress);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    // Indices are resolved by name once, before the loop. A missing column throws before any row
    // is read.
    try {
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfVirtualDeviceIdList = CursorUtil.getColumnIndexOrThrow(_cursor, "virtualDeviceIdList");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      // An empty result, including the one for a null macAddress, yields an empty list, never
      // null.
      final List<DeviceTimer> _result = new ArrayList<DeviceTimer>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        final String _tmpVirtualDeviceIdList;
        if (_cursor.isNull(_cursorIndexOfVirtualDeviceIdList)) {
          _tmpVirtualDeviceIdList = null;
        } else {
          _tmpVirtualDeviceIdList = _cursor.getString(_cursorIndexOfVirtualDeviceIdList);
        }
        final int _tmpTime;
        _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        final DeviceTimer _item = new DeviceTimer(_tmpMacAddress,_tmpVirtualDeviceIdList,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup sits in finally, so the cursor closes and the pooled query is released even when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeviceTimer> getTimers(final String macAddress) {
    // Returns exactly what getProfiles returns for the same address, in the same rowid order.
    return getProfiles(macAddress);
  }

  // No converters are needed, because every column is a String or a number.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
