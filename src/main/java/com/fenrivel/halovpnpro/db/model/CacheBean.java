/*
 * Row of swan_cache2 holding a text payload with a type, a key and a timestamp; the nullable Long
 * id stays null before insert so Room can assign the autoincrement key.
 */
package com.fenrivel.halovpnpro.db.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "swan_cache2")
public class CacheBean implements Serializable {

    private static final long serialVersionUID = -8834359168885826693L;
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public Long cacheId;

    @ColumnInfo(name = "time")
    public long timestamp;

    @ColumnInfo(name = "type")
    public String cacheType;


    @ColumnInfo(name = "data")
    public String cacheData;


    @ColumnInfo(name = "key")
    public String cacheKey;

}
