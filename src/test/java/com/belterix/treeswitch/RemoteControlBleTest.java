/*
 * Drives the whole app under Robolectric against simulated BLE switches. Each test builds one or
 * more TreeSwitchStandIn objects, brings them into range, starts the app through AppHost and waits
 * until the remote-control view shows the connected switch with no sync dialog open. Tests then
 * act on views of MainActivity or DeviceScanActivity and check the bytes or text the app wrote to
 * the switch's characteristics, along with the resulting views, dialogs, preferences and database
 * rows. Time passes through host.waitFor polling or through idle, which moves the main looper's
 * clock in 100 ms steps. The constructor and tearDown set and reset process-wide state, so each
 * test starts from the same point.
 */
package com.belterix.treeswitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belterix.treeswitch.activity.DeviceScanActivity;
import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.NameManageListActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.NameManagerBean;
import com.belterix.treeswitch.bean.TimeTaskBean;
import com.belterix.treeswitch.database.DeviceNameManagerDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.database.TimingTaskDriver;
import com.belterix.treeswitch.standin.TreeSwitchStandIn;
import com.belterix.treeswitch.standin.UpdateServerStandIn;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.GattAttributes;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.mylhyl.acp.AcpActivity;
import com.tencent.download.Downloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote control over Bluetooth LE against stand-in tree switches: scan, pick, connect, the
 * sync after connecting, control, signal, photo, update check and the switch going away. The
 * phone has no multiple-advertisement support, so the app takes the BLE path.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RemoteControlBleTest {
    /**
     * MAC_A is the switch every startConnected call names "客厅" and connects; MAC_B is a second
     * switch, found only while scanning.
     */
    private static final String MAC_A = "C8:FD:19:00:00:0A";
    private static final String MAC_B = "C8:FD:19:00:00:0B";
    /**
     * Path the update check requests; updateCheckOffersAppThenFirmware expects it to be the only
     * request the server sees.
     */
    private static final String CONFIG = "/common/config/bin_config_file.txt";

    /**
     * A new AppHost per test, since JUnit builds a fresh instance of the class for each test
     * method.
     */
    private final AppHost host = new AppHost();
    private final UpdateServerStandIn server;

    /**
     * Runs once per test, before the test method, so everything set here is in place before the
     * app starts.
     */
    public RemoteControlBleTest() throws Exception {
        // With multiple-advertisement support reported as absent, the app takes the BLE path that
        // all these tests exercise.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        server = new UpdateServerStandIn();
        // Static override that points Downloader at the local server; tearDown clears it so a
        // later test cannot reach a closed server.
        Downloader.hostOverride = server.getHost();
    }

    @After
    public void tearDown() {
        // BleManager is a process-wide singleton, so it is destroyed here to keep this test's BLE
        // state out of the next test.
        BleManager.getInstance().destroy();
        Downloader.hostOverride = null;
        server.close();
    }

    // The scan screen lists each switch once, saved names, the connected one, the label.
    @Test
    public void scanListsEachSwitchOnceWithSavedNameAndConnectedMark() {
        // Switch A is connected and named first, so its row is expected with the connected suffix.
        startConnected(1);
        saveName(MAC_B, "书房");
        new TreeSwitchStandIn(MAC_B, 1).bringIntoRange();
        // A third switch at another address advertises deviceNames[1] and has no saved name, so
        // its row is expected to read TreeSwitch_S.
        new TreeSwitchStandIn(Constant.deviceNames[1], "C8:FD:19:00:00:0C", 1).bringIntoRange();
        DeviceScanActivity scan = openScan();
        // Waiting for three rows and then letting more advertisements arrive checks that repeats
        // add no rows. The rows come back sorted, so discovery order does not matter.
        List<String> all = rowsOnceSettled(scan, 3);
        assertEquals(list("TreeSwitch_S", "书房", "客厅(已连接)"), all);
        // While a scan runs, the button shows the stop label.
        assertEquals("停止", label(scan));

        // The first click stops the scan and flips the label back. The second click restarts it,
        // and the restarted scan must rebuild the same three rows.
        scan.findViewById(R.id.devicescanactivity_scan).performClick();
        host.pump();
        assertEquals("搜索", label(scan));
        scan.findViewById(R.id.devicescanactivity_scan).performClick();
        host.waitFor(() -> "停止".equals(label(scan)), 5000);
        assertEquals(all, rowsOnceSettled(scan, 3));
        // After 11 s of looper time with no click, the running scan has ended on its own and the
        // label is back to search.
        idle(11000);
        assertEquals("搜索", label(scan));
    }

    // "广播名" chosen in the settings row scans by the name deviceNames[0] only.
    @Test
    public void scanByAdvertisedNameFromSettingsRow() {
        startConnected(1);
        // Opens the settings row and then the scan-mode row. Item 1 of its dialog stores the
        // advertised-name mode in the saomiaofangshi preference.
        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        tap(R.id.fragment_shezhi_saomiaofangshi_LinearLayout);
        shadowOf((AlertDialog) host.dialog()).clickOnItem(1);
        host.pump();
        assertEquals("广播名", LocalDataUtil.getStringValue(host.app, LocalDataUtil.saomiaofangshi));
        tap(R.id.fragment_shezhi_yaokongqi_LinearLayout);
        new TreeSwitchStandIn(MAC_B, 1).bringIntoRange();
        new TreeSwitchStandIn(Constant.deviceNames[1], "C8:FD:19:00:00:0C", 1).bringIntoRange();
        DeviceScanActivity scan = openScan();
        // Only two rows appear, because the switch advertising deviceNames[1] is filtered out.
        // MAC_B has no saved name in this test, so it shows its advertised name.
        assertEquals(list("TreeSwitch", "客厅(已连接)"), rowsOnceSettled(scan, 2));
    }

    // The phone's state on opening the scan screen; the permission tip's OK asks (Acp).
    @Test
    public void scanScreenTakesThePhonesStatePaths() {
        startConnected(1);
        // With location permission denied, opening the scan screen shows the tip dialog instead of
        // scanning.
        shadowOf(host.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceScanActivity scan = openScan();
        assertTrue(host.visibleTexts(scan).contains("温馨提示:"));
        // Once the permission is granted, the tip's request goes through and the scan starts,
        // which flips the label to stop.
        host.allowPermissions();
        host.waitFor(() -> "停止".equals(label(scan)), 5000);
        // Each branch closes its scan screen with the back view, so the next openScan creates a
        // new one.
        scan.findViewById(R.id.devicescanactivity_back).performClick();

        // With Bluetooth off, opening the scan screen turns the adapter back on but starts no
        // scan, so the label stays at search.
        BluetoothAdapter.getDefaultAdapter().disable();
        DeviceScanActivity off = openScan();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("搜索", label(off));
        off.findViewById(R.id.devicescanactivity_back).performClick();

        // With the GPS provider off, a dialog offers location settings. Its positive button starts
        // the location-source settings screen for a result.
        shadowOf(host.app.getSystemService(android.location.LocationManager.class))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        DeviceScanActivity noGps = openScan();
        assertTrue(host.visibleTexts(noGps).contains("需要位置信息支持,现在设置?"));
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(noGps).getNextStartedActivityForResult().intent.getAction());
        noGps.findViewById(R.id.devicescanactivity_back).performClick();

        // Without the BLE system feature, the negative button of the unsupported-device dialog
        // finishes the scan screen.
        shadowOf(host.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        DeviceScanActivity noBle = openScan();
        assertTrue(host.visibleTexts(noBle).contains("你的移动设备不支持BLE,请更换设备再使用"));
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertTrue(noBle.isFinishing());
    }

    // A row tap goes back to the remote control, which connects; the naming dialog saves.
    @Test
    public void pickedSwitchConnectsAndGetsItsName() {
        startConnected(1);
        TreeSwitchStandIn b = new TreeSwitchStandIn(MAC_B, 1);
        b.bringIntoRange();
        DeviceScanActivity scan = openScan();
        rowsOnceSettled(scan, 2);
        ListView list = scan.findViewById(R.id.devicescanactivity_listview);
        // Row order follows discovery order, so the row holding MAC_B is found by its address
        // before it is clicked.
        int row = MAC_B.equals(((BleDevice) list.getAdapter().getItem(0)).getMac()) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The connection and the naming dialog both take simulated link time; 20 s bounds the wait
        // for both together.
        host.waitFor(() -> b.isConnected() && host.dialog() != null
                && host.dialog().findViewById(R.id.add_fri_dialog_saveTextView) != null, 20000);
        // Picking a row closes the scan screen before control returns to the remote-control view.
        assertTrue(scan.isFinishing());
        ((EditText) host.dialog().findViewById(R.id.add_fri_dialog_edittext)).setText("卧室");
        host.tapInDialog(R.id.add_fri_dialog_saveTextView);
        // Saving stores the name under the MAC in the device-name table and closes the dialog.
        // Once the sync ends, the header shows the new name.
        host.waitFor(() -> "卧室".equals(savedName(MAC_B)) && host.dialog() == null && !syncing(), 10000);
        assertEquals("卧室", text(R.id.remotecontrolfragment_wuji_connected_deviceName_TextView));
    }

    // The scan's progress dialog closes once the switch is found, also when another
    // screen's fragment was made while it showed.
    @Test
    public void scanDialogClosesAfterAnotherFragmentWasMade() {
        // The name is stored and the switch is created but kept out of range, so the first start
        // leaves the scan progress dialog up.
        saveName(MAC_A, "客厅");
        TreeSwitchStandIn a = new TreeSwitchStandIn(MAC_A, 1);
        host.firstStart();
        host.waitFor(() -> scanDialogShowing(), 5000);
        // Another activity starts over the app while that dialog shows. NEW_TASK is required
        // because the start comes from the application context.
        host.app.startActivity(new Intent(host.app, NameManageListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        // Only now does the switch advertise. The dialog must still close once the connection and
        // sync finish and a firmware version is stored.
        a.bringIntoRange();
        host.waitFor(() -> a.isConnected() && !syncing()
                && !LocalDataUtil.getStringValue(host.app, LocalDataUtil.CURRENT_FIRMWARE_VERSION).isEmpty(), 20000);
        assertFalse(scanDialogShowing());
    }

    // Grade 1: levels, time, stored tasks, version and mode; the sync dialog closes.
    @Test
    public void grade1SyncAfterConnecting() {
        TreeSwitchStandIn a = new TreeSwitchStandIn(MAC_A, 1);
        // The PWM value holds two big-endian levels: 0x00FA is 250 and 0x01F3 is 499. The bars
        // hold a hundred times the level, so 25000 and 49900.
        a.setValue(GattAttributes.CHARACTER_UUID_PWM_CONFIG, new byte[]{0, (byte) 250, 1, (byte) 0xF3});
        // The mode text 1 is expected back in the SWITCHFUNCTION preference after the sync.
        a.setValue(GattAttributes.CHARACTER_UUID_MODE_CONFIG, "1".getBytes());
        // The tasks are stored before the app starts, so the sync after connecting sends both.
        addTask("3", "08:30", "一,三", "1");
        addTask("5", "21:05", "日", "0");
        startConnected(a);
        assertEquals(25000, bar(R.id.remotecontrolfragment_wuji_connected_seekbar_up).getProgress());
        assertEquals(49900, bar(R.id.remotecontrolfragment_wuji_connected_seekbar_down).getProgress());
        // Exactly one time write is expected per sync.
        List<byte[]> time = a.getWrites(GattAttributes.CHARACTER_UUID_CURRENTTIME_CONFIG);
        assertEquals(1, time.size());
        // The time text is six digits followed by a two-digit day number from 01 to 07.
        assertTrue(new String(time.get(0)).matches("\\d{6}0[1-7]"));
        List<byte[]> tasks = a.getWrites(GattAttributes.CHARACTER_UUID_CLOCKTIME_CONFIG);
        assertEquals(2, tasks.size());
        // Each task is five bytes: firmware id, hour, minute, day bitmask and action. The two
        // listed days give 2 + 8 = 10, the single day of the second task gives 128, and 21:05
        // becomes 21 and 5.
        assertArrayEquals(new byte[]{3, 8, 30, 2 + 8, 1}, tasks.get(0));
        assertArrayEquals(new byte[]{5, 21, 5, (byte) 128, 0}, tasks.get(1));
        // The sync stores the version read from the switch and the mode text in preferences.
        assertEquals("A1.0.0", LocalDataUtil.getStringValue(host.app, LocalDataUtil.CURRENT_FIRMWARE_VERSION));
        assertEquals("1", LocalDataUtil.getStringValue(host.app, LocalDataUtil.SWITCHFUNCTION));
        assertFalse(syncing());
    }

    // Grade 0: "$SL" status read, "$TC" time, one "$CT" per stored task.
    @Test
    public void grade0SyncAfterConnecting() {
        TreeSwitchStandIn a = new TreeSwitchStandIn(MAC_A, 0);
        // A grade 0 switch carries status text on its single characteristic. The sync reads it,
        // and the fields 250 and 499 in it set the bars to 25000 and 49900.
        a.setValue(GattAttributes.CHARACTER_UUID, "$SL11250499,,,,,,,#".getBytes());
        int id = addTask("3", "08:30", "一,日", "1");
        startConnected(a);
        // Two text writes are expected, the time first and then the one stored task.
        host.waitFor(() -> texts(a).size() == 2, 5000);
        List<String> writes = texts(a);
        assertTrue(writes.get(0), writes.get(0).matches("\\$TC\\d{7},,,,,,,,#"));
        // The task text is $CT, the row id padded to two digits (7 becomes 07, 12 stays 12), then
        // 1, the start time without its colon, seven day flags with the first and last set for the
        // two listed days, the action 1, and #.
        assertEquals("$CT" + (id < 10 ? "0" + id : "" + id) + "1" + "0830" + "1000001" + "1" + "#", writes.get(1));
        assertEquals(25000, bar(R.id.remotecontrolfragment_wuji_connected_seekbar_up).getProgress());
        assertEquals(49900, bar(R.id.remotecontrolfragment_wuji_connected_seekbar_down).getProgress());
        assertEquals(R.mipmap.power_on, drawableId(R.id.remotecontrolfragment_wuji_connected_power_ImageView));
        // The stored command rebuilds the current levels as $CP followed by 250 and 499.
        assertEquals("$CP250499,,,,,,,,,#", LocalDataUtil.getStringValue(host.app, LocalDataUtil.CURRENT_ZHILING));

        // Reconnected, the switch gets the time and the stored task again.
        a.takeAway();
        host.waitFor(() -> !a.isConnected(), 5000);
        a.bringIntoRange();
        // Writes three and four follow the first two, so the write list is kept across
        // connections. A full sync must run again after reconnecting.
        host.waitFor(() -> texts(a).size() >= 4, 30000);
        assertTrue(texts(a).get(2), texts(a).get(2).matches("\\$TC\\d{7},,,,,,,,#"));
        assertEquals(writes.get(1), texts(a).get(3));
    }

    // Grade 1: power, the three presets and the sliders write PWM bytes; the UI follows.
    @Test
    public void grade1ControlWritesPwm() {
        TreeSwitchStandIn a = new TreeSwitchStandIn(MAC_A, 1);
        // The initial levels are 100 and 100, which differ from every value written below, so each
        // tap produces a new write.
        a.setValue(GattAttributes.CHARACTER_UUID_PWM_CONFIG, new byte[]{0, 100, 0, 100});
        startConnected(a);
        int power = R.id.remotecontrolfragment_wuji_connected_power_ImageView;
        int warm = R.id.remotecontrolfragment_wuji_connected_nuanguang_TextView;
        int neutral = R.id.remotecontrolfragment_wuji_connected_zhongxingguang_TextView;
        int cold = R.id.remotecontrolfragment_wuji_connected_lengguang_TextView;
        // A power tap from the on state writes all zeros and shows the off image. The second tap
        // writes 0x01F3, which is 499, for both channels.
        assertPwm(a, power, new byte[]{0, 0, 0, 0});
        assertEquals(R.mipmap.power_off, drawableId(power));
        assertPwm(a, power, new byte[]{1, (byte) 0xF3, 1, (byte) 0xF3});
        assertEquals(R.mipmap.power_on, drawableId(power));
        // The presets as levels are 0x03E7 = 999 for both channels, then 10 and 499, then 25 and
        // 25. Only the tapped preset keeps the highlight colour.
        assertPwm(a, warm, new byte[]{3, (byte) 0xE7, 3, (byte) 0xE7});
        assertTrue(highlighted(warm) && !highlighted(neutral));
        assertPwm(a, neutral, new byte[]{0, 10, 1, (byte) 0xF3});
        assertTrue(highlighted(neutral) && !highlighted(warm));
        assertPwm(a, cold, new byte[]{0, 25, 0, 25});
        // The last levels are also stored as comma-separated text.
        assertEquals("25,25", LocalDataUtil.getStringValue(host.app, LocalDataUtil.CURRENT_ZHILING_NEW));

        SeekBar up = bar(R.id.remotecontrolfragment_wuji_connected_seekbar_up);
        // The count is taken before the drag, because a drag sends several writes and at least
        // five new ones are awaited.
        int before = a.getWrites(GattAttributes.CHARACTER_UUID_PWM_CONFIG).size();
        drag(up, 0.75f);
        host.waitFor(() -> a.getWrites(GattAttributes.CHARACTER_UUID_PWM_CONFIG).size() >= before + 5, 5000);
        // Progress divided by 100 gives the level, which lands between 600 and 900 at three
        // quarters of the track. The last write splits it into high and low bytes: 750 is 0x02EE,
        // giving 2 and 0xEE, while the other channel stays at 25.
        int level = up.getProgress() / 100;
        assertTrue(level > 600 && level < 900);
        assertArrayEquals(new byte[]{(byte) (level >> 8), (byte) level, 0, 25}, lastPwm(a));
        assertEquals(level + ",25", LocalDataUtil.getStringValue(host.app, LocalDataUtil.CURRENT_ZHILING_NEW));
    }

    // Grade 0: presets, power and sliders write "$CP...#" text; the preset plays its sound.
    @Test
    public void grade0ControlWritesTextAndPlaysSound() {
        List<org.robolectric.shadows.ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer's shadow as the player is created, so the test can check which
        // raw resource the preset plays.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TreeSwitchStandIn a = new TreeSwitchStandIn(MAC_A, 0);
        a.setValue(GattAttributes.CHARACTER_UUID, "$SL01,,,,,,,#".getBytes());
        startConnected(a);
        // Waits for the sync's first text write before tapping, so the preset write comes after
        // it.
        host.waitFor(() -> texts(a).size() >= 1, 5000);
        int warm = R.id.remotecontrolfragment_wuji_connected_nuanguang_TextView;
        tap(warm);
        host.waitFor(() -> highlighted(warm), 5000);
        // The warm preset as text puts 999 in both channels.
        assertEquals("$CP999999,,,,,,,,,#", last(texts(a)));
        host.waitFor(() -> !players.isEmpty() && players.get(0).getSourceResId() != 0, 5000);
        assertEquals(R.raw.global, players.get(0).getSourceResId());

        // Dragging the lower bar to a quarter of its track keeps the first field at 999 and writes
        // the new level as three digits, so level 250 gives $CP999250. The preset highlight goes
        // away.
        drag(bar(R.id.remotecontrolfragment_wuji_connected_seekbar_down), 0.25f);
        host.waitFor(() -> !last(texts(a)).startsWith("$CP999999"), 5000);
        int level = bar(R.id.remotecontrolfragment_wuji_connected_seekbar_down).getProgress() / 100;
        assertEquals(String.format("$CP999%03d,,,,,,,,,#", level), last(texts(a)));
        assertFalse(highlighted(warm));

        tap(R.id.remotecontrolfragment_wuji_connected_power_ImageView);
        host.waitFor(() -> drawableId(R.id.remotecontrolfragment_wuji_connected_power_ImageView) == R.mipmap.power_off, 5000);
        // Power off writes both fields as 000 and switches the image to off.
        assertEquals("$CP000000,,,,,,,,,#", last(texts(a)));
    }

    // The RSSI read shows in the signal value and bars.
    @Test
    public void signalShowsTheReadRssi() {
        TreeSwitchStandIn a = startConnected(1);
        // The next RSSI the app reads is shown in parentheses, and at -48 the first signal bar is
        // visible.
        a.setRssi(-48);
        host.waitFor(() -> "(-48)".equals(text(R.id.remotecontrolfragment_wuji_connected_signalvalue_TextView)), 5000);
        assertTrue(view(R.id.remotecontrolfragment_wuji_connected_signal_ImageView_1).isShown());
    }

    // The photo area offers camera and gallery; the cropped picture is saved and shown.
    @Test
    public void photoFromCameraOrGalleryIsCroppedSavedAsMacJpgAndShown() throws Exception {
        startConnected(1);
        MainActivity main = host.get(MainActivity.class);
        // The app saves the photo in the images folder under the switch's MAC plus .jpg.
        File saved = new File(Constant.images + MAC_A + ".jpg");
        tap(R.id.remotecontrolfragment_wuji_connected_tuan_RelativeLayout);
        AlertDialog menu = (AlertDialog) host.dialog();
        assertEquals("拍照", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        host.pump();
        // The camera permission is requested through AcpActivity. After granting it, the test
        // replies with a result array of zeros (0 is PERMISSION_GRANTED), which lets the capture
        // intent go out.
        AcpActivity asking = host.get(AcpActivity.class);
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        assertEquals(list(android.Manifest.permission.CAMERA), list(asked));
        shadowOf(host.app).grantPermissions(asked);
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode, asked, new int[1]);
        Intent capture = lastForResult(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output is named after the connected switch's MAC.
        assertEquals(MAC_A + ".jpg", output.getLastPathSegment());
        // The folder may not exist yet in Robolectric's file system.
        saved.getParentFile().mkdirs();
        java.nio.file.Files.write(saved.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8}); // the camera's file
        // A successful capture leads to a new request whose data is the captured file's URI.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(output, lastForResult(main).getData());
        // The file is removed so that the later exists wait proves the gallery path wrote it
        // again.
        saved.delete();
        host.pump();

        tap(R.id.remotecontrolfragment_wuji_connected_tuan_RelativeLayout);
        menu = (AlertDialog) host.dialog();
        assertEquals("从相册获取", menu.getListView().getAdapter().getItem(1));
        shadowOf(menu).clickOnItem(1);
        // The gallery choice asks for a pick from external images. The picked URI then leads to a
        // crop request with a 250-pixel output returned as data.
        Intent pick = lastForResult(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Intent crop = lastForResult(main);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picture, crop.getData());
        assertEquals(250, crop.getIntExtra("outputX", 0));
        assertTrue(crop.getBooleanExtra("return-data", false));
        // A 250 by 250 bitmap of one colour is returned as the crop result.
        Bitmap cropped = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xff00aa00);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // Once the file is saved, the tag prompt over the photo hides and the image view no longer
        // shows the default background.
        host.waitFor(saved::exists, 5000);
        host.waitFor(() -> !view(R.id.remotecontrolfragment_wuji_connected_dianjituandetag_LinearLayout).isShown(), 5000);
        assertTrue(drawableId(R.id.remotecontrolfragment_wuji_connected_tuan_ImageView) != R.drawable.photobackground);
    }

    // The update check fetches the config for the switch and offers app, then firmware.
    @Test
    public void updateCheckOffersAppThenFirmware() {
        // The config reports app version 2 and firmware 1.0.1, and neither update is forced.
        server.put(CONFIG, "{\"app_version\":2,\"app_mustUpdate\":0,\"bin_version\":\"1.0.1\",\"bin_mustUpdate\":0}");
        startConnected(1);
        host.waitFor(() -> host.dialog() instanceof AlertDialog, 10000);
        // Exactly one request reaches the server, and it is for the config path.
        assertEquals(list(CONFIG), server.getRequests());
        MainActivity main = host.get(MainActivity.class);
        assertTrue(host.visibleTexts(main).contains("请去应用宝升级APP"));
        AlertDialog app = (AlertDialog) host.dialog();
        assertEquals("去吧", app.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Declining the app dialog moves on to the firmware dialog.
        app.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.pump();
        assertTrue(host.visibleTexts(main).contains("请使用dodo助手升级固件"));
    }

    // The switch goes away; the next action shows the disconnected view, and "好的"
    // reconnects once it is back.
    @Test
    public void switchGoingAwayShowsDisconnectedThenReconnects() {
        TreeSwitchStandIn a = startConnected(1);
        a.takeAway();
        // Eleven seconds of looper time run the app's pending timers while the switch is gone.
        idle(11000);
        host.waitFor(() -> !a.isConnected(), 5000);
        // The disconnected view appears only on the next user action, here a drag.
        drag(bar(R.id.remotecontrolfragment_wuji_connected_seekbar_up), 0.5f);
        assertTrue(view(R.id.remotecontrolfragment_disconnected).isShown());
        assertTrue(host.visibleTexts(host.get(MainActivity.class)).contains("连接失败,是否重新连接?"));
        // The switch is back in range before the positive button is clicked, so the reconnect can
        // succeed. A second time write confirms that a new sync ran.
        a.bringIntoRange();
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> a.isConnected() && view(R.id.remotecontrolfragment_wuji_connected).isShown()
                && a.getWrites(GattAttributes.CHARACTER_UUID_CURRENTTIME_CONFIG).size() == 2 && !syncing(), 20000);
    }

    // ---- helpers ----

    /** A grade switch at MAC_A named "客厅" in range, and the app started until it is synced. */
    private TreeSwitchStandIn startConnected(int grade) {
        // Builds the switch at MAC_A with the given grade and hands it to the overload below.
        return startConnected(new TreeSwitchStandIn(MAC_A, grade));
    }

    private TreeSwitchStandIn startConnected(TreeSwitchStandIn a) {
        // The name is saved before the start so the header can show it. The wait covers the
        // connection, the main screen, the header name and the end of the sync. The firmware
        // version is awaited only when the switch holds a PWM config value.
        saveName(MAC_A, "客厅");
        a.bringIntoRange();
        host.firstStart();
        host.waitFor(() -> a.isConnected() && host.get(MainActivity.class) != null
                && view(R.id.remotecontrolfragment_wuji_connected).isShown()
                && "客厅".equals(text(R.id.remotecontrolfragment_wuji_connected_deviceName_TextView))
                && !syncing() && (a.getValue(GattAttributes.CHARACTER_UUID_PWM_CONFIG) == null
                || !LocalDataUtil.getStringValue(host.app, LocalDataUtil.CURRENT_FIRMWARE_VERSION).isEmpty()), 20000);
        return a;
    }

    /** Whether the scan's or connection's progress dialog shows. */
    private static boolean scanDialogShowing() {
        // The scan and the connection both show a plain ProgressDialog; the sync uses a different
        // class.
        return showing(android.app.ProgressDialog.class);
    }

    /** Whether the sync's progress dialog shows. */
    private static boolean syncing() {
        return showing(com.belterix.treeswitch.view.CustomProgressDialog.class);
    }

    private static boolean showing(Class<? extends android.app.Dialog> type) {
        // getShownDialogs also keeps dialogs that were dismissed, so each one is checked with
        // isShowing as well.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private DeviceScanActivity openScan() {
        // The search icon on the connected view opens the scan screen, and host.current returns
        // that new activity.
        tap(R.id.remotecontrolfragment_wuji_connected_sousuo_ImageView);
        return (DeviceScanActivity) host.current();
    }

    /** The rows' texts, sorted, once the list has this many rows and a few more advertisements passed. */
    private List<String> rowsOnceSettled(DeviceScanActivity scan, int count) {
        // Waits for the row count, then gives half a second of looper time for more
        // advertisements, so any duplicate rows would show up.
        host.waitFor(() -> rows(scan).size() >= count, 5000);
        idle(500);
        host.pump();
        return rows(scan);
    }

    private static List<String> rows(DeviceScanActivity scan) {
        ListView list = scan.findViewById(R.id.devicescanactivity_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Row views are built fresh from the adapter rather than read from the list's
            // children, which may not be laid out yet.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.devicescanactivityitem_devicename_TextView)).getText().toString());
        }
        java.util.Collections.sort(rows);
        return rows;
    }

    private static String label(Activity scan) {
        return ((TextView) scan.findViewById(R.id.devicescanactivity_scan)).getText().toString();
    }

    private void idle(long ms) {
        // Steps of 100 ms let timers posted during the idle run at their own times. ms is rounded
        // up to a multiple of 100, so 150 runs two steps.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private View view(int id) {
        // Every view lookup goes through MainActivity, so these helpers only work while it exists.
        return host.get(MainActivity.class).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private SeekBar bar(int id) {
        return (SeekBar) view(id);
    }

    private void tap(int id) {
        view(id).performClick();
        host.pump();
    }

    private int drawableId(int id) {
        // The drawable's shadow records the resource id it was created from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean highlighted(int id) {
        // Casting the background to ColorDrawable assumes the button background is a plain colour.
        return ((ColorDrawable) view(id).getBackground()).getColor() == host.app.getColor(R.color.lanse);
    }

    /** A finger put down on the bar at this fraction of its track and lifted. */
    private void drag(SeekBar bar, float fraction) {
        // x lies inside the padding. For a 500-px bar with 20 px of padding on each side and a
        // fraction of 0.5, x = 20 + 0.5 × 460 = 250.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up at the same spot make the bar jump to that point and report a start
        // and a stop of tracking.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        long end = System.currentTimeMillis() + 600; // the app sends again after up to 400 ms
        // waitFor keeps pumping while 600 ms of wall time pass, which covers that resend.
        host.waitFor(() -> System.currentTimeMillis() > end, 5000);
    }

    private void assertPwm(TreeSwitchStandIn a, int button, byte[] expected) {
        // The count is taken before the tap so the wait below can tell that a new write has
        // arrived.
        int before = a.getWrites(GattAttributes.CHARACTER_UUID_PWM_CONFIG).size();
        tap(button);
        host.waitFor(() -> a.getWrites(GattAttributes.CHARACTER_UUID_PWM_CONFIG).size() > before, 5000);
        // After the first new write, pumping and 100 ms of looper time let any follow-up write
        // land before the last one is compared.
        host.pump();
        idle(100);
        host.pump();
        assertArrayEquals(expected, lastPwm(a));
    }

    private static byte[] lastPwm(TreeSwitchStandIn a) {
        return last(a.getWrites(GattAttributes.CHARACTER_UUID_PWM_CONFIG));
    }

    private static List<String> texts(TreeSwitchStandIn a) {
        List<String> texts = new ArrayList<>();
        for (byte[] write : a.getWrites(GattAttributes.CHARACTER_UUID)) {
            // Each write is decoded as UTF-8, so a write's position in this list matches its order
            // on the characteristic.
            texts.add(new String(write, StandardCharsets.UTF_8));
        }
        return texts;
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so callers first wait for at least one write.
        return list.get(list.size() - 1);
    }

    /** What the activity asked the system for last, before the host's pump takes it. */
    private static Intent lastForResult(Activity activity) {
        // peek leaves the intent in the queue, whereas getNextStartedActivityForResult would
        // remove it.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        // Returns a changeable copy that compares with other lists by content.
        return new ArrayList<>(java.util.Arrays.asList(items));
    }

    private SQLiteDatabase db() {
        // A new helper and connection on each call; every caller closes the database through
        // try-with-resources.
        return new MyDatabaseHelper(host.app).getWritableDatabase();
    }

    private void saveName(String mac, String name) {
        try (SQLiteDatabase db = db()) {
            DeviceNameManagerDriver.add(db, mac, name, "2024-01-01 10:00:00", "2024-01-01 10:00:00");
        }
    }

    private String savedName(String mac) {
        try (SQLiteDatabase db = db()) {
            NameManagerBean bean = DeviceNameManagerDriver.find(db, mac);
            // Returns null when no row exists for the MAC.
            return bean == null ? null : bean.getDeviceName();
        }
    }

    /** A timing task of MAC_A stored as the timing screen stores it; returns its row id. */
    private int addTask(String firmwareId, String start, String days, String action) {
        // The fields are set as the timing screen sets them, with an empty end time and status 1.
        TimeTaskBean task = new TimeTaskBean();
        task.setFirmware_id(firmwareId);
        task.setDeviceaddress(MAC_A);
        task.setStartTime(start);
        task.setEndTime("");
        task.setRepeatDay(days);
        task.setStatus("1");
        task.setTargetAction(action);
        task.setAddtime("2024-01-01 10:00:00");
        task.setUpdatetime("2024-01-01 10:00:00");
        try (SQLiteDatabase db = db()) {
            // The returned row id is the id the grade 0 $CT text carries.
            return TimingTaskDriver.add(db, task);
        }
    }
}
