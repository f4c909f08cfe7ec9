/*
 * Row of swan_record2 holding a server IP with success and fail times; the fields without
 * @ColumnInfo are stored under their own names.
 */
package com.fenrivel.halovpnpro.db.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "swan_record2")
public class ServerRecordBean implements Serializable {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Long recordId;

    public String serverIp;

    public long successTime;

    public long failTime;
}
