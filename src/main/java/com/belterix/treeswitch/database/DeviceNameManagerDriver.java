/*
 * Static helpers that read and write rows of the device name table, which
 * MyDatabaseHelper.onCreate builds from these same column constants. Every method works on a
 * SQLiteDatabase the caller passes in, so opening the database is the caller's job. Writes put the
 * four values into a ContentValues. Reads copy each row's columns, looked up by name, into a
 * NameManagerBean. Rows can be fetched by key, by address, or all at once.
 */
package com.belterix.treeswitch.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belterix.treeswitch.bean.NameManagerBean;

import java.util.ArrayList;
import java.util.List;

public class DeviceNameManagerDriver {

    public static final String ID = "_id";
    /**
     * The table name is taken from MyDatabaseHelper so the create statement and these queries
     * always name the same table.
     */
    public static final String TABLE_NAME = MyDatabaseHelper.tableName;
    public static final String ADDRESS = "address";
    public static final String ADDTIME = "addtime";
    public static final String UPDATETIME = "updatetime";
    public static final String NAME = "name";


    /*
     * 增加一个model
     */
    public static int add(SQLiteDatabase db, String address, String name, String addTime, String updateTime) {
        // A null or empty name stops the insert before the database is touched. The -1 matches
        // what SQLiteDatabase.insert returns on failure, so callers test a single value.
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(ADDRESS, address);
        values.put(NAME, name);
        values.put(ADDTIME, addTime);
        values.put(UPDATETIME, updateTime);
        // insert returns the new row id as a long, and the cast keeps it only while ids stay
        // within int range.
        return (int) db.insert(TABLE_NAME, null, values);
    }

    //删除
    public static int delete(SQLiteDatabase db, int id) {
        // Returns the number of rows removed, which is 0 when no row has that id.
        return db.delete(TABLE_NAME, ID + "=?", new String[]{String.valueOf(id)});

    }


    /**
     * 修改
     */
    public static int update(SQLiteDatabase db, String address, String name, String addTime, String updateTime, String id) {
        // Same empty-name guard as add. An update count is never negative, so -1 can only mean the
        // name was rejected.
        if (TextUtils.isEmpty(name)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(ADDRESS, address);
        values.put(NAME, name);
        values.put(ADDTIME, addTime);
        values.put(UPDATETIME, updateTime);
        // All four columns are overwritten. A caller that only renames must pass the current
        // address and times again, or those columns take whatever values are passed.
        return db.update(TABLE_NAME, values, ID + "=?", new String[]{String.valueOf(id)});
    }

    //根据id查
    public static NameManagerBean find(SQLiteDatabase db, int id) {
        NameManagerBean bean;
        // A null column list selects every column, so getColumnIndex below can find each constant.
        Cursor cursor = db.query(TABLE_NAME, null, ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor == null) {
            return null;
        }
        // moveToFirst is false when no row matched. The cursor is closed on both branches before
        // returning.
        if (cursor.moveToFirst()) {
            bean = new NameManagerBean();
            bean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));
            bean.setDeviceAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
            bean.setAddTime(cursor.getString(cursor.getColumnIndex(ADDTIME)));
            bean.setUpdateTime(cursor.getString(cursor.getColumnIndex(UPDATETIME)));
            bean.setDeviceName(cursor.getString(cursor.getColumnIndex(NAME)));
            cursor.close();
            return bean;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * 根据地址查询蓝牙
     */
    public static NameManagerBean find(SQLiteDatabase db, String address) {
        NameManagerBean bean;
        // The address must match exactly. If several rows share an address, only the first row the
        // query yields is mapped, and with no ORDER BY that order is SQLite's.
        Cursor cursor = db.query(TABLE_NAME, null, ADDRESS + "=?", new String[]{String.valueOf(address)}, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            bean = new NameManagerBean();
            bean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));
            bean.setDeviceAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
            bean.setAddTime(cursor.getString(cursor.getColumnIndex(ADDTIME)));
            bean.setUpdateTime(cursor.getString(cursor.getColumnIndex(UPDATETIME)));
            bean.setDeviceName(cursor.getString(cursor.getColumnIndex(NAME)));
            cursor.close();
            return bean;
        } else {
            cursor.close();
            return null;
        }
    }


    //查所有
    public static List<NameManagerBean> find(SQLiteDatabase db) {

        NameManagerBean bean;
        List<NameManagerBean> list = new ArrayList<NameManagerBean>();
        // No selection and no ordering, so every row comes back in SQLite's default order.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor == null) {
            // A null cursor yields an empty list rather than null, so callers can iterate without
            // checking.
            return list;
        }
        if (cursor.moveToFirst()) {
            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row, and a plain while on moveToNext would skip it.
            do {
                bean = new NameManagerBean();
                bean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));

                bean.setDeviceAddress(cursor.getString(cursor.getColumnIndex(ADDRESS)));
                bean.setAddTime(cursor.getString(cursor.getColumnIndex(ADDTIME)));
                bean.setUpdateTime(cursor.getString(cursor.getColumnIndex(UPDATETIME)));
                bean.setDeviceName(cursor.getString(cursor.getColumnIndex(NAME)));
                list.add(bean);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

}
