/*
 * Exercises the database drivers and LogDao directly on the helper's writable database, with no
 * activity involved. setUp clears the helper's static instance so getMyWritableDatabase builds one
 * for this test's application. Each test then adds rows, reads them back through the drivers'
 * finders and checks the row counts that update and delete return, with -1 as the answer for a
 * null bean or an empty name.
 */
package com.belterix.treeswitch.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.bean.LogModel;
import com.belterix.treeswitch.bean.NameManagerBean;
import com.belterix.treeswitch.bean.TimeTaskBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The tables that the timing-task, name, 2.4G group and log screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // The shared helper outlives one test's application: start each test on a new one.
        ReflectionHelpers.setStaticField(MyDatabaseHelper.class, "instance", null);
        // Opened after the reset, so the database belongs to this test's application.
        db = MyDatabaseHelper.getMyWritableDatabase();
    }

    @Test
    public void helperCreatesItsFourTables() {
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table, SQLite's own included, so the checks use contains
        // rather than an exact list.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        // Only the first check carries the whole list as its failure message.
        assertTrue(tables.toString(), tables.contains("devicenametable"));
        assertTrue(tables.contains("tableNameTimingTask"));
        assertTrue(tables.contains("tableName_hsbleteam"));
        assertTrue(tables.contains("log_table"));
    }

    @Test
    public void timingTasksAreAddedFoundUpdatedAndDeleted() {
        // add returns the new row's id, which find later reports as a string.
        int id = TimingTaskDriver.add(db, task("AA:BB:CC:DD:EE:01", "01", "07:30"));
        TimingTaskDriver.add(db, task("AA:BB:CC:DD:EE:02", "02", "08:00"));

        // Lookup by address returns only this switch's tasks; the second row has another address.
        List<TimeTaskBean> mine = TimingTaskDriver.find(db, "AA:BB:CC:DD:EE:01");
        assertEquals(1, mine.size());
        TimeTaskBean found = mine.get(0);
        assertEquals(String.valueOf(id), found.getId());
        assertEquals("07:30", found.getStartTime());
        assertEquals("一,三,日", found.getRepeatDay());
        assertEquals(500, found.getUp_x());
        // findByFirmwareId looks a task up by its id on the switch, not by its row id.
        assertEquals("01", TimingTaskDriver.findByFirmwareId(db, "01").getFirmware_id());

        found.setStartTime("21:15");
        found.setTargetAction("1");
        // Both update forms return the number of rows changed; the second sets only the status of
        // the row with that id.
        assertEquals(1, TimingTaskDriver.update(db, found));
        assertEquals(1, TimingTaskDriver.update(db, id, "0"));
        TimeTaskBean changed = TimingTaskDriver.find(db, id);
        assertEquals("21:15", changed.getStartTime());
        assertEquals("1", changed.getTargetAction());
        assertEquals("0", changed.getStatus());

        assertEquals(1, TimingTaskDriver.delete(db, String.valueOf(id)));
        // Lookup by id gives null, not an empty bean, once the row is gone.
        assertNull(TimingTaskDriver.find(db, id));
        assertEquals(1, TimingTaskDriver.deleteByFirmWareId(db, "02"));
        assertTrue(TimingTaskDriver.findAll(db).isEmpty());
        // A null bean is refused with -1 instead of throwing.
        assertEquals(-1, TimingTaskDriver.add(db, null));
    }

    @Test
    public void deviceNamesAreStoredByAddressAndEmptyNamesRefused() {
        int id = DeviceNameManagerDriver.add(db, "AA:BB:CC:DD:EE:01", "客厅", "t1", "t1");
        // An empty name is refused on add, and a null name on update, each with -1.
        assertEquals(-1, DeviceNameManagerDriver.add(db, "AA:BB:CC:DD:EE:02", "", "t1", "t1"));
        assertEquals(-1, DeviceNameManagerDriver.update(db, "AA:BB:CC:DD:EE:01", null, "t1", "t2", String.valueOf(id)));

        assertEquals(1, DeviceNameManagerDriver.update(db, "AA:BB:CC:DD:EE:01", "卧室", "t1", "t2", String.valueOf(id)));
        NameManagerBean bean = DeviceNameManagerDriver.find(db, "AA:BB:CC:DD:EE:01");
        assertEquals("卧室", bean.getDeviceName());
        // Lookup by id and by address reach the same row.
        assertEquals(id, DeviceNameManagerDriver.find(db, id).get_id());
        // Only one row exists, so the refused add left nothing behind.
        assertEquals(1, DeviceNameManagerDriver.find(db).size());
        assertNull(DeviceNameManagerDriver.find(db, "AA:BB:CC:DD:EE:02"));
    }

    @Test
    public void teamsAreFilteredByPairingAndRenamed() {
        // The first team is paired (hasCode "1" with a code), the second is not.
        int paired = HsBleTeamDriver.add(db, team("组一", "07 a3 1f", "1"));
        int unpaired = HsBleTeamDriver.add(db, team("组二", "", "0"));

        assertEquals(2, HsBleTeamDriver.findAll(db).size());
        // With true, findAll keeps only the paired team; without the flag it returned both.
        List<HsBleTeam> withCode = HsBleTeamDriver.findAll(db, true);
        assertEquals(1, withCode.size());
        assertEquals("07 a3 1f", withCode.get(0).getCode());

        // Renaming to an empty name is refused with -1.
        assertEquals(-1, HsBleTeamDriver.update(db, unpaired, ""));
        assertEquals(1, HsBleTeamDriver.update(db, unpaired, "组三"));
        assertEquals("组三", HsBleTeamDriver.find(db, unpaired).getTeamName());

        HsBleTeam cleared = HsBleTeamDriver.find(db, paired);
        cleared.setHasCode("0");
        cleared.setCode("");
        // Updating the whole bean with hasCode "0" and no code unpairs it, so the filtered list
        // empties.
        assertEquals(1, HsBleTeamDriver.update(db, cleared));
        assertTrue(HsBleTeamDriver.findAll(db, true).isEmpty());

        assertEquals(1, HsBleTeamDriver.delete(db, String.valueOf(paired)));
        // findAnyOne returns the one team left after the delete.
        assertEquals(unpaired, HsBleTeamDriver.findAnyOne(db).get_id());
    }

    @Test
    public void logPagesComeBackInAscendingOrder() {
        for (int i = 1; i <= 100; i++) {
            LogModel log = new LogModel();
            // saveLog returns the new pkid, so the loop proves ids 1 to 100 follow insertion
            // order.
            log.setC(i * 1000L);
            log.setContent("log " + i);
            assertEquals(i, LogDao.saveLog(log));
        }
        // Start 0 with false gives the newest 20 (81 to 100); a start pkid with false gives the 20
        // below it (81 gives 61 to 80); with true, the 15 above it (80 gives 81 to 95). Every page
        // comes back in ascending pkid order.
        assertPkids(LogDao.getLogList(0, 20, false), 81, 100);
        assertPkids(LogDao.getLogList(81, 20, false), 61, 80);
        assertPkids(LogDao.getLogList(80, 15, true), 81, 95);
        // The last of those 15 is pkid 95, carrying the content written when i was 95.
        assertEquals("log 95", LogDao.getLogList(80, 15, true).get(14).getContent());
        assertEquals(-1, LogDao.saveLog(null));
    }

    private static void assertPkids(List<LogModel> logs, int first, int last) {
        // The size is checked first, so a short page fails with a clear count; then each pkid must
        // rise by one from first.
        assertEquals(last - first + 1, logs.size());
        for (int i = 0; i < logs.size(); i++) {
            assertEquals(first + i, logs.get(i).getPkid());
        }
    }

    /**
     * Builds an enabled task (status "1") for the given switch and switch-side id, with fixed
     * days, action and coordinates that the assertions read back.
     */
    private static TimeTaskBean task(String address, String firmwareId, String start) {
        TimeTaskBean bean = new TimeTaskBean();
        bean.setDeviceaddress(address);
        bean.setFirmware_id(firmwareId);
        bean.setStartTime(start);
        bean.setEndTime(start);
        bean.setRepeatDay("一,三,日");
        bean.setStatus("1");
        bean.setTargetAction("0");
        bean.setUp_x(500);
        bean.setUp_y(300);
        return bean;
    }

    private static HsBleTeam team(String name, String code, String hasCode) {
        HsBleTeam team = new HsBleTeam();
        team.setTeamName(name);
        team.setCode(code);
        team.setHasCode(hasCode);
        return team;
    }
}
