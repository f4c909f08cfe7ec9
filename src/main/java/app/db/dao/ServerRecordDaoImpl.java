/*
 * Implements ServerRecordDao over the swan_record2 table, mapping recordId to id and serverIp,
 * successTime and failTime to columns of the same names. Each method passes a lambda to
 * DBUtil.performBlocking. insert and deleteByServerIp run on a writable connection inside a
 * transaction, and the three queries run on a read-only connection without one. The queries share
 * one row-to-bean mapping. getBestRecords and getWorstRecords rank rows by the gap between
 * successTime and failTime, in opposite directions, and getByServerIps builds its SQL at call time
 * because its placeholder count follows the list size.
 */
package app.db.dao;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.fenrivel.halovpnpro.db.model.ServerRecordBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("RestrictedApi")
public final class ServerRecordDaoImpl implements ServerRecordDao {
  /**
   * Database that every method runs its statements against; it is set once in the constructor.
   */
  public final RoomDatabase __db;

  public final EntityInsertAdapter<ServerRecordBean> __insertAdapterOfServerRecordBean;

  public final EntityDeleteOrUpdateAdapter<ServerRecordBean> __deleteAdapterOfServerRecordBean;

  public final EntityDeleteOrUpdateAdapter<ServerRecordBean> __updateAdapterOfServerRecordBean;

  public ServerRecordDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds values in the INSERT's column order. A null recordId or serverIp becomes SQL NULL, and
    // both times are always bound as numbers.
    this.__insertAdapterOfServerRecordBean = new EntityInsertAdapter<ServerRecordBean>() {
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ServerRecordBean entity) {
        if (entity.recordId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.recordId);
        }
        if (entity.serverIp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.serverIp);
        }
        statement.bindLong(3, entity.successTime);
        statement.bindLong(4, entity.failTime);
      }

      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT turns a constraint clash, such as a duplicate id, into an exception instead of
        // replacing the existing row.
        return "INSERT OR ABORT INTO `swan_record2` (`id`,`serverIp`,`successTime`,`failTime`) VALUES (?,?,?,?)";
      }
    };
    this.__deleteAdapterOfServerRecordBean = new EntityDeleteOrUpdateAdapter<ServerRecordBean>() {
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ServerRecordBean entity) {
        if (entity.recordId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.recordId);
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `swan_record2` WHERE `id` = ?";
      }
    };
    // recordId is bound at placeholder 1 for the SET and again at 5 for the WHERE, so the row
    // whose id equals the bean's id has all four columns rewritten.
    this.__updateAdapterOfServerRecordBean = new EntityDeleteOrUpdateAdapter<ServerRecordBean>() {
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ServerRecordBean entity) {
        if (entity.recordId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.recordId);
        }
        if (entity.serverIp == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.serverIp);
        }
        statement.bindLong(3, entity.successTime);
        statement.bindLong(4, entity.failTime);
        if (entity.recordId == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.recordId);
        }
      }

      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE OR ABORT `swan_record2` SET `id` = ?,`serverIp` = ?,`successTime` = ?,`failTime` = ? WHERE `id` = ?";
      }
    };
  }

  /**
   * Every column maps to a long or a String, so no converters are listed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final ServerRecordBean... beans) {
    // The whole varargs batch shares one transaction, so an aborted insert rolls back the beans
    // inserted before it in the same call.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfServerRecordBean.insert(_connection, beans);
      return null;
    });
  }

  @Override
  public List<ServerRecordBean> getByServerIps(final List<String> serverIps) {
    // The SQL needs one placeholder per IP. For example, three IPs give IN (?,?,?), bound at
    // indexes 1 to 3 below.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM swan_record2 WHERE serverIp IN (");
    // A null list still gets one placeholder, which is bound NULL below; serverIp IN (NULL) is
    // never true, so the result is empty.
    final int _inputSize = serverIps == null ? 1 : serverIps.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (serverIps == null) {
          _stmt.bindNull(_argIndex);
        } else {
          // Placeholders are filled in list order. A null element binds NULL and matches no row,
          // and a duplicate IP does not duplicate rows because IN only tests membership.
          for (String _item : serverIps) {
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindText(_argIndex, _item);
            }
            _argIndex++;
          }
        }
        // Columns are found by name, so the order of SELECT * does not matter; a missing column
        // throws.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverIp");
        final int _columnIndexOfSuccessTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "successTime");
        final int _columnIndexOfFailTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failTime");
        final List<ServerRecordBean> _result = new ArrayList<ServerRecordBean>();
        while (_stmt.step()) {
          final ServerRecordBean _item_1;
          final Long _tmpId;
          // The id can be NULL in a row and is read as a boxed Long, while successTime and
          // failTime are read as primitives.
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId);
          }
          _item_1 = new ServerRecordBean();
          _item_1.recordId = _tmpId;
          final String _tmpServerIp;
          if (_stmt.isNull(_columnIndexOfServerIp)) {
            _tmpServerIp = null;
          } else {
            _tmpServerIp = _stmt.getText(_columnIndexOfServerIp);
          }
          _item_1.serverIp = _tmpServerIp;
          final long _tmpSuccessTime;
          _tmpSuccessTime = _stmt.getLong(_columnIndexOfSuccessTime);
          _item_1.successTime = _tmpSuccessTime;
          final long _tmpFailTime;
          _tmpFailTime = _stmt.getLong(_columnIndexOfFailTime);
          _item_1.failTime = _tmpFailTime;
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteByServerIp(final String serverIp) {
    // A null serverIp binds NULL, and serverIp = NULL is never true, so nothing is deleted;
    // otherwise every row with that IP is removed.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM swan_record2 WHERE serverIp = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (serverIp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverIp);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public List<ServerRecordBean> getBestRecords(final int number) {
    // Keeps rows whose successTime is positive and above failTime, with the largest gap first. For
    // example, rows (5, 2) and (1, 0) have gaps of 3 and 1, so the first comes first, and a row
    // (4, 4) is left out. The count is capped by number: in SQLite a negative limit means no cap,
    // and 0 gives an empty list. Rows with equal gaps come back in no guaranteed order.
    final String _sql = "SELECT * FROM swan_record2 where successTime > failTime and successTime > 0 order by successTime - failTime DESC limit ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, number);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverIp");
        final int _columnIndexOfSuccessTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "successTime");
        final int _columnIndexOfFailTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failTime");
        final List<ServerRecordBean> _result = new ArrayList<ServerRecordBean>();
        // Each row becomes a new bean, and an empty list is returned when no row qualifies.
        while (_stmt.step()) {
          final ServerRecordBean _item;
          final Long _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId);
          }
          _item = new ServerRecordBean();
          _item.recordId = _tmpId;
          final String _tmpServerIp;
          if (_stmt.isNull(_columnIndexOfServerIp)) {
            _tmpServerIp = null;
          } else {
            _tmpServerIp = _stmt.getText(_columnIndexOfServerIp);
          }
          _item.serverIp = _tmpServerIp;
          final long _tmpSuccessTime;
          _tmpSuccessTime = _stmt.getLong(_columnIndexOfSuccessTime);
          _item.successTime = _tmpSuccessTime;
          final long _tmpFailTime;
          _tmpFailTime = _stmt.getLong(_columnIndexOfFailTime);
          _item.failTime = _tmpFailTime;
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<ServerRecordBean> getWorstRecords(final int number) {
    // The mirror of getBestRecords keeps rows with a positive failTime above successTime, with the
    // largest failTime minus successTime first. For example, (0, 6) with a gap of 6 comes before
    // (3, 5) with a gap of 2, and a row (2, 1) is excluded.
    final String _sql = "SELECT * FROM swan_record2 where failTime > successTime and failTime > 0 order by failTime - successTime DESC limit ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, number);
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverIp");
        final int _columnIndexOfSuccessTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "successTime");
        final int _columnIndexOfFailTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failTime");
        final List<ServerRecordBean> _result = new ArrayList<ServerRecordBean>();
        while (_stmt.step()) {
          final ServerRecordBean _item;
          final Long _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId);
          }
          _item = new ServerRecordBean();
          _item.recordId = _tmpId;
          final String _tmpServerIp;
          if (_stmt.isNull(_columnIndexOfServerIp)) {
            _tmpServerIp = null;
          } else {
            _tmpServerIp = _stmt.getText(_columnIndexOfServerIp);
          }
          _item.serverIp = _tmpServerIp;
          final long _tmpSuccessTime;
          _tmpSuccessTime = _stmt.getLong(_columnIndexOfSuccessTime);
          _item.successTime = _tmpSuccessTime;
          final long _tmpFailTime;
          _tmpFailTime = _stmt.getLong(_columnIndexOfFailTime);
          _item.failTime = _tmpFailTime;
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }
}
