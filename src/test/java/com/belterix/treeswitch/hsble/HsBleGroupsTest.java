/*
 * Robolectric tests that run the app in device mode 3 through its group screens: making, pairing,
 * clearing and deleting up to three groups, choosing and driving one on the main page, storing its
 * photo, and showing received frames. Each test acts on real views and dialogs, moves the main
 * looper on with idle and host.pump, and then checks the stored HsBleTeam rows and the last
 * advertised frame. lastFrame turns that frame into hex, and framed builds the expected frame in
 * the same form. setUp clears the database and radio singletons and the task queue before each
 * test, and tearDown destroys BleManager, so no state carries over through them from one test to
 * the next.
 */
package com.belterix.treeswitch.hsble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.belterix.treeswitch.AppHost;
import com.belterix.treeswitch.activity.DeviceScanActivity;
import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.bean.LogModel;
import com.belterix.treeswitch.database.LogDao;
import com.belterix.treeswitch.database.HsBleTeamDriver;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.manage.TaskManage;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.clj.fastble.BleManager;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.huntersun.rf.hsblue24lib.HsBlue24;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

/**
 * 2.4G switch groups (device_grade_type 3): "设备配置", driving a group, its photo, receiving.
 * Frames are read back from what the Bluetooth shadows advertise.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HsBleGroupsTest {
    /**
     * Every helper here goes through this host to start the app, pump posted work, read the
     * current dialog and activity, and wait for a condition.
     */
    final AppHost host = new AppHost();

    /**
     * Emptying the task queue drops tasks left by the previous test, so they don't run in this
     * one.
     */
    @Before
    public void setUp() {
        // These singletons outlive one test's application: start each test on new ones.
        ReflectionHelpers.setStaticField(MyDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(HsBlue24.class, "sInstance", null);
        ((Queue<?>) ReflectionHelpers.getField(TaskManage.INSTANCE, "queue")).clear();
    }

    @After
    public void tearDown() {
        // BleManager is reached through getInstance, so its state would otherwise outlive the
        // test.
        BleManager.getInstance().destroy();
    }

    /** Starts the app with mode 3 stored, as the hidden settings row stores it, up to MainActivity. */
    MainActivity startInMode3() {
        // Mode 3 is written before firstStart so the app already sees it on its first start.
        LocalDataUtil.setIntValue(host.app, LocalDataUtil.device_grade_type, 3);
        return host.firstStart();
    }

    /** The payload of the frame being advertised last, as hex; checks the radio address. */
    static String lastFrame() {
        // The advertiser shadow keeps the last data handed to it. The manufacturer data under
        // HsBlue24.MANUFACTURER_ID is the whole frame: a length byte, that many address bytes,
        // then the payload.
        byte[] frame = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(HsBlue24.MANUFACTURER_ID);
        // frame[0] counts the address bytes, so with frame[0] = 5 the address is frame[1..5] and
        // the payload starts at frame[6].
        assertEquals(Arrays.toString(Constant.hsble_rfAddr), Arrays.toString(Arrays.copyOfRange(frame, 1, 1 + frame[0])));
        StringBuilder sb = new StringBuilder();
        for (int i = 1 + frame[0]; i < frame.length; i++) {
            // & 0xff turns a signed byte such as -91 into 165, printed as a5. Every byte becomes
            // two lowercase hex digits, joined by single spaces, the form that framed and the
            // tests compare.
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02x", frame[i] & 0xff));
        }
        return sb.toString();
    }

    /** body + its CRC-16/MODBUS low byte + a5. */
    static String framed(String body) {
        // Starting from 0xFFFF, each space-separated hex byte is XORed into the 16-bit register
        // and then shifted out bit by bit with the reflected polynomial 0xA001.
        int crc = 0xFFFF;
        for (String b : body.split(" ")) {
            crc ^= Integer.parseInt(b, 16);
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // Only the low CRC byte is appended, so the expected frame is the body, one CRC byte and
        // the fixed end byte a5.
        return body + String.format(" %02x a5", crc & 0xff);
    }

    static List<HsBleTeam> stored() {
        // The tests index this list by row, so they rely on its order matching the list view's
        // rows.
        SQLiteDatabase db = MyDatabaseHelper.getMyReadableDatabase();
        return HsBleTeamDriver.findAll(db);
    }

    /**
     * Depth-first search: it returns the root itself if it matches, otherwise the first match
     * among the children in order, or null when no view of that type exists.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void idle(long ms) {
        // Advances the main looper's clock by ms, running whatever falls due, then lets host.pump
        // run the rest of what the app posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    /** A finger held on the row for ms. */
    void press(ListView list, int row, long ms) {
        View child = list.getChildAt(row);
        // The touch lands 10 px in from the row's left edge, at its vertical middle, so it lies
        // inside that row.
        float x = child.getLeft() + 10, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Time passing between DOWN and UP lets timed checks fire. A hold of twice the long-press
        // timeout turns the touch into a long press.
        idle(ms);
        // The UP reuses the DOWN's down time t, so the two events form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    void create(DeviceScanActivity scan, String name) {
        // The scan button opens the naming dialog. The first EditText in it takes the name, and
        // the positive button submits it. With three groups stored no dialog opens, so the test
        // clicks the button directly for that case.
        scan.findViewById(R.id.devicescanactivity_scan).performClick();
        host.pump();
        AlertDialog dialog = (AlertDialog) host.dialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    Button button(ListView list, int row) {
        // The text of this button switches between the pair and clear labels as the group's state
        // changes.
        return list.getChildAt(row).findViewById(R.id.equipmentpairingadapteritem_pairingButton);
    }

    /** Pairs the group on this row; returns the code the frame carried. */
    String pair(ListView list, int row) {
        // Pairing goes through a confirm dialog. Its right text view is clicked to send; once the
        // frame is out, the same view shows the success text and is clicked again to close.
        button(list, row).performClick();
        host.pump();
        TextView right = host.dialog().findViewById(R.id.showyesormodialog_rightTextView);
        right.performClick();
        host.pump();
        String frame = lastFrame();
        assertTrue(frame, frame.startsWith("5a 01 01 "));
        // The frame starts with "5a 01 01 " (9 chars), followed by a 3-byte code written "xx xx
        // xx" in chars 9 to 16. The whole frame must then equal framed on that body, so the CRC is
        // checked as well.
        String code = frame.substring(9, 17);
        assertEquals(framed("5a 01 01 " + code), frame);
        // Five seconds of looper time let pairing finish before the success text is read.
        idle(5000);
        assertEquals("对码成功", right.getText().toString());
        right.performClick();
        // Both must hold: the row's button shows the clear label, and the stored row has hasCode
        // "1".
        host.waitFor(() -> "清码".contentEquals(button(list, row).getText())
                && "1".equals(stored().get(row).getHasCode()), 10000);
        return code;
    }

    @Test
    public void groupsAreMadePairedClearedDeletedAndOpened() {
        MainActivity main = startInMode3();
        // In mode 3, the search icon on the main page opens DeviceScanActivity, which shows the
        // device-configuration title.
        main.findViewById(R.id.remotecontrolfragment_wuji_connected_sousuo_ImageView).performClick();
        host.pump();
        DeviceScanActivity scan = (DeviceScanActivity) host.current();
        assertTrue(host.visibleTexts(scan).contains("设备配置"));
        ListView list = scan.findViewById(R.id.devicescanactivity_listview);

        // An empty name is refused with a toast. The three rows counted later show that it stored
        // nothing.
        create(scan, "");
        assertEquals("名字不能为空！", ShadowToast.getTextOfLatestToast());
        for (int n = 1; n <= 3; n++) {
            // substring(n - 1, n) names the groups A, B and C. made copies n because the lambda
            // needs an effectively final value.
            create(scan, "ABC".substring(n - 1, n));
            int made = n;
            host.waitFor(() -> list.getChildCount() == made, 10000);
        }
        // A fourth attempt opens no dialog and only shows the limit toast, leaving 3 stored rows.
        scan.findViewById(R.id.devicescanactivity_scan).performClick();
        assertNull(host.dialog());
        assertEquals("不能超过3个", ShadowToast.getTextOfLatestToast());
        assertEquals(3, stored().size());

        // All three groups are paired, each with its own code read from its frame. A's stored row
        // must then hold that code.
        String codeA = pair(list, 0);
        String codeB = pair(list, 1);
        String codeC = pair(list, 2);
        HsBleTeam a = stored().get(0);
        assertEquals("1", a.getHasCode());
        assertEquals(codeA, a.getCode());

        // Clicking a paired row's button clears it after a confirm. The button goes back to the
        // pair label, hasCode becomes "0", the stored code is emptied, and the clear frame 5a 01
        // 02 carries B's old code.
        button(list, 1).performClick();
        host.pump();
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> "对码".contentEquals(button(list, 1).getText())
                && "0".equals(stored().get(1).getHasCode()), 10000);
        assertEquals(framed("5a 01 02 " + codeB), lastFrame());
        assertEquals("", stored().get(1).getCode());

        // A long press on row 2 asks to delete C. Confirming removes the row and sends C's clear
        // frame, leaving 2 rows.
        press(list, 2, 2L * ViewConfiguration.getLongPressTimeout());
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(() -> stored().size() == 2, 10000);
        assertEquals(framed("5a 01 02 " + codeC), lastFrame());
        assertEquals(2, list.getChildCount());

        // Row 1 (B) is unpaired now, so choosing it only gives a toast. Choosing paired row 0
        // returns to MainActivity with A's name shown.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("请先对码", ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.waitFor(() -> host.current() == main, 10000);
        TextView name = main.findViewById(R.id.remotecontrolfragment_wuji_connected_deviceName_TextView);
        host.waitFor(() -> "A".contentEquals(name.getText()), 10000);
    }

    /** Stores a group as "设备配置" leaves it; returns its id. */
    static int addGroup(String name, String code) {
        HsBleTeam team = new HsBleTeam();
        team.setTeamName(name);
        team.setCode(code);
        // A null code stores hasCode "0", any other code "1". The returned id names the group's
        // photo file in the photo test.
        team.setHasCode(code == null ? "0" : "1");
        return HsBleTeamDriver.add(MyDatabaseHelper.getMyWritableDatabase(), team);
    }

    /** A finger drawn across the view from fraction x0 to x1 of its width, at its middle. */
    void drag(View view, float x0, float x1) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * x0, y, 0));
        // The finger moves in 10 equal steps with 10 ms of looper time between them; going from
        // 0.8 to 0.1, each step moves 0.07 of the width.
        for (int i = 1; i <= 10; i++) {
            idle(10);
            float x = view.getWidth() * (x0 + (x1 - x0) * i / 10);
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() * x1, y, 0));
        // The last second lets work posted by the gesture finish.
        idle(1000);
    }

    @Test
    public void aGroupIsChosenByASwipeAndDriven() {
        // C has no code, so it is stored unpaired, and the pager shows only the 2 paired groups,
        // with A first.
        addGroup("A", "07 a3 1f");
        addGroup("B", "10 20 30");
        addGroup("C", null);
        MainActivity main = startInMode3();
        ViewPager pager = main.findViewById(R.id.remotecontrolfragment_wuji_connected_tuanViewPager);
        TextView name = main.findViewById(R.id.remotecontrolfragment_wuji_connected_deviceName_TextView);
        host.waitFor(() -> pager.getAdapter().getCount() == 2 && "A".contentEquals(name.getText()), 10000);

        // Dragging right to left over the group area moves the pager to page 1, group B.
        drag(main.findViewById(R.id.remotecontrolfragment_wuji_connected_tuanallRelativeLayout), 0.8f, 0.1f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("B", name.getText().toString());

        // Frames for B start with 5a 01 03 and B's code, followed by two command bytes.
        String b = "5a 01 03 10 20 30 ";
        List<String> sent = new ArrayList<>();
        int[] taps = {R.id.remotecontrolfragment_wuji_connected_power_ImageView,
                R.id.remotecontrolfragment_wuji_connected_nuanguang_TextView,
                R.id.remotecontrolfragment_wuji_connected_zhongxingguang_TextView,
                R.id.remotecontrolfragment_wuji_connected_lengguang_TextView,
                R.id.remotecontrolfragment_wuji_connected_power_ImageView};
        // Each tap is pumped before lastFrame so the frame read is the one that tap sent. The two
        // power taps send different byte pairs, as the expected list shows.
        for (int id : taps) {
            main.findViewById(id).performClick();
            host.pump();
            sent.add(lastFrame());
        }
        assertEquals(Arrays.asList(framed(b + "7f 7f"), framed(b + "fe fe"), framed(b + "02 7f"),
                framed(b + "14 14"), framed(b + "00 00")), sent);
        SeekBar up = main.findViewById(R.id.remotecontrolfragment_wuji_connected_seekbar_up);
        // A drag from 0.3 to 0.3 is a tap at 30% of the bar, which sets its progress.
        drag(up, 0.3f, 0.3f);
        // A slider level of 0..999 goes out as level * 255 / 1000; the other bar is at its floor 1.
        String slid = framed(b + String.format("%02x 00", up.getProgress() / 100 * 255 / 1000));
        // As a worked example, a progress of 30000 gives level 300, and 300 * 255 / 1000 = 76 in
        // integer division, sent as 4c.
        assertEquals(slid, lastFrame());
        // The slider's frame is added twice so that sent has 7 entries, matching the 7 log entries
        // awaited below.
        sent.add(slid);
        sent.add(slid);

        host.waitFor(() -> LogDao.getLogList(0, 20, false).size() == 7, 20000);
        List<String> logged = new ArrayList<>();
        for (LogModel entry : LogDao.getLogList(0, 20, false)) {
            // Log contents are lower-cased before comparing with lastFrame's lowercase hex.
            logged.add(entry.getContent().toLowerCase());
        }
        assertEquals(sent, logged);
    }

    @Test
    public void aGroupsPhotoIsSavedAndShownInThePager() {
        // The group's id is kept so its photo file can be found.
        int id = addGroup("A", "07 a3 1f");
        MainActivity main = startInMode3();
        ViewPager pager = main.findViewById(R.id.remotecontrolfragment_wuji_connected_tuanViewPager);
        host.waitFor(() -> pager.getChildCount() == 1, 10000);
        // Tapping the group's image opens a choice dialog, and its item 1 starts an ACTION_PICK.
        pager.getChildAt(0).findViewById(R.id.tuanadapteritem_tuan_ImageView).performClick();
        host.pump();
        shadowOf((AlertDialog) host.dialog()).clickOnItem(1);
        host.pump();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answering the pick with a content URI makes the app start a crop request. The crop
        // result carries the bitmap in the "data" extra.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        host.pump();
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // The photo is stored as HsBleTeam<id>.jpg under Constant.images. The wait also requires
        // the pager page to be rebuilt with its tag layout hidden.
        File saved = new File(Constant.images, "HsBleTeam" + id + ".jpg");
        host.waitFor(() -> saved.exists() && pager.getChildCount() == 1 && pager.getChildAt(0)
                .findViewById(R.id.tuanadapteritem_dianjituandetag_LinearLayout).getVisibility() == View.GONE, 10000);
        ImageView shown = pager.getChildAt(0).findViewById(R.id.tuanadapteritem_tuan_ImageView);
        // The image view holds a RoundedDrawable whose source bitmap is the loaded photo. Its
        // centre, 125,125 of 250×250, is checked with margins for JPEG loss.
        Bitmap bitmap = ((RoundedDrawable) shown.getDrawable()).getSourceBitmap();
        int pixel = bitmap.getPixel(125, 125); // the red photo, through JPEG
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }

    @Test
    public void receivedFramesAreShownUntilStopped() {
        MainActivity main = startInMode3();
        ViewPager pager = main.findViewById(R.id.remotecontrolfragment_wuji_connected_tuanViewPager);
        host.waitFor(() -> pager.getChildCount() == 1, 10000);
        // No paired group: one placeholder page, and nothing is sent.
        assertEquals(1, pager.getAdapter().getCount());
        // With no paired group, tapping the page image and the power button each give a toast. The
        // advertiser shadow never gets any data, so getLastAdvertisingData is null.
        pager.getChildAt(0).findViewById(R.id.tuanadapteritem_tuan_ImageView).performClick();
        assertEquals("请先对码或者选择设备", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.remotecontrolfragment_wuji_connected_power_ImageView).performClick();
        assertEquals("请先选择分组", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData());

        TextView shown = main.findViewById(R.id.remotecontrolfragment_wuji_dataReceive_TextView);
        // Start opens a scan. receive feeds a result to every active scan, and the text view shows
        // the name, MAC, a user id, RSSI and the payload in hex.
        main.findViewById(R.id.remotecontrolfragment_wuji_dataReceive_startButton).performClick();
        host.pump();
        receive("Remote24", "12:34:56:78:9A:BC", -48, 0x5a, 0x01, 0x03, 0x07);
        assertEquals("Remote24\n12:34:56:78:9A:BC        UserId: A55AC33C96        Rssi: -48\nUserData: 5a 01 03 07",
                shown.getText().toString());
        // After stop, a result from another MAC (ending BD) leaves the text showing the first
        // device, ending :BC.
        main.findViewById(R.id.remotecontrolfragment_wuji_dataReceive_stopButton).performClick();
        host.pump();
        receive("Remote24", "12:34:56:78:9A:BD", -50, 0x01);
        assertTrue(shown.getText().toString().contains(":BC "));
    }

    /** A 2.4G sender's advertisement, its frame to Constant.hsble_rfAddr, given to every scan. */
    void receive(String name, String mac, int rssi, int... payload) {
        // Builds raw advertising data as two AD structures. The first is a complete-local-name
        // entry (type 0x09) holding the name's bytes. The second is a manufacturer-specific entry
        // (type 0xff) holding id bytes ff ff, the byte 5, Constant.hsble_rfAddr and the payload.
        byte[] adv = new byte[2 + name.length() + 5 + 6 + payload.length];
        int i = 0;
        // An AD length counts its type byte plus its data, so the 8-char name Remote24 gives 9.
        adv[i++] = (byte) (1 + name.length());
        adv[i++] = 0x09;
        for (char c : name.toCharArray()) {
            // (byte) c keeps only the low 8 bits of each char, so names are taken as ASCII.
            adv[i++] = (byte) c;
        }
        adv[i++] = (byte) (3 + 6 + payload.length);
        adv[i++] = (byte) 0xff;
        adv[i++] = (byte) 0xff;
        adv[i++] = (byte) 0xff;
        adv[i++] = 5;
        for (byte b : Constant.hsble_rfAddr) {
            adv[i++] = b;
        }
        for (int b : payload) {
            adv[i++] = (byte) b;
        }
        // ScanRecord.parseFromBytes turns the bytes into the record a real scan would deliver. The
        // device is looked up from the adapter by its MAC.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The active scans are copied first, so a callback that starts or stops a scan doesn't
        // change the list being iterated.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        host.pump();
    }
}
