/*
 * Stores and reads Device rows in the Device table of a Room database. The delete and update
 * statements identify a row by the pair of macAddress and virtualDeviceId, and the ten columns map
 * one to one onto Device's getters and constructor arguments. The constructor builds three entity
 * adapters and one shared delete statement once, all on the same RoomDatabase, and the public
 * methods reuse them. Each write runs in its own transaction, which is committed only if the
 * statement finishes without throwing. Reads bind their arguments into a pooled query, map the
 * cursor by column name, then close the cursor and release the query in a finally block. Lookups
 * with a null key match no rows, because SQL's = never matches NULL.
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

import com.alrerex.conexumOne.model.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceDaoImpl implements DeviceDao {
  // Every adapter and statement below shares this database, and every transaction in this class
  // begins and ends on it.
  private final RoomDatabase database;

  // Built once and reused by insertDevices, so the INSERT text is compiled only when the adapter
  // first needs it rather than on every call.
  private final EntityInsertionAdapter<Device> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<Device> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<Device> updateAdapter;

  private final SharedSQLiteStatement deleteByMacStatement;

  public DeviceDaoImpl(final RoomDatabase database) {
    this.database = database;
    // INSERT OR REPLACE makes a row that conflicts with an existing one replace it instead of
    // failing, so insertDevices also works as an upsert. Each bind index must follow the column
    // order in the query, from macAddress at 1 to codeRank at 10.
    this.insertionAdapter = new EntityInsertionAdapter<Device>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Device` (`macAddress`,`virtualDeviceId`,`name`,`categoryId`,`brandId`,`brandName`,`region`,`codeNum`,`dbVersion`,`codeRank`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Device entity) {
        // bindString does not accept null, so each of the nine string columns checks for null and
        // binds NULL instead.
        if (entity.getMacAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMacAddress());
        }
        if (entity.getVirtualDeviceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getVirtualDeviceId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCategoryId());
        }
        if (entity.getBrandId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getBrandId());
        }
        if (entity.getBrandName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getBrandName());
        }
        if (entity.getRegion() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRegion());
        }
        if (entity.getCodeNum() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCodeNum());
        }
        if (entity.getDbVersion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDbVersion());
        }
        // codeRank has no null branch and is bound as a number, so it always gets a value.
        // getDevices and getDevice read it back with getInt.
        statement.bindLong(10, entity.getCodeRank());
      }
    };
    // The WHERE clause matches both macAddress and virtualDeviceId, so only rows holding that
    // exact pair are removed. A null in either field binds NULL and deletes nothing.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Device>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Device` WHERE `macAddress` = ? AND `virtualDeviceId` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Device entity) {
        if (entity.getMacAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMacAddress());
        }
        if (entity.getVirtualDeviceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getVirtualDeviceId());
        }
      }
    };
    // UPDATE OR ABORT rewrites all ten columns of the row whose key pair equals the entity's. A
    // constraint violation aborts the statement with an exception, and updateDevices' transaction
    // is then rolled back.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Device>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Device` SET `macAddress` = ?,`virtualDeviceId` = ?,`name` = ?,`categoryId` = ?,`brandId` = ?,`brandName` = ?,`region` = ?,`codeNum` = ?,`dbVersion` = ?,`codeRank` = ? WHERE `macAddress` = ? AND `virtualDeviceId` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Device entity) {
        if (entity.getMacAddress() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getMacAddress());
        }
        if (entity.getVirtualDeviceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getVirtualDeviceId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCategoryId());
        }
        if (entity.getBrandId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getBrandId());
        }
        if (entity.getBrandName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getBrandName());
        }
        if (entity.getRegion() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getRegion());
        }
        if (entity.getCodeNum() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCodeNum());
        }
        if (entity.getDbVersion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDbVersion());
        }
        statement.bindLong(10, entity.getCodeRank());
        // Indices 11 and 12 fill the WHERE clause with the same key values bound at 1 and 2, so an
        // update can only rewrite the row the entity already names. If the object's macAddress or
        // virtualDeviceId was changed first, no row matches and nothing is renamed.
        if (entity.getMacAddress() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getMacAddress());
        }
        if (entity.getVirtualDeviceId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getVirtualDeviceId());
        }
      }
    };
    // Compiled once and handed out by acquire. deleteByKey must release it after each use so that
    // the next call can reuse it.
    this.deleteByMacStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM Device WHERE macAddress = (?)";
      }
    };
  }

  @Override
  public void insertDevices(final Device... devices) {
    // Room's guard against running this blocking call inside a suspending transaction. It comes
    // before beginTransaction, so nothing is opened if the check throws.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    // All devices of one call share this transaction. If any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every row of the call. For
    // example, inserting three devices where the second fails leaves none of the three stored.
    try {
      this.insertionAdapter.insert(devices);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteDevice(final Device device) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // handle returns the number of rows deleted. That number is dropped here, so callers cannot
      // tell whether any row matched.
      this.deletionAdapter.handle(device);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void updateDevices(final Device... device) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // handleMultiple runs the update once per device, in array order, inside this one
      // transaction. A device with no matching row changes nothing and raises no error.
      this.updateAdapter.handleMultiple(device);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteByKey(final String macAdress) {
    this.database.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction starts. The finally block
    // releases it only after endTransaction, so it is free for the next caller.
    final SupportSQLiteStatement _stmt = this.deleteByMacStatement.acquire();
    if (macAdress == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, macAdress);
    }
    // Unlike deleteDevice, this matches on macAddress alone, so every row for that address goes,
    // whatever its virtualDeviceId. With rows ("A","v1") and ("A","v2"), deleteByKey("A") deletes
    // both.
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteByMacStatement.release(_stmt);
    }
  }

  @Override
  public List<Device> getDevices(final String macaddress) {
    final String _sql = "SELECT * FROM Device where macAddress = (?)";
    // acquire takes the SQL and its placeholder count, here 1, and may return a pooled query
    // object, which is why finally must call release.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (macaddress == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, macaddress);
    }
    this.database.assertNotSuspendingTransaction();
    // false skips copying the cursor, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      // Column indices are looked up by name once, before the loop, so the mapping does not depend
      // on the column order of SELECT *. A missing column throws here instead of producing
      // misplaced values.
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfVirtualDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "virtualDeviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfBrandId = CursorUtil.getColumnIndexOrThrow(_cursor, "brandId");
      final int _cursorIndexOfBrandName = CursorUtil.getColumnIndexOrThrow(_cursor, "brandName");
      final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
      final int _cursorIndexOfCodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "codeNum");
      final int _cursorIndexOfDbVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "dbVersion");
      final int _cursorIndexOfCodeRank = CursorUtil.getColumnIndexOrThrow(_cursor, "codeRank");
      // The list is sized to the row count. With no matches, including a null macaddress, the loop
      // never runs and an empty list is returned, never null.
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        final String _tmpVirtualDeviceId;
        if (_cursor.isNull(_cursorIndexOfVirtualDeviceId)) {
          _tmpVirtualDeviceId = null;
        } else {
          _tmpVirtualDeviceId = _cursor.getString(_cursorIndexOfVirtualDeviceId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
        }
        final String _tmpBrandId;
        if (_cursor.isNull(_cursorIndexOfBrandId)) {
          _tmpBrandId = null;
        } else {
          _tmpBrandId = _cursor.getString(_cursorIndexOfBrandId);
        }
        final String _tmpBrandName;
        if (_cursor.isNull(_cursorIndexOfBrandName)) {
          _tmpBrandName = null;
        } else {
          _tmpBrandName = _cursor.getString(_cursorIndexOfBrandName);
        }
        final String _tmpRegion;
        if (_cursor.isNull(_cursorIndexOfRegion)) {
          _tmpRegion = null;
        } else {
          _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
        }
        final String _tmpCodeNum;
        if (_cursor.isNull(_cursorIndexOfCodeNum)) {
          _tmpCodeNum = null;
        } else {
          _tmpCodeNum = _cursor.getString(_cursorIndexOfCodeNum);
        }
        final String _tmpDbVersion;
        if (_cursor.isNull(_cursorIndexOfDbVersion)) {
          _tmpDbVersion = null;
        } else {
          _tmpDbVersion = _cursor.getString(_cursorIndexOfDbVersion);
        }
        final int _tmpCodeRank;
        // Only codeRank has no null branch, because it is read into an int.
        _tmpCodeRank = _cursor.getInt(_cursorIndexOfCodeRank);
        // The arguments must stay in Device's constructor order, which is also the column order of
        // the insert statement.
        final Device _item = new Device(_tmpMacAddress,_tmpVirtualDeviceId,_tmpName,_tmpCategoryId,_tmpBrandId,_tmpBrandName,_tmpRegion,_tmpCodeNum,_tmpDbVersion,_tmpCodeRank);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both cleanup steps sit in finally, so they run even when a column lookup or a read throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Device getDevice(final String macAdress, final String virtualDeviceId) {
    final String _sql = "SELECT * FROM Device WHERE macAddress = (?) and virtualDeviceId = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (macAdress == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, macAdress);
    }
    if (virtualDeviceId == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, virtualDeviceId);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfVirtualDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "virtualDeviceId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryId");
      final int _cursorIndexOfBrandId = CursorUtil.getColumnIndexOrThrow(_cursor, "brandId");
      final int _cursorIndexOfBrandName = CursorUtil.getColumnIndexOrThrow(_cursor, "brandName");
      final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
      final int _cursorIndexOfCodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "codeNum");
      final int _cursorIndexOfDbVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "dbVersion");
      final int _cursorIndexOfCodeRank = CursorUtil.getColumnIndexOrThrow(_cursor, "codeRank");
      final Device _result;
      // Only the first row is mapped. If no row matches, including when either argument is null,
      // the method returns null, so callers must check the result.
      if (_cursor.moveToFirst()) {
        final String _tmpMacAddress;
        if (_cursor.isNull(_cursorIndexOfMacAddress)) {
          _tmpMacAddress = null;
        } else {
          _tmpMacAddress = _cursor.getString(_cursorIndexOfMacAddress);
        }
        final String _tmpVirtualDeviceId;
        if (_cursor.isNull(_cursorIndexOfVirtualDeviceId)) {
          _tmpVirtualDeviceId = null;
        } else {
          _tmpVirtualDeviceId = _cursor.getString(_cursorIndexOfVirtualDeviceId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getString(_cursorIndexOfCategoryId);
        }
        final String _tmpBrandId;
        if (_cursor.isNull(_cursorIndexOfBrandId)) {
          _tmpBrandId = null;
        } else {
          _tmpBrandId = _cursor.getString(_cursorIndexOfBrandId);
        }
        final String _tmpBrandName;
        if (_cursor.isNull(_cursorIndexOfBrandName)) {
          _tmpBrandName = null;
        } else {
          _tmpBrandName = _cursor.getString(_cursorIndexOfBrandName);
        }
        final String _tmpRegion;
        if (_cursor.isNull(_cursorIndexOfRegion)) {
          _tmpRegion = null;
        } else {
          _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
        }
        final String _tmpCodeNum;
        if (_cursor.isNull(_cursorIndexOfCodeNum)) {
          _tmpCodeNum = null;
        } else {
          _tmpCodeNum = _cursor.getString(_cursorIndexOfCodeNum);
        }
        final String _tmpDbVersion;
        if (_cursor.isNull(_cursorIndexOfDbVersion)) {
          _tmpDbVersion = null;
        } else {
          _tmpDbVersion = _cursor.getString(_cursorIndexOfDbVersion);
        }
        final int _tmpCodeRank;
        _tmpCodeRank = _cursor.getInt(_cursorIndexOfCodeRank);
        _result = new Device(_tmpMacAddress,_tmpVirtualDeviceId,_tmpName,_tmpCategoryId,_tmpBrandId,_tmpBrandName,_tmpRegion,_tmpCodeNum,_tmpDbVersion,_tmpCodeRank);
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
  public Device findByDeviceAndCode(final String macAdress, final String virtualDeviceId) {
    // Same query and result as getDevice, including null when nothing matches.
    return getDevice(macAdress, virtualDeviceId);
  }

  // No type converters are needed, because every column maps directly to a String or an int.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
