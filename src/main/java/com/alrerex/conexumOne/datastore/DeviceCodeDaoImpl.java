/*
 * Stores, removes and reads rows of the DeviceCode table through Room on behalf of the CodeDao
 * interface, converting each row to and from a DeviceRecord. The constructor compiles the SQL
 * objects once. insertCodes pushes records through the shared insertion adapter inside one
 * transaction. deleteCodes binds a reusable delete statement, and the three read methods bind a
 * pooled query and copy every cursor row into new DeviceRecord objects. The write path and the
 * read paths follow the same rule for the isPrimary column: it is stored as 1, 0 or NULL and read
 * back as true, false or null.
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

import com.alrerex.conexumOne.model.DeviceRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to access the room database.
 * This has all the methods to manipulate the database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceCodeDaoImpl implements CodeDao {
  // The database that every statement in this class is compiled against and that every transaction
  // is opened on; insertCodes and deleteCodes run their own transactions on it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insertCodes call, so the INSERT text is
  // compiled only once per instance.
  private final EntityInsertionAdapter<DeviceRecord> __insertionAdapterOfDeviceRecord;

  // Reusable DELETE keyed on both macAddress and virtualDeviceId; deleteCodes must acquire it
  // before binding and release it afterwards so later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCodes;

  public DeviceCodeDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Creating the adapter needs the database so it can prepare the statement returned by
    // createQuery when an insert first asks for it.
    this.__insertionAdapterOfDeviceRecord = new EntityInsertionAdapter<DeviceRecord>(__db) {
      @Override
      public String createQuery() {
        // The 13 placeholders follow the column list in order. nullif turns a codeId of 0 into
        // NULL, so an entity with codeId 0 writes NULL there while codeId 7 writes 7. OR ABORT
        // makes a constraint conflict fail the statement with an exception rather than skipping or
        // replacing the row.
        return "INSERT OR ABORT INTO `DeviceCode` (`macAddress`,`virtualDeviceId`,`codeId`,`codeNum`,`codeType`,`keyId`,`irData`,`stPower`,`stMode`,`stFan`,`stTemp`,`stSwing`,`isPrimary`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      // Each placeholder is filled from the matching getter; a null String is bound as SQL NULL
      // instead of being passed to bindString.
      @Override
      public void bind(final SupportSQLiteStatement statement,
          final DeviceRecord entity) {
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
        // codeId is a primitive long and is always bound; the nullif in the INSERT text, not this
        // bind, decides whether 0 is stored as NULL.
        statement.bindLong(3, entity.getCodeId());
        if (entity.getCodeNum() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCodeNum());
        }
        if (entity.getCodeType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCodeType());
        }
        if (entity.getKeyId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getKeyId());
        }
        if (entity.getIrData() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getIrData());
        }
        if (entity.getStPower() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getStPower());
        }
        if (entity.getStMode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getStMode());
        }
        if (entity.getStFan() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStFan());
        }
        if (entity.getStTemp() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getStTemp());
        }
        if (entity.getStSwing() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getStSwing());
        }
        // Maps the nullable Boolean to SQLite's integer form: true becomes 1, false becomes 0 and
        // null stays NULL. The read methods undo this with a "not zero" test.
        final Integer _tmp;
        if (entity.getPrimary() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getPrimary() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp);
        }
      }
    };
    // The deletion and update adapters are created but not kept.
    new EntityDeletionOrUpdateAdapter<DeviceRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DeviceCode` WHERE `codeId` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final DeviceRecord entity) {
        statement.bindLong(1, entity.getCodeId());
      }
    };
    new EntityDeletionOrUpdateAdapter<DeviceRecord>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `DeviceCode` SET `macAddress` = ?,`virtualDeviceId` = ?,`codeId` = ?,`codeNum` = ?,`codeType` = ?,`keyId` = ?,`irData` = ?,`stPower` = ?,`stMode` = ?,`stFan` = ?,`stTemp` = ?,`stSwing` = ?,`isPrimary` = ? WHERE `codeId` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final DeviceRecord entity) {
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
        statement.bindLong(3, entity.getCodeId());
        if (entity.getCodeNum() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCodeNum());
        }
        if (entity.getCodeType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCodeType());
        }
        if (entity.getKeyId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getKeyId());
        }
        if (entity.getIrData() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getIrData());
        }
        if (entity.getStPower() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getStPower());
        }
        if (entity.getStMode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getStMode());
        }
        if (entity.getStFan() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getStFan());
        }
        if (entity.getStTemp() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getStTemp());
        }
        if (entity.getStSwing() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getStSwing());
        }
        final Integer _tmp;
        if (entity.getPrimary() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getPrimary() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp);
        }
        statement.bindLong(14, entity.getCodeId());
      }
    };
    // Shared by every deleteCodes call; it is compiled the first time it is acquired.
    this.__preparedStmtOfDeleteCodes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM DeviceCode WHERE macAddress = (?) and virtualDeviceId=(?)";
      }
    };
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM DeviceCode WHERE macAddress = (?)";
      }
    };
  }

  // Inserts all given records as one unit: if any insert throws, such as an OR ABORT conflict,
  // setTransactionSuccessful is skipped and the whole batch is rolled back. An empty array opens
  // and commits a transaction that changes nothing.
  @Override
  public void insertCodes(final DeviceRecord... deviceCode) {
    // Room's guard that this blocking call is not made from inside a suspending (coroutine)
    // transaction; it runs before any work is done.
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // The adapter binds and executes its one compiled INSERT once per array element, in array
      // order.
      this.__insertionAdapterOfDeviceRecord.insert(deviceCode);
      this.__db.setTransactionSuccessful();
    } finally {
      // Runs even when an insert throws. Ending without the success mark rolls the transaction
      // back, which is what keeps a failed batch from being half-written.
      this.__db.endTransaction();
    }
  }

  @Override
  public void deleteCodes(final String macAddress, final String virtualDeviceId) {
    this.__db.assertNotSuspendingTransaction();
    // Takes the shared statement, or a fresh one if it is already in use; it must be released,
    // which the finally block does.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteCodes.acquire();
    if (macAddress == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, macAddress);
    }
    if (virtualDeviceId == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, virtualDeviceId);
    }
    // Binding is done before the transaction starts, so only the execution itself sits inside the
    // transaction.
    this.__db.beginTransaction();
    try {
      // Returns the number of deleted rows, which this method ignores; zero matches is not an
      // error.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // Released after endTransaction and inside finally, so the statement goes back for reuse
      // even when the delete throws.
      this.__preparedStmtOfDeleteCodes.release(_stmt);
    }
  }

  @Override
  public List<DeviceRecord> getCodes(final String macAddress, final String virtualDeviceId) {
    final String _sql = "SELECT * FROM DeviceCode WHERE macAddress = (?) and virtualDeviceId = (?)";
    // Takes a pooled query object sized for two arguments; releasing it in the finally block
    // returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (macAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, macAddress);
    }
    _argIndex = 2;
    if (virtualDeviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, virtualDeviceId);
    }
    this.__db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal; the cursor
    // stays open until the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, before the loop, rather than per row; a
      // column missing from the result makes this throw before any row is read.
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfVirtualDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "virtualDeviceId");
      final int _cursorIndexOfCodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeId");
      final int _cursorIndexOfCodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "codeNum");
      final int _cursorIndexOfCodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "codeType");
      final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyId");
      final int _cursorIndexOfIrData = CursorUtil.getColumnIndexOrThrow(_cursor, "irData");
      final int _cursorIndexOfStPower = CursorUtil.getColumnIndexOrThrow(_cursor, "stPower");
      final int _cursorIndexOfStMode = CursorUtil.getColumnIndexOrThrow(_cursor, "stMode");
      final int _cursorIndexOfStFan = CursorUtil.getColumnIndexOrThrow(_cursor, "stFan");
      final int _cursorIndexOfStTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "stTemp");
      final int _cursorIndexOfStSwing = CursorUtil.getColumnIndexOrThrow(_cursor, "stSwing");
      final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrimary");
      // Sized from the row count so the list does not need to grow while the rows are added.
      final List<DeviceRecord> _result = new ArrayList<DeviceRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DeviceRecord _item;
        final String _tmpMacAddress;
        // Every String column is checked with isNull first, so SQL NULL becomes a Java null
        // instead of relying on getString's handling of NULL.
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
        final long _tmpAutoGenerateCodeId;
        // codeId is read straight into a primitive long with no null check, matching the
        // always-bound long on the write side.
        _tmpAutoGenerateCodeId = _cursor.getLong(_cursorIndexOfCodeId);
        final String _tmpCodeNum;
        if (_cursor.isNull(_cursorIndexOfCodeNum)) {
          _tmpCodeNum = null;
        } else {
          _tmpCodeNum = _cursor.getString(_cursorIndexOfCodeNum);
        }
        final String _tmpCodeType;
        if (_cursor.isNull(_cursorIndexOfCodeType)) {
          _tmpCodeType = null;
        } else {
          _tmpCodeType = _cursor.getString(_cursorIndexOfCodeType);
        }
        final String _tmpKeyId;
        if (_cursor.isNull(_cursorIndexOfKeyId)) {
          _tmpKeyId = null;
        } else {
          _tmpKeyId = _cursor.getString(_cursorIndexOfKeyId);
        }
        final String _tmpIrData;
        if (_cursor.isNull(_cursorIndexOfIrData)) {
          _tmpIrData = null;
        } else {
          _tmpIrData = _cursor.getString(_cursorIndexOfIrData);
        }
        final String _tmpStPower;
        if (_cursor.isNull(_cursorIndexOfStPower)) {
          _tmpStPower = null;
        } else {
          _tmpStPower = _cursor.getString(_cursorIndexOfStPower);
        }
        final String _tmpStMode;
        if (_cursor.isNull(_cursorIndexOfStMode)) {
          _tmpStMode = null;
        } else {
          _tmpStMode = _cursor.getString(_cursorIndexOfStMode);
        }
        final String _tmpStFan;
        if (_cursor.isNull(_cursorIndexOfStFan)) {
          _tmpStFan = null;
        } else {
          _tmpStFan = _cursor.getString(_cursorIndexOfStFan);
        }
        final String _tmpStTemp;
        if (_cursor.isNull(_cursorIndexOfStTemp)) {
          _tmpStTemp = null;
        } else {
          _tmpStTemp = _cursor.getString(_cursorIndexOfStTemp);
        }
        final String _tmpStSwing;
        if (_cursor.isNull(_cursorIndexOfStSwing)) {
          _tmpStSwing = null;
        } else {
          _tmpStSwing = _cursor.getString(_cursorIndexOfStSwing);
        }
        final Boolean _tmpIsPrimary;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsPrimary)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsPrimary);
        }
        // Reverses the write-side encoding: NULL gives null, 0 gives false, and any other integer,
        // such as 1 or 5, gives true.
        _tmpIsPrimary = _tmp == null ? null : Boolean.valueOf(_tmp.intValue() != 0);
        // Arguments are passed in the same column order used by the INSERT and UPDATE binds;
        // reordering columns requires changing both sides.
        _item = new DeviceRecord(_tmpMacAddress,_tmpVirtualDeviceId,_tmpAutoGenerateCodeId,
            _tmpCodeNum,_tmpCodeType,_tmpKeyId,_tmpIrData,_tmpStPower,_tmpStMode,_tmpStFan,
            _tmpStTemp,_tmpStSwing,_tmpIsPrimary);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released, and both happen even if mapping
      // a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DeviceRecord> getCodesForDevice(final String macAddress,
      final String virtualDeviceId, final String
      codeNum) {
    final String _sql = "SELECT * FROM DeviceCode WHERE macAddress =(?) and virtualDeviceId = (?) and codeNum = (?)";
    // Three placeholders, so the pooled query is acquired with an argument count of 3; the binds
    // below fill positions 1 to 3 in SQL order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (macAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, macAddress);
    }
    _argIndex = 2;
    if (virtualDeviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, virtualDeviceId);
    }
    _argIndex = 3;
    if (codeNum == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, codeNum);
    }
    // The check runs after binding but before the query touches the database.
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfVirtualDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "virtualDeviceId");
      final int _cursorIndexOfCodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeId");
      final int _cursorIndexOfCodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "codeNum");
      final int _cursorIndexOfCodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "codeType");
      final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyId");
      final int _cursorIndexOfIrData = CursorUtil.getColumnIndexOrThrow(_cursor, "irData");
      final int _cursorIndexOfStPower = CursorUtil.getColumnIndexOrThrow(_cursor, "stPower");
      final int _cursorIndexOfStMode = CursorUtil.getColumnIndexOrThrow(_cursor, "stMode");
      final int _cursorIndexOfStFan = CursorUtil.getColumnIndexOrThrow(_cursor, "stFan");
      final int _cursorIndexOfStTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "stTemp");
      final int _cursorIndexOfStSwing = CursorUtil.getColumnIndexOrThrow(_cursor, "stSwing");
      final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrimary");
      // Capacity comes from the cursor's count, so a query with no matches allocates an empty list
      // and skips the loop.
      final List<DeviceRecord> _result = new ArrayList<DeviceRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DeviceRecord _item;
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
        final long _tmpAutoGenerateCodeId;
        _tmpAutoGenerateCodeId = _cursor.getLong(_cursorIndexOfCodeId);
        final String _tmpCodeNum;
        if (_cursor.isNull(_cursorIndexOfCodeNum)) {
          _tmpCodeNum = null;
        } else {
          _tmpCodeNum = _cursor.getString(_cursorIndexOfCodeNum);
        }
        final String _tmpCodeType;
        if (_cursor.isNull(_cursorIndexOfCodeType)) {
          _tmpCodeType = null;
        } else {
          _tmpCodeType = _cursor.getString(_cursorIndexOfCodeType);
        }
        final String _tmpKeyId;
        if (_cursor.isNull(_cursorIndexOfKeyId)) {
          _tmpKeyId = null;
        } else {
          _tmpKeyId = _cursor.getString(_cursorIndexOfKeyId);
        }
        final String _tmpIrData;
        if (_cursor.isNull(_cursorIndexOfIrData)) {
          _tmpIrData = null;
        } else {
          _tmpIrData = _cursor.getString(_cursorIndexOfIrData);
        }
        final String _tmpStPower;
        if (_cursor.isNull(_cursorIndexOfStPower)) {
          _tmpStPower = null;
        } else {
          _tmpStPower = _cursor.getString(_cursorIndexOfStPower);
        }
        final String _tmpStMode;
        if (_cursor.isNull(_cursorIndexOfStMode)) {
          _tmpStMode = null;
        } else {
          _tmpStMode = _cursor.getString(_cursorIndexOfStMode);
        }
        final String _tmpStFan;
        if (_cursor.isNull(_cursorIndexOfStFan)) {
          _tmpStFan = null;
        } else {
          _tmpStFan = _cursor.getString(_cursorIndexOfStFan);
        }
        final String _tmpStTemp;
        if (_cursor.isNull(_cursorIndexOfStTemp)) {
          _tmpStTemp = null;
        } else {
          _tmpStTemp = _cursor.getString(_cursorIndexOfStTemp);
        }
        final String _tmpStSwing;
        if (_cursor.isNull(_cursorIndexOfStSwing)) {
          _tmpStSwing = null;
        } else {
          _tmpStSwing = _cursor.getString(_cursorIndexOfStSwing);
        }
        final Boolean _tmpIsPrimary;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsPrimary)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsPrimary);
        }
        // NULL gives null, zero gives false, and any other stored integer gives true.
        _tmpIsPrimary = _tmp == null ? null : Boolean.valueOf(_tmp.intValue() != 0);
        _item = new DeviceRecord(_tmpMacAddress,_tmpVirtualDeviceId,_tmpAutoGenerateCodeId,
            _tmpCodeNum,_tmpCodeType,_tmpKeyId,_tmpIrData,_tmpStPower,_tmpStMode,_tmpStFan,
            _tmpStTemp,_tmpStSwing,_tmpIsPrimary);
        // Rows are appended in cursor order, which the SQL leaves unspecified.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup mirrors getCodes: close the cursor, then release the pooled query.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DeviceRecord getCode(final String macAddress, final String virtualDeviceId,
      final String keyId) {
    final String _sql = "SELECT * FROM DeviceCode WHERE macAddress = (?) and virtualDeviceId = (?) and keyId = (?)";
    // Argument count 3 matches the three placeholders for macAddress, virtualDeviceId and keyId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (macAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, macAddress);
    }
    _argIndex = 2;
    if (virtualDeviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, virtualDeviceId);
    }
    _argIndex = 3;
    if (keyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyId);
    }
    // Same transaction guard as the other read methods, applied just before the query runs.
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "macAddress");
      final int _cursorIndexOfVirtualDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "virtualDeviceId");
      final int _cursorIndexOfCodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeId");
      final int _cursorIndexOfCodeNum = CursorUtil.getColumnIndexOrThrow(_cursor, "codeNum");
      final int _cursorIndexOfCodeType = CursorUtil.getColumnIndexOrThrow(_cursor, "codeType");
      final int _cursorIndexOfKeyId = CursorUtil.getColumnIndexOrThrow(_cursor, "keyId");
      final int _cursorIndexOfIrData = CursorUtil.getColumnIndexOrThrow(_cursor, "irData");
      final int _cursorIndexOfStPower = CursorUtil.getColumnIndexOrThrow(_cursor, "stPower");
      final int _cursorIndexOfStMode = CursorUtil.getColumnIndexOrThrow(_cursor, "stMode");
      final int _cursorIndexOfStFan = CursorUtil.getColumnIndexOrThrow(_cursor, "stFan");
      final int _cursorIndexOfStTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "stTemp");
      final int _cursorIndexOfStSwing = CursorUtil.getColumnIndexOrThrow(_cursor, "stSwing");
      final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrimary");
      final DeviceRecord _result;
      // moveToFirst returns false on an empty result, which sends control to the null branch
      // instead of reading columns from a cursor with no row.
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
        final long _tmpAutoGenerateCodeId;
        _tmpAutoGenerateCodeId = _cursor.getLong(_cursorIndexOfCodeId);
        final String _tmpCodeNum;
        if (_cursor.isNull(_cursorIndexOfCodeNum)) {
          _tmpCodeNum = null;
        } else {
          _tmpCodeNum = _cursor.getString(_cursorIndexOfCodeNum);
        }
        final String _tmpCodeType;
        if (_cursor.isNull(_cursorIndexOfCodeType)) {
          _tmpCodeType = null;
        } else {
          _tmpCodeType = _cursor.getString(_cursorIndexOfCodeType);
        }
        final String _tmpKeyId;
        if (_cursor.isNull(_cursorIndexOfKeyId)) {
          _tmpKeyId = null;
        } else {
          _tmpKeyId = _cursor.getString(_cursorIndexOfKeyId);
        }
        final String _tmpIrData;
        if (_cursor.isNull(_cursorIndexOfIrData)) {
          _tmpIrData = null;
        } else {
          _tmpIrData = _cursor.getString(_cursorIndexOfIrData);
        }
        final String _tmpStPower;
        if (_cursor.isNull(_cursorIndexOfStPower)) {
          _tmpStPower = null;
        } else {
          _tmpStPower = _cursor.getString(_cursorIndexOfStPower);
        }
        final String _tmpStMode;
        if (_cursor.isNull(_cursorIndexOfStMode)) {
          _tmpStMode = null;
        } else {
          _tmpStMode = _cursor.getString(_cursorIndexOfStMode);
        }
        final String _tmpStFan;
        if (_cursor.isNull(_cursorIndexOfStFan)) {
          _tmpStFan = null;
        } else {
          _tmpStFan = _cursor.getString(_cursorIndexOfStFan);
        }
        final String _tmpStTemp;
        if (_cursor.isNull(_cursorIndexOfStTemp)) {
          _tmpStTemp = null;
        } else {
          _tmpStTemp = _cursor.getString(_cursorIndexOfStTemp);
        }
        final String _tmpStSwing;
        if (_cursor.isNull(_cursorIndexOfStSwing)) {
          _tmpStSwing = null;
        } else {
          _tmpStSwing = _cursor.getString(_cursorIndexOfStSwing);
        }
        final Boolean _tmpIsPrimary;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfIsPrimary)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfIsPrimary);
        }
        // Same isPrimary decoding as the list queries: NULL gives null, 0 gives false, and
        // anything else gives true.
        _tmpIsPrimary = _tmp == null ? null : Boolean.valueOf(_tmp.intValue() != 0);
        _result = new DeviceRecord(_tmpMacAddress,_tmpVirtualDeviceId,_tmpAutoGenerateCodeId,
            _tmpCodeNum,_tmpCodeType,_tmpKeyId,_tmpIrData,_tmpStPower,_tmpStMode,_tmpStFan,
            _tmpStTemp,_tmpStSwing,_tmpIsPrimary);
      } else {
        // A missing row is reported as null rather than as an exception, so callers must check the
        // result.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are cleaned up whether a record, null or an exception
      // leaves the try block.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every column is converted by hand in this class (Strings, a long and the
  // Boolean-to-integer mapping), so no type converter classes are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
