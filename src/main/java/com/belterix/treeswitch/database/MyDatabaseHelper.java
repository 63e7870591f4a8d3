/*
 * The app's SQLiteOpenHelper, whose database name and version come from Constant. shareInstance
 * creates one helper on first use with the application context, and the static getters hand out
 * its readable or writable database, which LogDao uses. onCreate builds all four tables for a new
 * database. onUpgrade brings an older database forward through each version step it has missed.
 */
package com.belterix.treeswitch.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belterix.treeswitch.app.App;
import com.belterix.treeswitch.bean.TimeTaskBean;
import com.belterix.treeswitch.manage.FirmWareIDManage;
import com.belterix.treeswitch.util.Constant;

import java.util.List;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    private Context mContext;
    /**
     * Cached helper, set on the first shareInstance call and reused after that.
     */
    private static MyDatabaseHelper instance;
    /**
     * The table names are public statics so the driver classes can point at the same tables.
     */
    public static String tableName = "devicenametable";
    public static String tableName_TimingTask = "tableNameTimingTask";
    public static String tableName_hsbleteam = "tableName_hsbleteam";


    /**
     * Shared by onCreate and by the upgrade from below version 5, so new and upgraded databases
     * get an identical team table.
     */
    private static final String HSBLETEAM_TABLE_CREATE =
            "CREATE TABLE " + HsBleTeamDriver.TABLE_NAME + " (" +
                    HsBleTeamDriver.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    HsBleTeamDriver.TEAMNAME + " TEXT, " +
                    HsBleTeamDriver.CODE + " TEXT, " +
                    HsBleTeamDriver.HASCODE + " TEXT); ";

    //日志表，用来存放APP日志
    private static final String CRETE_LOG_TABLE = "CREATE TABLE "+LogDao.TABLE_NAME+" ("+
            LogDao.ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            LogDao.C+" INTEGER, "+
            LogDao.CONTENT +" TEXT);";

    public MyDatabaseHelper(Context context) {
        super(context, Constant.databasename, null, Constant.databasenameversion);
        // The context is kept for onUpgrade, which passes it to FirmWareIDManage.
        mContext=context;
    }

    public static MyDatabaseHelper shareInstance() {
        if (null == instance) {
            // The application context is used, so the cached helper is not tied to whichever
            // component called first.
            instance = new MyDatabaseHelper(App.getAppLicationContext());
        }

        return instance;
    }

    public static SQLiteDatabase getMyReadableDatabase() {
        return MyDatabaseHelper.shareInstance().getReadableDatabase();
    }

    public static SQLiteDatabase getMyWritableDatabase() {
        return MyDatabaseHelper.shareInstance().getWritableDatabase();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(" +

                DeviceNameManagerDriver.ID
                + "          INTEGER PRIMARY KEY AUTOINCREMENT," +
                DeviceNameManagerDriver.ADDRESS + "         NVARCHAR(128)," +

                DeviceNameManagerDriver.NAME + "         NVARCHAR(128)," +
                DeviceNameManagerDriver.ADDTIME + "         timestamp," +
                DeviceNameManagerDriver.UPDATETIME + "   timestamp" +
                ");");

        // The firmware id column is already part of a new table, so only databases older than
        // version 4 need the ALTER below.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName_TimingTask + "(" +

                TimingTaskDriver.ID
                + "          INTEGER PRIMARY KEY AUTOINCREMENT," +
                TimingTaskDriver.FIRMWARE_ID + "         NVARCHAR(128)," +
                TimingTaskDriver.DEVICEADDRESS + "         NVARCHAR(128)," +
                TimingTaskDriver.STARTTIME + "         NVARCHAR(128)," +
                TimingTaskDriver.ENDTIME + "         NVARCHAR(128)," +
                TimingTaskDriver.REPEATDAY + "         NVARCHAR(128)," +

                TimingTaskDriver.ADDTIME + "         timestamp," +
                TimingTaskDriver.STATUS + "         NVARCHAR(128)," +
                TimingTaskDriver.TARGETACTION + "   NVARCHAR(128)," +
                TimingTaskDriver.UP_X + "          INTEGER," +
                TimingTaskDriver.UP_Y + "          INTEGER," +
                TimingTaskDriver.DOWN_K + "          INTEGER," +
                TimingTaskDriver.UPDATETIME + "   timestamp" +
                ");");

        db.execSQL(HSBLETEAM_TABLE_CREATE);

        db.execSQL(CRETE_LOG_TABLE);
    }


    //数据库发生更新（add alter）时都要添加版本号,否则不会执行
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The checks are separate ifs rather than else-ifs, so an old database runs every step it
        // missed, in order. For example, a version 3 database runs all three blocks.
        if (oldVersion < 4) {
            // The column is added before reading the tasks, so the rows read below include the new
            // column.
            db.execSQL("ALTER TABLE " + tableName_TimingTask + " ADD " + TimingTaskDriver.FIRMWARE_ID + " NVARCHAR(128)");
            // Every task is read into memory, deleted, and then added back with its firmware id
            // set.
            List<TimeTaskBean> timeTaskBeens = TimingTaskDriver.findAll(db);
            for (TimeTaskBean bean :
                    timeTaskBeens) {
                TimingTaskDriver.delete(db,bean.getId());
            }
            for (TimeTaskBean bean :
                    timeTaskBeens) {
                // The firmware id is the task id, padded to two characters when shorter: "7"
                // becomes "07", and "12" stays "12". The same value is stored through
                // FirmWareIDManage as both key and value.
                bean.setFirmware_id(bean.getId().length()<2?"0"+bean.getId():bean.getId());
                FirmWareIDManage.INSTANCE.putValue(mContext,bean.getFirmware_id(),bean.getFirmware_id());
                TimingTaskDriver.add(db,bean);
            }

        }
        if(oldVersion < 5){
            // Databases from before version 5 have no team table, so it is created here.
            db.execSQL(HSBLETEAM_TABLE_CREATE);
        }
        if (oldVersion < 6){
            // Databases from before version 6 have no log table, so it is created here.
            db.execSQL(CRETE_LOG_TABLE);
        }
    }

}
