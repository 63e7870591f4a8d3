/*
 * Stores timed tasks, held as TimeTaskBean objects, in one SQLite table and reads them back. It
 * does this through static methods that each take an already opened SQLiteDatabase from the caller
 * and keep no state of their own. Writes copy the bean's fields into ContentValues under the
 * column-name constants. Reads query all columns and copy each row back into a new bean. Rows are
 * picked by the _id column, by firmware id or by device address. The column-to-field mapping is
 * written out separately in add, the full update and each of the four readers, so a new or renamed
 * column must be changed in all six.
 */
package com.belterix.treeswitch.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belterix.treeswitch.bean.TimeTaskBean;

import java.util.ArrayList;
import java.util.List;

public class TimingTaskDriver {

    /**
     * The table name comes from MyDatabaseHelper, so it is defined in one place.
     */
    public static final String TABLE_NAME = MyDatabaseHelper.tableName_TimingTask;

    /**
     * Column names. The readers look each one up with getColumnIndex, so each must match the
     * table's column name exactly.
     */
    public static final String DOWN_K = "down_k";
    public static final String UP_X = "up_x";
    public static final String UP_Y = "up_y";
    /**
     * Key column for the id-based delete, update and find methods. add never writes it, and the
     * readers turn its int value into the bean's string id.
     */
    public static final String ID = "_id";
    public static final String FIRMWARE_ID = "firmware_id";
    public static final String DEVICEADDRESS = "deviceaddress";
    public static final String STARTTIME = "starttime";
    public static final String ENDTIME = "endtime";
    public static final String REPEATDAY = "repeatDay";
    public static final String ADDTIME = "addtime";
    public static final String UPDATETIME = "updatetime";
    public static final String STATUS = "status";
    public static final String TARGETACTION = "targetaction";


    /**
     * Returns the row id from SQLiteDatabase.insert narrowed to int, or -1 when insert fails. It
     * also returns -1 for a null bean, so the value alone cannot tell these two cases apart. A row
     * id above 2147483647 would wrap when narrowed.
     */
    public static int add(SQLiteDatabase db, TimeTaskBean data) {
        if (data == null) {
            return -1;
        }
        // Every column but _id is set from the bean. A null string from the bean is stored as SQL
        // NULL.
        ContentValues values = new ContentValues();
        values.put(DEVICEADDRESS, data.getDeviceaddress());
        values.put(STARTTIME, data.getStartTime());
        values.put(ENDTIME, data.getEndTime());
        values.put(REPEATDAY, data.getRepeatDay());
        values.put(ADDTIME, data.getAddtime());
        values.put(UPDATETIME, data.getUpdatetime());
        values.put(STATUS, data.getStatus());
        values.put(UP_X, data.getUp_x());
        values.put(UP_Y, data.getUp_y());
        values.put(DOWN_K, data.getDown_k());
        values.put(TARGETACTION, data.getTargetAction());
        values.put(FIRMWARE_ID, data.getFirmware_id());

        return (int) db.insert(TABLE_NAME, null, values);
    }


    /**
     * Returns how many rows were removed, 0 when no row has that id.
     */
    public static int delete(SQLiteDatabase db, int id) {
        String strFilter = ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        return db.delete(TABLE_NAME, strFilter, whereArgs);
    }

    /**
     * Same match as the int form, with the id already in text form. It returns the removed-row
     * count.
     */
    public static int delete(SQLiteDatabase db, String id) {
        String strFilter = ID + "=?";
        String[] whereArgs = new String[]{id};

        return db.delete(TABLE_NAME, strFilter, whereArgs);
    }

    /**
     * Removes every row with this firmware id, which may be more than one, and returns the count.
     */
    public static int deleteByFirmWareId(SQLiteDatabase db, String firmware_id) {
        String strFilter = FIRMWARE_ID + "=?";
        String[] whereArgs = new String[]{firmware_id};
        return db.delete(TABLE_NAME, strFilter, whereArgs);
    }

    /**
     * Overwrites every column but _id on the row whose _id equals the bean's id. It returns the
     * number of rows changed: 0 if no row has that id, or -1 for a null bean.
     */
    public static int update(SQLiteDatabase db, TimeTaskBean data) {
        if (data == null) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put(DEVICEADDRESS, data.getDeviceaddress());
        values.put(STARTTIME, data.getStartTime());
        values.put(ENDTIME, data.getEndTime());
        values.put(REPEATDAY, data.getRepeatDay());
        values.put(ADDTIME, data.getAddtime());
        values.put(UPDATETIME, data.getUpdatetime());
        values.put(STATUS, data.getStatus());
        values.put(TARGETACTION, data.getTargetAction());
        values.put(UP_X, data.getUp_x());
        values.put(UP_Y, data.getUp_y());
        values.put(DOWN_K, data.getDown_k());
        values.put(FIRMWARE_ID, data.getFirmware_id());

        // add does not store the new id in the bean, so the caller must set it from add's result
        // before a bean built for add can be updated here.
        String strFilter = ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(data.getId())};
        return db.update(TABLE_NAME, values, strFilter, whereArgs);
    }

    /**
     * Changes only the status column of one row, leaving the other columns as they were. It
     * returns the changed-row count.
     */
    public static int update(SQLiteDatabase db, int timeId, String status) {
        String strFilter = ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(timeId)};
        ContentValues values = new ContentValues();
        values.put(STATUS, status);
        return db.update(TABLE_NAME, values, strFilter, whereArgs);
    }

    /**
     * Returns the first matching row as a bean, or null when nothing matches or the query gives no
     * cursor. If several rows share the firmware id, the rest are ignored, and which one comes
     * first is left to SQLite because no order is given.
     */
    public static TimeTaskBean findByFirmwareId(SQLiteDatabase db, String firmware_id) {
        TimeTaskBean data = null;
        String strFilter = FIRMWARE_ID + "=?";
        String[] whereArgs = new String[]{firmware_id};

        Cursor cursor = db.query(TABLE_NAME, null, strFilter, whereArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        // moveToFirst is false on an empty result. The cursor is closed on both this path and the
        // one below.
        if (cursor.moveToFirst()) {
            data = new TimeTaskBean();
            // The integer key is turned into text because the bean takes its id as a string, e.g.
            // 12 becomes "12".
            String id = "" + cursor.getInt(cursor.getColumnIndex(ID));
            data.setId(id);
            data.setDeviceaddress(cursor.getString(cursor.getColumnIndex(DEVICEADDRESS)));
            data.setAddtime(cursor.getString(cursor.getColumnIndex(ADDTIME)));
            data.setUpdatetime(cursor.getString(cursor.getColumnIndex(UPDATETIME)));
            data.setEndTime(cursor.getString(cursor.getColumnIndex(ENDTIME)));
            data.setRepeatDay(cursor.getString(cursor.getColumnIndex(REPEATDAY)));
            data.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
            data.setStartTime(cursor.getString(cursor.getColumnIndex(STARTTIME)));
            data.setTargetAction(cursor.getString(cursor.getColumnIndex(TARGETACTION)));
            // The three numeric columns are read with getInt. The rest are read as strings.
            data.setUp_x(cursor.getInt(cursor.getColumnIndex(UP_X)));
            data.setUp_y(cursor.getInt(cursor.getColumnIndex(UP_Y)));
            data.setDown_k(cursor.getInt(cursor.getColumnIndex(DOWN_K)));
            data.setFirmware_id(cursor.getString(cursor.getColumnIndex(FIRMWARE_ID)));

            cursor.close();
            return data;
        }
        cursor.close();
        return null;
    }

    /**
     * Looks up one row by its _id, returning a bean or null under the same rules as
     * findByFirmwareId.
     */
    public static TimeTaskBean find(SQLiteDatabase db, int timeTaskId) {
        TimeTaskBean data = null;
        String strFilter = ID + "=?";
        String[] whereArgs = new String[]{String.valueOf(timeTaskId)};

        Cursor cursor = db.query(TABLE_NAME, null, strFilter, whereArgs, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            data = new TimeTaskBean();
            String id = "" + cursor.getInt(cursor.getColumnIndex(ID));
            data.setId(id);
            data.setDeviceaddress(cursor.getString(cursor.getColumnIndex(DEVICEADDRESS)));
            data.setAddtime(cursor.getString(cursor.getColumnIndex(ADDTIME)));
            data.setUpdatetime(cursor.getString(cursor.getColumnIndex(UPDATETIME)));
            data.setEndTime(cursor.getString(cursor.getColumnIndex(ENDTIME)));
            data.setRepeatDay(cursor.getString(cursor.getColumnIndex(REPEATDAY)));
            data.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
            data.setStartTime(cursor.getString(cursor.getColumnIndex(STARTTIME)));
            data.setTargetAction(cursor.getString(cursor.getColumnIndex(TARGETACTION)));
            data.setUp_x(cursor.getInt(cursor.getColumnIndex(UP_X)));
            data.setUp_y(cursor.getInt(cursor.getColumnIndex(UP_Y)));
            data.setDown_k(cursor.getInt(cursor.getColumnIndex(DOWN_K)));
            data.setFirmware_id(cursor.getString(cursor.getColumnIndex(FIRMWARE_ID)));

            cursor.close();
            return data;
        }
        cursor.close();
        return null;
    }

    /**
     * Gathers every row for one device address into a list, in the order the query returns them.
     * The list is empty, never null, when nothing matches or no cursor comes back.
     */
    public static List<TimeTaskBean> find(SQLiteDatabase db, String deviceAddress) {
        TimeTaskBean data = null;
        String strFilter = DEVICEADDRESS + "=?";
        String[] whereArgs = new String[]{String.valueOf(deviceAddress)};
        Cursor cursor = db.query(TABLE_NAME, null, strFilter, whereArgs, null, null, null);

        List<TimeTaskBean> list = new ArrayList<TimeTaskBean>();
        if (cursor == null) {
            return list;
        }

        if (cursor.moveToFirst()) {
            // Each pass reads the current row and then advances. moveToNext returns false after
            // the last row and ends the loop, so a three-row result adds three beans.
            for (; ; ) {
                data = new TimeTaskBean();
                String id = "" + cursor.getInt(cursor.getColumnIndex(ID));
                data.setId(id);
                data.setDeviceaddress(cursor.getString(cursor.getColumnIndex(DEVICEADDRESS)));
                data.setAddtime(cursor.getString(cursor.getColumnIndex(ADDTIME)));
                data.setUpdatetime(cursor.getString(cursor.getColumnIndex(UPDATETIME)));
                data.setEndTime(cursor.getString(cursor.getColumnIndex(ENDTIME)));
                data.setRepeatDay(cursor.getString(cursor.getColumnIndex(REPEATDAY)));
                data.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
                data.setStartTime(cursor.getString(cursor.getColumnIndex(STARTTIME)));
                data.setTargetAction(cursor.getString(cursor.getColumnIndex(TARGETACTION)));
                data.setUp_x(cursor.getInt(cursor.getColumnIndex(UP_X)));
                data.setUp_y(cursor.getInt(cursor.getColumnIndex(UP_Y)));
                data.setDown_k(cursor.getInt(cursor.getColumnIndex(DOWN_K)));
                data.setFirmware_id(cursor.getString(cursor.getColumnIndex(FIRMWARE_ID)));
                // A new bean is made for each row, so list entries never share an object.
                list.add(data);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Same as the device-address find but with no filter, so it returns every stored task.
     */
    public static List<TimeTaskBean> findAll(SQLiteDatabase db) {
        TimeTaskBean data = null;
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

        List<TimeTaskBean> list = new ArrayList<TimeTaskBean>();
        if (cursor == null) {
            return list;
        }

        if (cursor.moveToFirst()) {
            for (; ; ) {
                data = new TimeTaskBean();
                String id = "" + cursor.getInt(cursor.getColumnIndex(ID));
                data.setId(id);
                data.setDeviceaddress(cursor.getString(cursor.getColumnIndex(DEVICEADDRESS)));
                data.setAddtime(cursor.getString(cursor.getColumnIndex(ADDTIME)));
                data.setUpdatetime(cursor.getString(cursor.getColumnIndex(UPDATETIME)));
                data.setEndTime(cursor.getString(cursor.getColumnIndex(ENDTIME)));
                data.setRepeatDay(cursor.getString(cursor.getColumnIndex(REPEATDAY)));
                data.setStatus(cursor.getString(cursor.getColumnIndex(STATUS)));
                data.setStartTime(cursor.getString(cursor.getColumnIndex(STARTTIME)));
                data.setTargetAction(cursor.getString(cursor.getColumnIndex(TARGETACTION)));
                data.setUp_x(cursor.getInt(cursor.getColumnIndex(UP_X)));
                data.setUp_y(cursor.getInt(cursor.getColumnIndex(UP_Y)));
                data.setDown_k(cursor.getInt(cursor.getColumnIndex(DOWN_K)));
                data.setFirmware_id(cursor.getString(cursor.getColumnIndex(FIRMWARE_ID)));
                list.add(data);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
        return list;
    }

}
