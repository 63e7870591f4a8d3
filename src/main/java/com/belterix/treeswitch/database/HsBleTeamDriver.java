/*
 * Static helpers for the team table, which MyDatabaseHelper creates from these column constants.
 * Each method uses a SQLiteDatabase opened by the caller. HsBleTeam objects are flattened into
 * ContentValues for writes and rebuilt from cursor columns for reads. Rows can be fetched by key,
 * taken as any single row, or listed all or only those whose has_code is "1". A row can also be
 * rewritten whole or renamed by key.
 */
package com.belterix.treeswitch.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.belterix.treeswitch.bean.HsBleTeam;

import java.util.ArrayList;
import java.util.List;

public class HsBleTeamDriver {
    public static final String ID = "_id";
    public static final String TEAMNAME = "team_name";
    public static final String HASCODE="has_code";
    public static final String CODE="code";
    public static final String TABLE_NAME = MyDatabaseHelper.tableName_hsbleteam;

    /**
     * 增加一个model
     */
    public static int add(SQLiteDatabase db, HsBleTeam teamBean) {
        // A null team returns -1. The key is never put, so SQLite assigns the next autoincrement
        // id, and that id is what is returned.
        if(teamBean==null){
            return -1;
        }
        ContentValues values=new ContentValues();
        values.put(TEAMNAME,teamBean.getTeamName());
        values.put(HASCODE,teamBean.getHasCode());
        values.put(CODE,teamBean.getCode());
        return (int) db.insert(TABLE_NAME,null,values);
    }

    //删除
    public static int delete(SQLiteDatabase db, long id) {
        // Both delete overloads match on the _id column and return the count removed. This one
        // turns the number into text for the bind argument.
        return db.delete(TABLE_NAME, ID + "=?", new String[]{String.valueOf(id)});

    }
    //删除
    public static int delete(SQLiteDatabase db, String teamId) {
        // The string is bound as given, so it must hold the numeric id as text to match a row.
        return db.delete(TABLE_NAME, ID + "=?", new String[]{teamId});
    }

    /*
    * 修改
    * */
    public static int update(SQLiteDatabase db, HsBleTeam teamBean ) {
        // The row is chosen by the bean's own _id, and its name, has_code and code are all
        // overwritten. A null bean returns -1 instead of a row count.
        if(teamBean==null){
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(TEAMNAME,teamBean.getTeamName());
        values.put(HASCODE,teamBean.getHasCode());
        values.put(CODE,teamBean.getCode());
        return  db.update(TABLE_NAME, values, ID + "=?", new String[]{String.valueOf(teamBean.get_id())});
    }


    //根据id查询
    public static HsBleTeam find(SQLiteDatabase db, int id) {
        HsBleTeam teamBean;
        Cursor cursor = db.query(TABLE_NAME, null, ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            teamBean = new HsBleTeam();
            teamBean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));
            teamBean.setTeamName(cursor.getString(cursor.getColumnIndex(TEAMNAME)));
            // has_code is read as a string to match its TEXT column, which findAll compares
            // against "1".
            teamBean.setHasCode(cursor.getString(cursor.getColumnIndex(HASCODE)));
            teamBean.setCode(cursor.getString(cursor.getColumnIndex(CODE)));
            cursor.close();
            return teamBean;
        } else {
            cursor.close();
            return null;
        }
    }
    //查询任意一个
    public static HsBleTeam findAnyOne(SQLiteDatabase db) {
        HsBleTeam teamBean;
        // With no filter or ordering, "any one" is whichever row SQLite returns first. The method
        // returns null when the table is empty.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            teamBean = new HsBleTeam();
            teamBean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));
            teamBean.setTeamName(cursor.getString(cursor.getColumnIndex(TEAMNAME)));
            teamBean.setHasCode(cursor.getString(cursor.getColumnIndex(HASCODE)));
            teamBean.setCode(cursor.getString(cursor.getColumnIndex(CODE)));
            cursor.close();
            return teamBean;
        } else {
            cursor.close();
            return null;
        }
    }

    /*
    查所有
     */
    public static List<HsBleTeam> findAll(SQLiteDatabase db){
        // Passing false applies no has_code filter, so every team is listed.
        return findAll(db,false);
    }
    public static List<HsBleTeam> findAll(SQLiteDatabase db,boolean mHasCode){
        // When mHasCode is true, "1" is bound against has_code, so only rows storing exactly that
        // text match. For example, a row holding "1" is listed, while "0" or null is left out.
        Cursor cursor = db.query(TABLE_NAME, null, mHasCode?HASCODE+"=?":null, mHasCode?new String[]{"1"}:null, null, null, null);
        List<HsBleTeam> teams =new ArrayList<>();
        // A null cursor gives an empty list, not null.
        if (cursor == null) {
            return teams;
        }
        if (cursor.moveToFirst()) {
            do {
                HsBleTeam teamBean = new HsBleTeam();
                teamBean.set_id(cursor.getInt(cursor.getColumnIndex(ID)));
                teamBean.setTeamName(cursor.getString(cursor.getColumnIndex(TEAMNAME)));
                teamBean.setHasCode(cursor.getString(cursor.getColumnIndex(HASCODE)));
                teamBean.setCode(cursor.getString(cursor.getColumnIndex(CODE)));
                teams.add(teamBean);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return teams;
    }

    /**
     * 修改
     */
    public static int update(SQLiteDatabase db, int id,String mTeamName) {
        // Only the name column is changed, and the code fields keep their values. An empty name
        // returns -1 without a query.
        if (TextUtils.isEmpty(mTeamName)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(TEAMNAME, mTeamName);
        return db.update(TABLE_NAME, values, ID + "=?", new String[]{String.valueOf(id)});
    }
}
