/*
 * Runs the timing-task tab against a TreeSwitchStandIn that the app finds and connects to. Each
 * test checks three things together: the rows in the timing-task table, the ids kept in
 * FirmWareIDManage and the FIRMWAREID preference, and the bytes or text the switch receives. setUp
 * resets the singletons and names the switch so no naming dialog interrupts the connection, and
 * tests store rows before connecting so they are in the table when the tab first shows. Grade 1
 * switches get binary entries on the clock characteristic, grade 0 switches text commands on the
 * plain one. Screens opened by tap are closed through waitClosedAndBack so MainActivity is resumed
 * as on a device.
 */
package com.belterix.treeswitch.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belterix.treeswitch.AppHost;
import com.belterix.treeswitch.activity.EditTimingTaskActivity;
import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.TimeTaskBean;
import com.belterix.treeswitch.database.DeviceNameManagerDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.database.TimingTaskDriver;
import com.belterix.treeswitch.manage.FirmWareIDManage;
import com.belterix.treeswitch.standin.TreeSwitchStandIn;
import com.belterix.treeswitch.util.GattAttributes;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.clj.fastble.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Timing tasks of the connected tree switch: the first tab and its edit screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TimingTaskTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private static final String CLOCK = GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG;
    private final AppHost host = new AppHost();
    private TreeSwitchStandIn treeSwitch;
    private MainActivity main;

    @Before
    public void setUp() {
        // Singletons outlive one test's application: start each test on new ones.
        ReflectionHelpers.setField(FirmWareIDManage.INSTANCE, "hashMap", null);
        ReflectionHelpers.setStaticField(MyDatabaseHelper.class, "instance", null);
        // Opened on this test's application after the reset and closed right after, so the app
        // opens the table on its own later.
        SQLiteDatabase db = new MyDatabaseHelper(host.app).getWritableDatabase();
        DeviceNameManagerDriver.add(db, MAC, "Tree", "", ""); // named already: no name dialog
        db.close();
    }

    @After
    public void tearDown() {
        BleManager.getInstance().destroy();
    }

    /** A phone without multiple advertisement and the switch in range: the app connects on its own. */
    private void connectAndOpenTimingTab(int grade) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        // grade picks the command form the switch expects, as the tests below use it: 1 for binary
        // clock entries, 0 for text commands.
        treeSwitch = new TreeSwitchStandIn(MAC, grade);
        treeSwitch.bringIntoRange();
        host.firstStart();
        // Up to 60 seconds, since the scan, the connection and the sync all have to finish;
        // getInstance can be null until the tab exists.
        host.waitFor(() -> {
            RemoteControlFragment f = RemoteControlFragment.getInstance();
            return f != null && f.getCurrentConnectedBleDevice() != null && f.isCurrentDeviceConnected()
                    && host.dialog() == null; // the sync is over
        }, 60000);
        main = (MainActivity) host.current();
        // The add button turns visible only once the timing tab shows with a connected switch,
        // which the wait below relies on.
        main.findViewById(R.id.remotecontrolfragment_dingshirenwu_LinearLayout).performClick();
        host.waitFor(() -> main.findViewById(R.id.timingtask_add).getVisibility() == View.VISIBLE, 20000);
    }

    /**
     * Status "1" is shown as 已开启 and "0" as 已关闭; the action is "1" or "0", and end time and
     * coordinates stay unset.
     */
    private static TimeTaskBean task(String mac, String firmwareId, String time, String days, String action, String status) {
        TimeTaskBean t = new TimeTaskBean();
        t.setDeviceaddress(mac);
        t.setFirmware_id(firmwareId);
        t.setStartTime(time);
        t.setRepeatDay(days);
        t.setTargetAction(action);
        t.setStatus(status);
        return t;
    }

    private void store(TimeTaskBean... tasks) {
        SQLiteDatabase db = new MyDatabaseHelper(host.app).getWritableDatabase();
        for (TimeTaskBean t : tasks) {
            TimingTaskDriver.add(db, t);
            // Each id is also registered with FirmWareIDManage, so it counts as in use and a
            // delete can free it again.
            FirmWareIDManage.INSTANCE.putValue(host.app, t.getFirmware_id(), t.getFirmware_id());
        }
        db.close();
    }

    private List<TimeTaskBean> stored() {
        SQLiteDatabase db = new MyDatabaseHelper(host.app).getWritableDatabase();
        // Only this switch's tasks, so rows stored for the other address never count.
        List<TimeTaskBean> tasks = TimingTaskDriver.find(db, MAC);
        db.close();
        return tasks;
    }

    private View row(int index) {
        // Waits until the row is laid out; getChildAt counts only visible rows, which is enough
        // for the few rows here.
        host.waitFor(() -> ((ListView) main.findViewById(R.id.timingtasklistView)).getChildCount() > index, 20000);
        return ((ListView) main.findViewById(R.id.timingtasklistView)).getChildAt(index);
    }

    private EditTimingTaskActivity tap(View view) {
        view.performClick();
        host.pump();
        // The click starts EditTimingTaskActivity, which the pump brings to the front.
        return (EditTimingTaskActivity) host.current();
    }

    private void pickTime(Activity edit, int hour, int minute) {
        edit.findViewById(R.id.edittimingtaskactivity_starttime).performClick();
        TimePickerDialog picker = (TimePickerDialog) host.dialog();
        // updateTime sets the picker directly, and the positive button reports that time back to
        // the screen.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /** Robolectric's setSelection(int) reports no item view, so the pick goes through the animated form. */
    private void pickAction(Activity edit, int position) {
        ((Spinner) edit.findViewById(R.id.edittimingtaskactivity_chooseTimeAction)).setSelection(position, true);
        // The pump lets the spinner's selection listener run before the next step.
        host.pump();
    }

    /** Waits for the screen to close, then brings the list back to the front as Android does. */
    private void waitClosedAndBack(Activity edit) {
        // The screen finishes on its own once its work is done; up to 20 seconds covers a write
        // the switch answers later.
        host.waitFor(edit::isFinishing, 20000);
        ActivityController<?> closed = host.controllers.get(edit.getClass());
        // Pause the closing screen, resume MainActivity, then stop and destroy the closed one: the
        // order Android uses when returning, so MainActivity's onResume runs as on a device.
        closed.pause();
        host.controllers.get(MainActivity.class).resume();
        closed.stop().destroy();
        host.pump();
    }

    private void waitForWrites(String uuid, int count) {
        // Counts cover the whole test, so callers pass the count before their action plus the
        // writes they expect.
        host.waitFor(() -> treeSwitch.getWrites(uuid).size() >= count, 20000);
    }

    private byte[] lastWrite(String uuid) {
        // Assumes at least one write; callers wait for it first.
        List<byte[]> writes = treeSwitch.getWrites(uuid);
        return writes.get(writes.size() - 1);
    }

    private static byte[] entry(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0x80 becomes the byte -128, matching what the
            // switch received.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void listShowsTheConnectedSwitchsTasksAndNoAddButtonWithoutASwitch() {
        // Two tasks for the connected switch and one for another address, which the list must
        // leave out.
        store(task(MAC, "01", "07:30", "一,三", "1", "1"),
                task(MAC, "02", "22:05", "", "0", "0"),
                task("AA:BB:CC:DD:EE:02", "03", "09:00", "日", "1", "1"));
        connectAndOpenTimingTab(1);
        row(1);
        // Row texts: the time, 开 or 关 for the action, the repeat days joined with spaces instead
        // of commas, and the enabled state.
        List<String> texts = host.visibleTexts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "07:30", "开", "重复:一 三", "已开启", "22:05", "关", "已关闭")));
        // 09:00 belongs to the other switch's task.
        assertFalse(texts.contains("09:00"));
        assertFalse(texts.contains("暂无定时任务"));

        // Once the switch is gone, leaving the tab and coming back shows it without a switch: add
        // hidden and no rows.
        treeSwitch.takeAway();
        host.waitFor(() -> !RemoteControlFragment.getInstance().isCurrentDeviceConnected(), 20000);
        main.findViewById(R.id.fragment_timingtask_yaokongqi_LinearLayout).performClick();
        main.findViewById(R.id.remotecontrolfragment_dingshirenwu_LinearLayout).performClick();
        host.pump();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.timingtask_add).getVisibility());
        assertFalse(host.visibleTexts(main).contains("07:30"));
    }

    @Test
    public void addStoresTheTaskAndWritesItsEntryOrRefuses() {
        // Nine ids in use but no rows, so the next free id is 10 and the limit of ten is reached
        // after one save.
        LocalDataUtil.setValue(host.app, "FIRMWAREID", "01,02,03,04,05,06,07,08,09"); // ids in use
        connectAndOpenTimingTab(1);
        assertTrue(host.visibleTexts(main).contains("暂无定时任务"));
        // Counting from here leaves out any writes the connection and sync made.
        int writesBefore = treeSwitch.getWrites(CLOCK).size();
        EditTimingTaskActivity edit = tap(main.findViewById(R.id.timingtask_add));

        // 00:00 is refused as no valid time, and the screen stays open.
        pickTime(edit, 0, 0);
        pickAction(edit, 1);
        edit.findViewById(R.id.edittimingtaskactivity_save).performClick();
        host.pump();
        assertEquals("请重新选择有效时间", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        pickTime(edit, 7, 30);
        edit.findViewById(R.id.edittimingtaskactivity_yi).performClick();
        edit.findViewById(R.id.edittimingtaskactivity_san).performClick();
        pickAction(edit, 0);
        edit.findViewById(R.id.edittimingtaskactivity_save).performClick();
        waitForWrites(CLOCK, writesBefore + 1);
        assertEquals(writesBefore + 1, treeSwitch.getWrites(CLOCK).size());
        // Entry bytes: id 10, hour 7, minute 30, then 0x0A for 一,三 (bits 1 and 3 set), then 1.
        assertArrayEquals(entry(10, 7, 30, 0x0A, 1), lastWrite(CLOCK));
        waitClosedAndBack(edit);

        TimeTaskBean saved = stored().get(0);
        assertEquals("10", saved.getFirmware_id());
        assertEquals("07:30", saved.getStartTime());
        assertEquals("一,三", saved.getRepeatDay());
        assertEquals("1", saved.getTargetAction());
        assertEquals("1", saved.getStatus());
        // Compared as sets, since the order in which ids are stored is not part of the rule.
        assertEquals(new HashSet<>(Arrays.asList("01", "02", "03", "04", "05", "06", "07", "08", "09", "10")),
                new HashSet<>(Arrays.asList(LocalDataUtil.getStringValue(host.app, "FIRMWAREID").split(","))));
        host.waitFor(() -> host.visibleTexts(main).containsAll(Arrays.asList("07:30", "开", "重复:一 三")), 20000);

        // A second add finds all ten ids taken: it is refused with a toast, and no row and no
        // write follow.
        edit = tap(main.findViewById(R.id.timingtask_add));
        pickTime(edit, 8, 0);
        edit.findViewById(R.id.edittimingtaskactivity_save).performClick();
        host.pump();
        assertEquals("超过10个不能保存", ShadowToast.getTextOfLatestToast());
        // Only one row, because the nine preset ids had no rows.
        assertEquals(1, stored().size());
        assertEquals(writesBefore + 1, treeSwitch.getWrites(CLOCK).size());
    }

    @Test
    public void addRefusedByTheSwitchIsSavedOnceWhenSavedAgain() {
        connectAndOpenTimingTab(1);
        EditTimingTaskActivity edit = tap(main.findViewById(R.id.timingtask_add));
        pickTime(edit, 7, 30);
        // The switch rejects the write, so the screen shows the failure toast and stays open.
        treeSwitch.refuseWrites(true);
        edit.findViewById(R.id.edittimingtaskactivity_save).performClick();
        host.waitFor(() -> "发送指令失败".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertFalse(edit.isFinishing());

        treeSwitch.refuseWrites(false);
        int writesBefore = treeSwitch.getWrites(CLOCK).size();
        edit.findViewById(R.id.edittimingtaskactivity_save).performClick();
        waitForWrites(CLOCK, writesBefore + 1);
        waitClosedAndBack(edit);
        assertEquals(1, stored().size());
        // A single id 01 and a single row show the failed attempt kept neither, and the retry
        // reused 01.
        assertEquals("01", LocalDataUtil.getStringValue(host.app, "FIRMWAREID"));
        // No day was picked, so the day byte is 0.
        assertArrayEquals(entry(1, 7, 30, 0, 1), lastWrite(CLOCK));
    }

    @Test
    public void modifyOpensFilledFromTheTaskAndUpdatesRowAndSwitch() {
        // Stored action "0" opens as spinner position 1; position 0, picked below, stores "1".
        store(task(MAC, "01", "07:30", "一,三", "0", "1"));
        connectAndOpenTimingTab(1);
        int writesBefore = treeSwitch.getWrites(CLOCK).size();
        EditTimingTaskActivity edit = tap(row(0));
        int green = edit.getResources().getColor(R.color.lvse);
        assertEquals("07:30", ((TextView) edit.findViewById(R.id.edittimingtaskactivity_starttime)).getText().toString());
        assertEquals(1, ((Spinner) edit.findViewById(R.id.edittimingtaskactivity_chooseTimeAction)).getSelectedItemPosition());
        assertEquals(green, ((TextView) edit.findViewById(R.id.edittimingtaskactivity_yi)).getCurrentTextColor());
        assertEquals(green, ((TextView) edit.findViewById(R.id.edittimingtaskactivity_san)).getCurrentTextColor());
        // Only the stored days are green; 二 keeps its normal colour.
        assertFalse(green == ((TextView) edit.findViewById(R.id.edittimingtaskactivity_er)).getCurrentTextColor());

        pickTime(edit, 8, 15);
        // Tapping 一 again clears it and 五 is added, giving 三,五 and the day byte 0x28 (bits 3 and
        // 5).
        edit.findViewById(R.id.edittimingtaskactivity_yi).performClick();
        edit.findViewById(R.id.edittimingtaskactivity_wu).performClick();
        pickAction(edit, 0);
        edit.findViewById(R.id.edittimingtaskactivity_save).performClick();
        waitForWrites(CLOCK, writesBefore + 1);
        assertArrayEquals(entry(1, 8, 15, 0x28, 1), lastWrite(CLOCK));
        waitClosedAndBack(edit);

        List<TimeTaskBean> tasks = stored();
        assertEquals(1, tasks.size());
        assertEquals("08:15", tasks.get(0).getStartTime());
        assertEquals("三,五", tasks.get(0).getRepeatDay());
        assertEquals("1", tasks.get(0).getTargetAction());
        // A modify keeps the task's id 01 on the switch and in the table.
        assertEquals("01", tasks.get(0).getFirmware_id());
        host.waitFor(() -> host.visibleTexts(main).contains("08:15"), 20000);
    }

    @Test
    public void deleteRemovesTheRowDisablesTheEntryAndFreesTheId() {
        // store registered 03, so after the delete the FIRMWAREID list is empty again.
        store(task(MAC, "03", "06:00", "二", "1", "1"));
        connectAndOpenTimingTab(1);
        int writesBefore = treeSwitch.getWrites(CLOCK).size();
        EditTimingTaskActivity edit = tap(row(0));
        edit.findViewById(R.id.edittimingtaskactivity_delete).performClick();
        waitForWrites(CLOCK, writesBefore + 1);
        // Delete sends the entry's id with every other byte zero.
        assertArrayEquals(entry(3, 0, 0, 0, 0), lastWrite(CLOCK));
        waitClosedAndBack(edit);

        assertTrue(stored().isEmpty());
        assertEquals("", LocalDataUtil.getStringValue(host.app, "FIRMWAREID"));
        host.waitFor(() -> host.visibleTexts(main).contains("暂无定时任务"), 20000);
    }

    @Test
    public void rowTogglesDisableAndEnableTheEntry() {
        store(task(MAC, "02", "06:45", "日", "1", "1"));
        connectAndOpenTimingTab(1);
        int writesBefore = treeSwitch.getWrites(CLOCK).size();
        // frameLayout_2 disables: the same zeroed entry as a delete, and the status becomes "0".
        row(0).findViewById(R.id.timingtaskfragmentitem_frameLayout_2).performClick();
        waitForWrites(CLOCK, writesBefore + 1);
        assertArrayEquals(entry(2, 0, 0, 0, 0), lastWrite(CLOCK));
        host.waitFor(() -> "0".equals(stored().get(0).getStatus()) && host.visibleTexts(main).contains("已关闭"), 20000);

        // frameLayout_1 enables again with the full entry: 06:45, 0x80 for 日 (bit 7), then 1.
        row(0).findViewById(R.id.timingtaskfragmentitem_frameLayout_1).performClick();
        waitForWrites(CLOCK, writesBefore + 2);
        assertArrayEquals(entry(2, 6, 45, 0x80, 1), lastWrite(CLOCK));
        host.waitFor(() -> "1".equals(stored().get(0).getStatus()) && host.visibleTexts(main).contains("已开启"), 20000);
    }

    @Test
    public void grade0SwitchGetsTextCommandsForAddAndDisable() {
        connectAndOpenTimingTab(0);
        // Grade 0 gets ASCII text on the plain characteristic rather than bytes on the clock one.
        String text = GattAttributes.CHARACTER_UUID;
        int writesBefore = treeSwitch.getWrites(text).size();
        EditTimingTaskActivity edit = tap(main.findViewById(R.id.timingtask_add));
        pickTime(edit, 7, 30);
        edit.findViewById(R.id.edittimingtaskactivity_yi).performClick();
        edit.findViewById(R.id.edittimingtaskactivity_san).performClick();
        edit.findViewById(R.id.edittimingtaskactivity_save).performClick();
        waitForWrites(text, writesBefore + 1);
        TimeTaskBean saved = stored().get(0);
        // The row id is padded to two digits in the command.
        String id = saved.getId().length() < 2 ? "0" + saved.getId() : saved.getId();
        // $CT, the id, 1 for enabled, HHmm, seven day flags (一,三 give 0000101), then 1#.
        assertEquals("$CT" + id + "1" + "0730" + "0000101" + "1#", new String(lastWrite(text)));
        waitClosedAndBack(edit);

        row(0).findViewById(R.id.timingtaskfragmentitem_frameLayout_2).performClick();
        waitForWrites(text, writesBefore + 2);
        // Disabling sends the same command with the enabled digit set to 0.
        assertEquals("$CT" + id + "0" + "0730" + "0000101" + "1#", new String(lastWrite(text)));
        host.waitFor(() -> "0".equals(stored().get(0).getStatus()), 20000);
    }

    @Test
    public void withoutASwitchSaveAndDeleteOnlyToastAndClose() {
        store(task(MAC, "01", "07:30", "一", "1", "1"));
        connectAndOpenTimingTab(1);
        EditTimingTaskActivity edit = tap(row(0));
        treeSwitch.takeAway();
        // The edit screen was opened while connected; the switch leaves before delete is tapped.
        host.waitFor(() -> !RemoteControlFragment.getInstance().isCurrentDeviceConnected(), 20000);
        int writesBefore = treeSwitch.getWrites(CLOCK).size();
        edit.findViewById(R.id.edittimingtaskactivity_delete).performClick();
        host.pump();
        assertEquals("设备已经断开连接,请连接后再试!", ShadowToast.getTextOfLatestToast());
        // The screen closes after the toast without a write; the row stays, as the tap below
        // shows.
        assertTrue(edit.isFinishing());

        treeSwitch.bringIntoRange(); // the app scans again and reconnects
        // Reconnecting includes the sync, so the wait needs both the connection and no dialog.
        host.waitFor(() -> RemoteControlFragment.getInstance().isCurrentDeviceConnected() && host.dialog() == null, 60000);
        waitClosedAndBack(edit);
        edit = tap(row(0));
        treeSwitch.takeAway();
        host.waitFor(() -> !RemoteControlFragment.getInstance().isCurrentDeviceConnected(), 20000);
        writesBefore = treeSwitch.getWrites(CLOCK).size();
        pickTime(edit, 9, 0);
        edit.findViewById(R.id.edittimingtaskactivity_save).performClick();
        host.pump();
        assertEquals("设备已经断开连接,请连接后再试!", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        // Save without a switch writes nothing and leaves the stored start time at 07:30.
        assertEquals(writesBefore, treeSwitch.getWrites(CLOCK).size());
        assertEquals("07:30", stored().get(0).getStartTime());
    }
}
