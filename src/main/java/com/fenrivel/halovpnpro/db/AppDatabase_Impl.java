/*
 * Room's concrete AppDatabase, wiring the two entity tables swan_cache2 and swan_record2 into
 * Room. When the database opens, the delegate from createOpenDelegate creates the tables on a
 * fresh file, stores the schema identity hash, starts the invalidation tracker on every open and
 * checks the on-disk columns against the expected ones. The invalidation tracker and
 * clearAllTables name the same two tables. The DAO accessors create each DAO implementation once,
 * lazily, and share it across threads.
 */
package com.fenrivel.halovpnpro.db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import app.db.dao.CacheDao;
import app.db.dao.CacheDaoImpl;
import app.db.dao.ServerRecordDao;
import app.db.dao.ServerRecordDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so the unlocked first read in cacheDao() sees a fully built DAO published by another
  // thread; the same holds for _serverRecordDao.
  public volatile CacheDao _cacheDao;

  public volatile ServerRecordDao _serverRecordDao;

  @Override
  @NonNull
  public RoomOpenDelegate createOpenDelegate() {
    // The first argument is the schema version and matches version = 1 on AppDatabase; the first
    // hash string is the same value createAllTables writes into room_master_table, so both must
    // change together whenever a table definition changes.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "e565cc0bf1cb7c20426528e1ce0401e5", "6bfe4b044472025050627f9ff5dde028") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // id is a nullable autoincrement key, time is NOT NULL because CacheBean holds it as a
        // primitive long, and the TEXT columns accept null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `swan_cache2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `time` INTEGER NOT NULL, `type` TEXT, `data` TEXT, `key` TEXT)");
        // successTime and failTime are NOT NULL because ServerRecordBean holds them as primitive
        // longs; serverIp may be null.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `swan_record2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `serverIp` TEXT, `successTime` INTEGER NOT NULL, `failTime` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Keeps a single row holding the identity hash, so a later open can tell whether the
        // stored schema still matches this code.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e565cc0bf1cb7c20426528e1ce0401e5')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the entity tables are dropped; room_master_table stays and is rewritten by
        // createAllTables.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `swan_cache2`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `swan_record2`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking on this connection, which the InvalidationTracker built in
        // createInvalidationTracker needs in order to report writes to the two tables.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Builds the expected TableInfo for each table, reads the real one with TableInfo.read and
      // returns a failure naming the table with both descriptions at the first mismatch;
      // swan_cache2 is checked before swan_record2, and success is returned only when both match.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsSwanCache2 = new HashMap<String, TableInfo.Column>(5);
        // Column arguments are name, type, NOT NULL flag and position in the primary key, where 1
        // marks id as the sole key column and 0 marks columns outside the key.
        _columnsSwanCache2.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSwanCache2.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSwanCache2.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSwanCache2.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSwanCache2.put("key", new TableInfo.Column("key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSwanCache2 = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSwanCache2 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSwanCache2 = new TableInfo("swan_cache2", _columnsSwanCache2, _foreignKeysSwanCache2, _indicesSwanCache2);
        final TableInfo _existingSwanCache2 = TableInfo.read(connection, "swan_cache2");
        // Any difference fails, for example a nullable time column on disk against the NOT NULL
        // expected here, or an extra or missing column.
        if (!_infoSwanCache2.equals(_existingSwanCache2)) {
          return new RoomOpenDelegate.ValidationResult(false, "swan_cache2(com.fenrivel.halovpnpro.db.model.CacheBean).\n"
                  + " Expected:\n" + _infoSwanCache2 + "\n"
                  + " Found:\n" + _existingSwanCache2);
        }
        final Map<String, TableInfo.Column> _columnsSwanRecord2 = new HashMap<String, TableInfo.Column>(4);
        _columnsSwanRecord2.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSwanRecord2.put("serverIp", new TableInfo.Column("serverIp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSwanRecord2.put("successTime", new TableInfo.Column("successTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSwanRecord2.put("failTime", new TableInfo.Column("failTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSwanRecord2 = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSwanRecord2 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSwanRecord2 = new TableInfo("swan_record2", _columnsSwanRecord2, _foreignKeysSwanRecord2, _indicesSwanRecord2);
        final TableInfo _existingSwanRecord2 = TableInfo.read(connection, "swan_record2");
        if (!_infoSwanRecord2.equals(_existingSwanRecord2)) {
          return new RoomOpenDelegate.ValidationResult(false, "swan_record2(com.fenrivel.halovpnpro.db.model.ServerRecordBean).\n"
                  + " Expected:\n" + _infoSwanRecord2 + "\n"
                  + " Found:\n" + _existingSwanRecord2);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views exist, so both maps are empty and only the two entity tables are
    // observed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "swan_cache2","swan_record2");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of both entity tables while leaving the tables themselves in place.
    super.performClear(false, "swan_cache2", "swan_record2");
  }

  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Each DAO implementation reports the type converters it depends on, keyed by its DAO
    // interface.
    _typeConvertersMap.put(CacheDao.class, CacheDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ServerRecordDao.class, ServerRecordDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because there is only schema version 1 and no auto-migration is declared.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public CacheDao cacheDao() {
    // Double-checked locking: the fast path reads without a lock, and the re-check inside
    // synchronized ensures that concurrent first calls create only one CacheDaoImpl.
    if (_cacheDao != null) {
      return _cacheDao;
    } else {
      synchronized(this) {
        if(_cacheDao == null) {
          _cacheDao = new CacheDaoImpl(this);
        }
        return _cacheDao;
      }
    }
  }

  @Override
  public ServerRecordDao serverRecordDao() {
    // Same lazy, locked single creation as cacheDao(), here for ServerRecordDaoImpl.
    if (_serverRecordDao != null) {
      return _serverRecordDao;
    } else {
      synchronized(this) {
        if(_serverRecordDao == null) {
          _serverRecordDao = new ServerRecordDaoImpl(this);
        }
        return _serverRecordDao;
      }
    }
  }
}
