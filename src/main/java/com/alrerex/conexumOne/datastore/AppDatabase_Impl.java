/*
 * Defines and opens a six-table SQLite schema through Room and hands out one lazily built DAO
 * object per data-access interface. Room calls createOpenHelper once; the RoomOpenHelper delegate
 * it builds creates, drops, opens and validates the tables, and each DAO implementation receives
 * this database instance to run its queries. createInvalidationTracker names the same six tables
 * so observers are told when rows change, and clearAllTables empties them inside one transaction.
 * The table names and columns in the CREATE statements, the validation maps and the tracker list
 * must be kept in step, or opening an existing database fails validation.
 */
package com.alrerex.conexumOne.datastore;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is filled at most once by its getter; volatile lets a thread
   * that skips the lock still see a fully built object.
   */
  private volatile SettingDao hardwareInfoDao;

  private volatile DeviceDao deviceDao;

  private volatile CodeDao deviceCodeDao;

  private volatile HistoryDao sceneControlDao;

  private volatile FavoriteDao sceneControlKeyDao;

  private volatile ProfileDao deviceTimerDao;

  /**
   * Double-checked locking: the unlocked read serves every call after the first, and the second
   * null test inside synchronized(this) stops two racing threads from each building a
   * DeviceCodeDaoImpl, so all callers share one instance per database.
   */
  @Override
  public CodeDao getCodeDao() {
    if (deviceCodeDao != null) {
      return deviceCodeDao;
    } else {
      synchronized(this) {
        if(deviceCodeDao == null) {
          deviceCodeDao = new DeviceCodeDaoImpl(this);
        }
        return deviceCodeDao;
      }
    }
  }

  /**
   * Same lazy, locked creation as getCodeDao, here building a DeviceDaoImpl into deviceDao.
   */
  @Override
  public DeviceDao getDeviceDao() {
    if (deviceDao != null) {
      return deviceDao;
    } else {
      synchronized(this) {
        if(deviceDao == null) {
          deviceDao = new DeviceDaoImpl(this);
        }
        return deviceDao;
      }
    }
  }

  /**
   * Same pattern, storing a DeviceTimerDaoImpl in deviceTimerDao as the ProfileDao.
   */
  @Override
  public ProfileDao getProfileDao() {
    if (deviceTimerDao != null) {
      return deviceTimerDao;
    } else {
      synchronized(this) {
        if(deviceTimerDao == null) {
          deviceTimerDao = new DeviceTimerDaoImpl(this);
        }
        return deviceTimerDao;
      }
    }
  }

  /**
   * Same pattern, storing a HardwareInfoDaoImpl in hardwareInfoDao as the SettingDao.
   */
  @Override
  public SettingDao getSettingDao() {
    if (hardwareInfoDao != null) {
      return hardwareInfoDao;
    } else {
      synchronized(this) {
        if(hardwareInfoDao == null) {
          hardwareInfoDao = new HardwareInfoDaoImpl(this);
        }
        return hardwareInfoDao;
      }
    }
  }

  /**
   * Same pattern, storing a SceneControlDaoImpl in sceneControlDao as the HistoryDao.
   */
  @Override
  public HistoryDao getHistoryDao() {
    if (sceneControlDao != null) {
      return sceneControlDao;
    } else {
      synchronized(this) {
        if(sceneControlDao == null) {
          sceneControlDao = new SceneControlDaoImpl(this);
        }
        return sceneControlDao;
      }
    }
  }

  /**
   * Same pattern, storing a SceneControlKeyDaoImpl in sceneControlKeyDao as the FavoriteDao.
   */
  @Override
  public FavoriteDao getFavoriteDao() {
    if (sceneControlKeyDao != null) {
      return sceneControlKeyDao;
    } else {
      synchronized(this) {
        if(sceneControlKeyDao == null) {
          sceneControlKeyDao = new SceneControlKeyDaoImpl(this);
        }
        return sceneControlKeyDao;
      }
    }
  }

  /**
   * Deletes every row from all six tables but keeps the tables, so the schema and the identity row
   * in room_master_table stay as they are.
   */
  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, because six deletes would block the UI.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The deletes run as one unit: either all six tables end up empty or none of them change.
      super.beginTransaction();
      // DeviceCode rows go before the Device rows they reference.
      _db.execSQL("DELETE FROM `HardwareInfo`");
      _db.execSQL("DELETE FROM `DeviceCode`");
      _db.execSQL("DELETE FROM `Device`");
      _db.execSQL("DELETE FROM `SceneControl`");
      _db.execSQL("DELETE FROM `SceneControlKey`");
      _db.execSQL("DELETE FROM `DeviceTimer`");
      // Without this mark, endTransaction would roll back every delete above.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE throws; in that case the transaction was never marked successful,
      // so all earlier deletes are rolled back.
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These six names are the tables whose writes notify observers; a table added to the schema
    // but not listed here would change without telling them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "HardwareInfo","Device","DeviceCode","SceneControl","SceneControlKey","DeviceTimer");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 passed to Delegate is the schema version; the two strings after the delegate are the
    // identity hash and the legacy hash that Room compares with the one stored in
    // room_master_table to tell whether the file on disk matches this schema.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // HardwareInfo has a single-column key, so each macAddress can own at most one row; every
        // other column may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `HardwareInfo` (`macAddress` TEXT NOT NULL, `modelNumber` TEXT, `version` TEXT, `token` TEXT, `remoteId` TEXT, `remoteName` TEXT, `masterKey` TEXT, PRIMARY KEY(`macAddress`))");
        // Device is keyed by the pair (macAddress, virtualDeviceId), so one address can hold many
        // devices as long as their virtualDeviceId values differ.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Device` (`macAddress` TEXT NOT NULL, `virtualDeviceId` TEXT NOT NULL, `name` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `brandId` TEXT NOT NULL, `brandName` TEXT NOT NULL, `region` TEXT NOT NULL, `codeNum` TEXT NOT NULL, `dbVersion` TEXT NOT NULL, `codeRank` INTEGER NOT NULL, PRIMARY KEY(`macAddress`, `virtualDeviceId`))");
        // DeviceCode has its own auto-increment codeId key and points at its Device through
        // (macAddress, virtualDeviceId); with ON DELETE CASCADE, deleting a Device row removes its
        // DeviceCode rows, but only while foreign keys are switched on for the connection.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DeviceCode` (`macAddress` TEXT NOT NULL, `virtualDeviceId` TEXT NOT NULL, `codeId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `codeNum` TEXT, `codeType` TEXT, `keyId` TEXT, `irData` TEXT, `stPower` TEXT, `stMode` TEXT, `stFan` TEXT, `stTemp` TEXT, `stSwing` TEXT, `isPrimary` INTEGER, FOREIGN KEY(`macAddress`, `virtualDeviceId`) REFERENCES `Device`(`macAddress`, `virtualDeviceId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SceneControl` (`macAddress` TEXT NOT NULL, `sceneId` TEXT NOT NULL, `sceneName` TEXT NOT NULL, `lastUpdate` TEXT NOT NULL, PRIMARY KEY(`macAddress`, `sceneId`))");
        // The order column is quoted with backticks because ORDER is an SQL keyword; the key
        // (macAddress, sceneId, order) allows one row per position within a scene.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SceneControlKey` (`macAddress` TEXT NOT NULL, `virtualDeviceId` TEXT NOT NULL, `type` INTEGER NOT NULL, `keyId` TEXT NOT NULL, `order` TEXT NOT NULL, `sceneId` TEXT NOT NULL, PRIMARY KEY(`macAddress`, `sceneId`, `order`))");
        // time is part of the key, so the same macAddress and virtualDeviceIdList can hold several
        // rows that differ only in time.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DeviceTimer` (`macAddress` TEXT NOT NULL, `virtualDeviceIdList` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`macAddress`, `virtualDeviceIdList`, `time`))");
        // Room keeps its schema identity in this table; it is created with the others so a fresh
        // database is stamped at once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one identity row, overwriting any earlier
        // one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0561c6d9c43ea515d8c89954e4693fb8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `HardwareInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `Device`");
        _db.execSQL("DROP TABLE IF EXISTS `DeviceCode`");
        _db.execSQL("DROP TABLE IF EXISTS `SceneControl`");
        _db.execSQL("DROP TABLE IF EXISTS `SceneControlKey`");
        _db.execSQL("DROP TABLE IF EXISTS `DeviceTimer`");
        // mCallbacks stays null when no callback was added on the builder, so it is tested before
        // looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the open connection in the base class before anything else uses it.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up change tracking for the tables listed in createInvalidationTracker on this
        // connection before callbacks can write to it.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsHardwareInfo = new HashMap<String, TableInfo.Column>(7);
        // Column arguments are name, declared type, not-null flag and 1-based position in the
        // primary key, where 0 means not part of it; macAddress is 1 because it is the whole key.
        _columnsHardwareInfo.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 1, null, 1));
        _columnsHardwareInfo.put("modelNumber", new TableInfo.Column("modelNumber", "TEXT", false, 0, null, 1));
        _columnsHardwareInfo.put("version", new TableInfo.Column("version", "TEXT", false, 0, null, 1));
        _columnsHardwareInfo.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, 1));
        _columnsHardwareInfo.put("remoteId", new TableInfo.Column("remoteId", "TEXT", false, 0, null, 1));
        _columnsHardwareInfo.put("remoteName", new TableInfo.Column("remoteName", "TEXT", false, 0, null, 1));
        _columnsHardwareInfo.put("masterKey", new TableInfo.Column("masterKey", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHardwareInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHardwareInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHardwareInfo = new TableInfo("HardwareInfo", _columnsHardwareInfo, _foreignKeysHardwareInfo, _indicesHardwareInfo);
        // Reads the column, foreign key and index layout that the database file actually has for
        // this table.
        final TableInfo _existingHardwareInfo = TableInfo.read(_db, "HardwareInfo");
        // Any difference in columns, nullability, key positions, foreign keys or indices fails
        // validation; the message carries both layouts so the difference can be compared.
        if (! _infoHardwareInfo.equals(_existingHardwareInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "HardwareInfo(com.alrerex.conexumOne.model.HardwareInfo).\n"
                  + " Expected:\n" + _infoHardwareInfo + "\n"
                  + " Found:\n" + _existingHardwareInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(10);
        // Positions 1 and 2 on macAddress and virtualDeviceId mirror PRIMARY KEY(`macAddress`,
        // `virtualDeviceId`) in the CREATE statement.
        _columnsDevice.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 1, null, 1));
        _columnsDevice.put("virtualDeviceId", new TableInfo.Column("virtualDeviceId", "TEXT", true, 2, null, 1));
        _columnsDevice.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsDevice.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 0, null, 1));
        _columnsDevice.put("brandId", new TableInfo.Column("brandId", "TEXT", true, 0, null, 1));
        _columnsDevice.put("brandName", new TableInfo.Column("brandName", "TEXT", true, 0, null, 1));
        _columnsDevice.put("region", new TableInfo.Column("region", "TEXT", true, 0, null, 1));
        _columnsDevice.put("codeNum", new TableInfo.Column("codeNum", "TEXT", true, 0, null, 1));
        _columnsDevice.put("dbVersion", new TableInfo.Column("dbVersion", "TEXT", true, 0, null, 1));
        _columnsDevice.put("codeRank", new TableInfo.Column("codeRank", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevice = new TableInfo("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableInfo _existingDevice = TableInfo.read(_db, "Device");
        if (! _infoDevice.equals(_existingDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "Device(com.alrerex.conexumOne.model.Device).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        final HashMap<String, TableInfo.Column> _columnsDeviceCode = new HashMap<String, TableInfo.Column>(13);
        // Here macAddress and virtualDeviceId have position 0 because codeId alone is the key;
        // these two columns are covered by the foreign key instead.
        _columnsDeviceCode.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 0, null, 1));
        _columnsDeviceCode.put("virtualDeviceId", new TableInfo.Column("virtualDeviceId", "TEXT", true, 0, null, 1));
        _columnsDeviceCode.put("codeId", new TableInfo.Column("codeId", "INTEGER", true, 1, null, 1));
        _columnsDeviceCode.put("codeNum", new TableInfo.Column("codeNum", "TEXT", false, 0, null, 1));
        _columnsDeviceCode.put("codeType", new TableInfo.Column("codeType", "TEXT", false, 0, null, 1));
        _columnsDeviceCode.put("keyId", new TableInfo.Column("keyId", "TEXT", false, 0, null, 1));
        _columnsDeviceCode.put("irData", new TableInfo.Column("irData", "TEXT", false, 0, null, 1));
        _columnsDeviceCode.put("stPower", new TableInfo.Column("stPower", "TEXT", false, 0, null, 1));
        _columnsDeviceCode.put("stMode", new TableInfo.Column("stMode", "TEXT", false, 0, null, 1));
        _columnsDeviceCode.put("stFan", new TableInfo.Column("stFan", "TEXT", false, 0, null, 1));
        _columnsDeviceCode.put("stTemp", new TableInfo.Column("stTemp", "TEXT", false, 0, null, 1));
        _columnsDeviceCode.put("stSwing", new TableInfo.Column("stSwing", "TEXT", false, 0, null, 1));
        _columnsDeviceCode.put("isPrimary", new TableInfo.Column("isPrimary", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceCode = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns, matching CASCADE and NO ACTION in the CREATE
        // statement.
        _foreignKeysDeviceCode.add(new TableInfo.ForeignKey("Device", "CASCADE", "NO ACTION",Arrays.asList("macAddress", "virtualDeviceId"),Arrays.asList("macAddress", "virtualDeviceId")));
        final HashSet<TableInfo.Index> _indicesDeviceCode = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceCode = new TableInfo("DeviceCode", _columnsDeviceCode, _foreignKeysDeviceCode, _indicesDeviceCode);
        final TableInfo _existingDeviceCode = TableInfo.read(_db, "DeviceCode");
        if (! _infoDeviceCode.equals(_existingDeviceCode)) {
          return new RoomOpenHelper.ValidationResult(false, "DeviceCode(com.alrerex.conexumOne.model.DeviceCode).\n"
                  + " Expected:\n" + _infoDeviceCode + "\n"
                  + " Found:\n" + _existingDeviceCode);
        }
        final HashMap<String, TableInfo.Column> _columnsSceneControl = new HashMap<String, TableInfo.Column>(4);
        _columnsSceneControl.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 1, null, 1));
        _columnsSceneControl.put("sceneId", new TableInfo.Column("sceneId", "TEXT", true, 2, null, 1));
        _columnsSceneControl.put("sceneName", new TableInfo.Column("sceneName", "TEXT", true, 0, null, 1));
        _columnsSceneControl.put("lastUpdate", new TableInfo.Column("lastUpdate", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSceneControl = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSceneControl = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSceneControl = new TableInfo("SceneControl", _columnsSceneControl, _foreignKeysSceneControl, _indicesSceneControl);
        final TableInfo _existingSceneControl = TableInfo.read(_db, "SceneControl");
        if (! _infoSceneControl.equals(_existingSceneControl)) {
          return new RoomOpenHelper.ValidationResult(false, "SceneControl(com.alrerex.conexumOne.model.SceneControl).\n"
                  + " Expected:\n" + _infoSceneControl + "\n"
                  + " Found:\n" + _existingSceneControl);
        }
        final HashMap<String, TableInfo.Column> _columnsSceneControlKey = new HashMap<String, TableInfo.Column>(6);
        // Key positions follow the declared key order rather than column order: macAddress 1,
        // sceneId 2, order 3, though sceneId is the last column.
        _columnsSceneControlKey.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 1, null, 1));
        _columnsSceneControlKey.put("virtualDeviceId", new TableInfo.Column("virtualDeviceId", "TEXT", true, 0, null, 1));
        _columnsSceneControlKey.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsSceneControlKey.put("keyId", new TableInfo.Column("keyId", "TEXT", true, 0, null, 1));
        _columnsSceneControlKey.put("order", new TableInfo.Column("order", "TEXT", true, 3, null, 1));
        _columnsSceneControlKey.put("sceneId", new TableInfo.Column("sceneId", "TEXT", true, 2, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSceneControlKey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSceneControlKey = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSceneControlKey = new TableInfo("SceneControlKey", _columnsSceneControlKey, _foreignKeysSceneControlKey, _indicesSceneControlKey);
        final TableInfo _existingSceneControlKey = TableInfo.read(_db, "SceneControlKey");
        if (! _infoSceneControlKey.equals(_existingSceneControlKey)) {
          return new RoomOpenHelper.ValidationResult(false, "SceneControlKey(com.alrerex.conexumOne.model.SceneControlKey).\n"
                  + " Expected:\n" + _infoSceneControlKey + "\n"
                  + " Found:\n" + _existingSceneControlKey);
        }
        final HashMap<String, TableInfo.Column> _columnsDeviceTimer = new HashMap<String, TableInfo.Column>(3);
        _columnsDeviceTimer.put("macAddress", new TableInfo.Column("macAddress", "TEXT", true, 1, null, 1));
        // All three DeviceTimer columns form the key, numbered 1 to 3 in the order PRIMARY KEY
        // lists them.
        _columnsDeviceTimer.put("virtualDeviceIdList", new TableInfo.Column("virtualDeviceIdList", "TEXT", true, 2, null, 1));
        _columnsDeviceTimer.put("time", new TableInfo.Column("time", "INTEGER", true, 3, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceTimer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceTimer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceTimer = new TableInfo("DeviceTimer", _columnsDeviceTimer, _foreignKeysDeviceTimer, _indicesDeviceTimer);
        final TableInfo _existingDeviceTimer = TableInfo.read(_db, "DeviceTimer");
        if (! _infoDeviceTimer.equals(_existingDeviceTimer)) {
          return new RoomOpenHelper.ValidationResult(false, "DeviceTimer(com.alrerex.conexumOne.model.DeviceTimer).\n"
                  + " Expected:\n" + _infoDeviceTimer + "\n"
                  + " Found:\n" + _existingDeviceTimer);
        }
        // Reached only when all six tables match, which lets the database open.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "0561c6d9c43ea515d8c89954e4693fb8", "209a1772c74c51cf3051ce2e0947c247");
    // The lower-level helper gets the file name from the Room configuration and sends create, open
    // and upgrade events to the RoomOpenHelper built above.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory chosen in the Room configuration builds the actual SQLite helper, so this method
    // does not depend on one SQLite implementation.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SettingDao.class, HardwareInfoDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(DeviceDao.class, DeviceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(CodeDao.class, DeviceCodeDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(HistoryDao.class, SceneControlDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteDao.class, SceneControlKeyDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ProfileDao.class, DeviceTimerDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
