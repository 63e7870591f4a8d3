/*
 * Saves app log entries to the log table and reads them back in pages keyed by pkid. Both methods
 * get the shared database from MyDatabaseHelper themselves. Both catch every exception: saveLog
 * then returns -1, and getLogList returns whatever it had read before the failure.
 */
package com.belterix.treeswitch.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belterix.treeswitch.bean.LogModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogDao {
    public static final String TABLE_NAME = "log_table";
    public static final String ID = "pkid";
    public static final String C = "c";
    public static final String CONTENT = "content";

    public static int saveLog(LogModel log) {
        // id stays -1 when the database is missing or closed, or when the insert throws. Otherwise
        // it is the new pkid from insert.
        int id = -1;
        try {
            SQLiteDatabase db = MyDatabaseHelper.getMyWritableDatabase();
            if (null != db && db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put(C, log.getC());
                values.put(CONTENT, log.getContent());
                id = (int) db.insert(TABLE_NAME, "", values);
            }
        } catch (Exception e) {

        }
        return id;
    }


    public static List<LogModel> getLogList(int curMinPkid, int num, boolean ascendingOdrer) {
        List<LogModel> list = new ArrayList<LogModel>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = MyDatabaseHelper.getMyReadableDatabase();
            if (null != db && db.isOpen()) {
                String sql;
                // Without a positive curMinPkid, the newest num rows are read, highest pkid first.
                if (curMinPkid <= 0) {
                    sql = "select * from " + TABLE_NAME + " order by " + ID + " desc Limit "
                            + num + " Offset 0";
                } else {
                    // With a pkid given, ascending reads the num rows just above it, lowest first.
                    // Otherwise it reads the num rows just below it, highest first. For example,
                    // curMinPkid 50 with num 10 descending reads pkids 49 down to 40.
                    if (ascendingOdrer)
                        sql = "select * from " + TABLE_NAME + " where " + ID + " > "
                                + curMinPkid + " order by " + ID + " ASC Limit " + num + " Offset 0";
                    else
                        sql = "select * from " + TABLE_NAME + " where " + ID + " < "
                                + curMinPkid + " order by " + ID + " desc Limit " + num + " Offset 0";
                }
                cursor = db.rawQuery(sql, null);

                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(ID));
                    long c = cursor.getLong(cursor.getColumnIndex(C));
                    String content = cursor.getString(cursor.getColumnIndex(CONTENT));

                    LogModel model = new LogModel();
                    model.setC(c);
                    model.setContent(content);
                    model.setPkid(id);
                    list.add(model);
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Closes the cursor when reading fails partway, since the normal close above is
            // skipped.
            if (null != cursor) {
                cursor.close();
            }
        }
        // Descending results are reversed, so every page comes back in rising pkid order: the
        // 49..40 example is returned as 40..49. Ascending pages are already in that order.
        if(curMinPkid <= 0 || !ascendingOdrer)
            Collections.reverse(list);
        return list;
    }

}
