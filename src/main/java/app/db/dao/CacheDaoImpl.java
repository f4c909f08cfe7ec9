/*
 * Implements CacheDao over the swan_cache2 table of a Room database, mapping cacheId to id,
 * timestamp to time, cacheType to type, cacheData to data and cacheKey to key. Each method hands a
 * lambda to DBUtil.performBlocking, which supplies a connection. Writes ask for a writable
 * connection inside a transaction, and the read asks for a read-only one without a transaction.
 * The adapters built in the constructor hold fixed SQL and bind entity fields to its numbered
 * placeholders. insert passes every bean it is given to the insert adapter.
 */
package app.db.dao;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.fenrivel.halovpnpro.db.model.CacheBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("RestrictedApi")
public final class CacheDaoImpl implements CacheDao {
  /**
   * Database that every method runs its statements against; it is set once in the constructor.
   */
  public final RoomDatabase __db;

  public final EntityInsertAdapter<CacheBean> __insertAdapterOfCacheBean;

  public final EntityDeleteOrUpdateAdapter<CacheBean> __deleteAdapterOfCacheBean;

  public final EntityDeleteOrUpdateAdapter<CacheBean> __updateAdapterOfCacheBean;

  public CacheDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds values in the INSERT's column order. Nullable fields become SQL NULL rather than being
    // passed as null text or numbers, while timestamp is always bound as a number.
    this.__insertAdapterOfCacheBean = new EntityInsertAdapter<CacheBean>() {
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CacheBean entity) {
        if (entity.cacheId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.cacheId);
        }
        statement.bindLong(2, entity.timestamp);
        if (entity.cacheType == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.cacheType);
        }
        if (entity.cacheData == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.cacheData);
        }
        if (entity.cacheKey == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.cacheKey);
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT makes a constraint clash, such as a duplicate id, fail the statement with an
        // exception instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `swan_cache2` (`id`,`time`,`type`,`data`,`key`) VALUES (?,?,?,?,?)";
      }
    };
    this.__deleteAdapterOfCacheBean = new EntityDeleteOrUpdateAdapter<CacheBean>() {
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CacheBean entity) {
        if (entity.cacheId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.cacheId);
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `swan_cache2` WHERE `id` = ?";
      }
    };
    // The id is bound twice: placeholder 1 sets the new id and placeholder 6 selects the row in
    // the WHERE clause, so a bean rewrites the row that already carries its own id.
    this.__updateAdapterOfCacheBean = new EntityDeleteOrUpdateAdapter<CacheBean>() {
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CacheBean entity) {
        if (entity.cacheId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.cacheId);
        }
        statement.bindLong(2, entity.timestamp);
        if (entity.cacheType == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.cacheType);
        }
        if (entity.cacheData == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.cacheData);
        }
        if (entity.cacheKey == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.cacheKey);
        }
        if (entity.cacheId == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.cacheId);
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE OR ABORT `swan_cache2` SET `id` = ?,`time` = ?,`type` = ?,`data` = ?,`key` = ? WHERE `id` = ?";
      }
    };
  }

  /**
   * No type converters are needed, since every column maps to a long or a String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteByType(final String type) {
    // The statement is closed in finally, so it is released even when binding or stepping throws.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM swan_cache2 WHERE type = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A null type binds NULL, and type = NULL is never true in SQL, so nothing is deleted.
        if (type == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindText(1, type);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void insert(final CacheBean... beans) {
    // The whole varargs batch runs in one transaction, so if one insert aborts, the beans inserted
    // before it in the same call are rolled back too.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfCacheBean.insert(_connection, beans);
      return null;
    });
  }

  @Override
  public List<CacheBean> getByType(final String type) {
    final String _sql = "SELECT * FROM swan_cache2 WHERE type = ?";
    // Uses a read-only connection with no transaction. It returns an empty list when no row
    // matches, and a null type matches nothing.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (type == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, type);
        }
        // Columns are looked up by name, so the column order of SELECT * does not matter; a
        // missing column throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
        final List<CacheBean> _result = new ArrayList<CacheBean>();
        while (_stmt.step()) {
          final CacheBean _item;
          final Long _tmpId;
          // The id can be NULL in a row, so it is read into a boxed Long, while time is read as a
          // primitive long.
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId);
          }
          _item = new CacheBean();
          _item.cacheId = _tmpId;
          final long _tmpTime;
          _tmpTime = _stmt.getLong(_columnIndexOfTime);
          _item.timestamp = _tmpTime;
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          _item.cacheType = _tmpType;
          final String _tmpData;
          if (_stmt.isNull(_columnIndexOfData)) {
            _tmpData = null;
          } else {
            _tmpData = _stmt.getText(_columnIndexOfData);
          }
          _item.cacheData = _tmpData;
          final String _tmpKey;
          if (_stmt.isNull(_columnIndexOfKey)) {
            _tmpKey = null;
          } else {
            _tmpKey = _stmt.getText(_columnIndexOfKey);
          }
          _item.cacheKey = _tmpKey;
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }
}
