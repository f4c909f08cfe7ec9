/*
 * Room database over two tables, cache entries and server records, stored in the file swanx.db at
 * schema version 1. getInstance builds the database on its first call and returns that same
 * instance on later calls, and the two abstract accessors hand out the DAO for each table.
 */
package com.fenrivel.halovpnpro.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.db.dao.CacheDao;
import app.db.dao.ServerRecordDao;

import com.fenrivel.halovpnpro.db.model.CacheBean;
import com.fenrivel.halovpnpro.db.model.ServerRecordBean;

@Database(entities = {
        CacheBean.class,
        ServerRecordBean.class
}, version = 1)
public abstract class AppDatabase extends RoomDatabase {

    public static AppDatabase instance;

    public abstract CacheDao cacheDao();

    public abstract ServerRecordDao serverRecordDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = buildDatabase(context);
        }
        return instance;
    }

    public static AppDatabase buildDatabase(Context context) {
        return Room.databaseBuilder(context, AppDatabase.class, "swanx.db")
                .build();
    }

}
