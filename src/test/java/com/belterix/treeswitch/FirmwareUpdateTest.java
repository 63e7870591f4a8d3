/*
 * Runs the update and transfer screens end to end under Robolectric. Each test gets an AppHost,
 * binds BluetoothLeService by hand, connects to tree through the app's own launch and scan, and
 * then drives the screens with taps. Files are written into Constant.binFilePath with a fixed byte
 * pattern, so the test can compute the blocks and hex chunks the app must send and compare them
 * with the writes tree recorded for each characteristic. The test hands picker results back
 * itself, since Robolectric does not route them. tearDown destroys the service and BleManager so
 * that the next test starts unconnected.
 */
package com.belterix.treeswitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belterix.treeswitch.activity.FileScanActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.activity.UpdateBLEActivity;
import com.belterix.treeswitch.bean.FileScanBean;
import com.belterix.treeswitch.fragment.TransferHostActivity;
import com.belterix.treeswitch.service.BluetoothLeService;
import com.belterix.treeswitch.standin.TreeSwitchStandIn;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.GattAttributes;
import com.clj.fastble.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Firmware update (UpdateBLEActivity) and file transfer (LanguageSelectionFragment). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FirmwareUpdateTest {
    /**
     * The characteristic that receives file data; IDENTIFY receives the update header.
     */
    private static final String BLOCKS = GattAttributes.UPDATE_CHARACTER_UUID;
    private static final String IDENTIFY = TreeSwitchStandIn.UPDATE_IDENTIFY_UUID;
    /**
     * A new host for each test, so the phone's state is set before any activity starts.
     */
    private final AppHost host = new AppHost();
    private final TreeSwitchStandIn tree = new TreeSwitchStandIn("C4:BE:84:00:00:08", 1);
    private ServiceController<BluetoothLeService> service;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        // Android creates the bound service for bindService; Robolectric leaves that to the host.
        service = Robolectric.buildService(BluetoothLeService.class).create();
        // The registration is keyed by this intent, so the app's bindService for the same
        // component gets the binder of the service created above.
        Intent bind = new Intent(host.app, BluetoothLeService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(host.app, BluetoothLeService.class), service.get().onBind(bind));
    }

    @After
    public void tearDown() {
        service.destroy();
        // BleManager is a process-wide singleton that outlives the test instance, so it is torn
        // down here as well.
        BleManager.getInstance().destroy();
    }

    @Test
    public void pickerListsTheBinFilesAndReturnsTheTappedOne() throws Exception {
        UpdateBLEActivity update = connectAndStartUpdate();
        update.findViewById(R.id.Button_readfile).performClick();
        host.pump();
        // No .bin file exists yet, so the picker only shows its toast; the back tap then closes it
        // before the next try.
        assertEquals("无文件", ShadowToast.getTextOfLatestToast());
        host.get(FileScanActivity.class).findViewById(R.id.dfilescanactivity_back).performClick();

        binFile("fw_a.bin", 100);
        binFile("notes.txt", 10);
        update.findViewById(R.id.Button_readfile).performClick();
        host.pump();
        ListView list = host.get(FileScanActivity.class).findViewById(R.id.filescanactivity_listview);
        host.waitFor(() -> list.getChildCount() > 0, 10000);
        // notes.txt is filtered out, which leaves a single row.
        assertEquals(1, list.getAdapter().getCount());
        pick(update, "fw_a.bin");
        // 100 bytes are shown as 112 bytes in 7 packets, because the size is rounded up to whole
        // 16-byte blocks: 7 × 16 = 112.
        assertEquals("文件名称：fw_a.bin\n文件大小：112\n分包总计：7\n", text(update, R.id.textView_read_updata));
        assertEquals("准备完成", ShadowToast.getTextOfLatestToast());

        // A .bin file that can't be read, or an empty one, is refused.
        binFile("empty_a.bin", 0);
        // gone_a.bin is never written and empty_a.bin has no bytes. A good file is given first in
        // each round, so the following update tap shows that the refusal also dropped the earlier
        // choice.
        for (String name : new String[]{"gone_a.bin", "empty_a.bin"}) {
            give(update, "fw_a.bin");
            give(update, name);
            assertEquals("读取文件内容出错", ShadowToast.getTextOfLatestToast());
            update.findViewById(R.id.Button_updata_action).performClick();
            assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
        }

        // The picker only lists .bin files; anything else that comes back is refused.
        give(update, "fw_a.bin");
        // give goes around the picker's filter, so a non-.bin file can reach the screen.
        give(update, "notes.txt");
        assertEquals("你选择的文件不是bin文件", ShadowToast.getTextOfLatestToast());
        update.findViewById(R.id.Button_updata_action).performClick();
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateSendsTheHeaderThenEveryBlockInOrder() throws Exception {
        byte[] image = binFile("1.003a.bin", 100); // version 1.003 of the "a" image
        binFile("fw_b.bin", 40);
        UpdateBLEActivity update = connectAndStartUpdate();
        tree.setIdentifyReply((byte) 3, (byte) 1); // odd: the switch wants the "a" image
        update.findViewById(R.id.Button_readfile).performClick();
        host.pump();
        pick(update, "fw_b.bin");
        update.findViewById(R.id.Button_updata_action).performClick();
        // fw_b.bin does not match the image the reply above asks for, so the screen asks for
        // another file and no block may have been written.
        host.waitFor(() -> host.visibleTexts(update).contains("当前设备为程序, 请选择正确的bin文件!"), 10000);
        assertTrue(tree.getWrites(BLOCKS).isEmpty());

        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 重新选择
        host.pump();
        pick(update, "1.003a.bin");
        update.findViewById(R.id.Button_updata_action).performClick();
        host.waitFor(() -> ShadowToast.showedToast("固件升级成功"), 20000);

        // The last header is the one the successful run sent; the earlier attempt may have written
        // others.
        List<byte[]> headers = tree.getWrites(IDENTIFY);
        assertArrayEquals(new byte[]{1, 3, 28, 0, (byte) 0xc1, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                headers.get(headers.size() - 1));
        List<byte[]> blocks = tree.getWrites(BLOCKS);
        assertEquals(7, blocks.size());
        // Blocks carry the image padded with zeros to 112 bytes: block i has i in byte 0, 0 in
        // byte 1 and then padded bytes 16i to 16i+15, so block 6 ends in twelve zeros.
        byte[] padded = Arrays.copyOf(image, 112);
        for (int i = 0; i < 7; i++) {
            byte[] block = new byte[18];
            block[0] = (byte) i;
            System.arraycopy(padded, i * 16, block, 2, 16);
            assertArrayEquals(block, blocks.get(i));
        }
        assertEquals("固件升级成功，请重新连接设备使用！", text(update, R.id.TextView_action_receive));
    }

    @Test
    public void aFailedBlockWriteIsNotReportedAsSuccess() throws Exception {
        // 6400 bytes make 400 blocks, enough that the transfer is still running when tree is taken
        // away after the third block.
        binFile("fw_a.bin", 16 * 400);
        UpdateBLEActivity update = connectAndStartUpdate();
        tree.setIdentifyReply((byte) 1, (byte) 0);
        update.findViewById(R.id.Button_readfile).performClick();
        host.pump();
        pick(update, "fw_a.bin");
        update.findViewById(R.id.Button_updata_action).performClick();
        host.waitFor(() -> tree.getWrites(BLOCKS).size() >= 3, 20000);
        tree.takeAway();
        // The failure must show as text on screen, and the success toast must never have appeared
        // during this test.
        host.waitFor(() -> host.visibleTexts(update).contains("文件写入错误,请重试"), 20000);
        assertFalse(ShadowToast.showedToast("固件升级成功"));
    }

    @Test
    public void transferSendsEachChunkOfTheFileAsHexTextOnceAndTriesARefusedOneThreeTimes() throws Exception {
        connectSwitch();
        byte[] data = binFile("tree.bin", 3000);
        TransferHostActivity transfer = startTransferHost();
        transfer.findViewById(R.id.selectFileButton).performClick();
        host.pump();
        pick(transfer, "tree.bin");
        Button upgrade = transfer.findViewById(R.id.updateButton);
        upgrade.performClick();
        List<String> shown = new ArrayList<>();
        // The lambda runs once per pump and records every button text, so a percentage that is
        // shown only briefly is still caught.
        host.waitFor(() -> {
            shown.add(upgrade.getText().toString());
            return upgrade.getText().toString().startsWith("文件传输完成");
        }, 60000);
        assertEquals("文件传输完成:共传输了3000文件", upgrade.getText().toString());
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches("\\d+%")));

        List<String> expected = new ArrayList<>();
        StringBuilder hexLog = new StringBuilder();
        // The app sends 9 bytes per write as 18 uppercase hex characters: 3000 bytes make 334
        // writes, the last of them 3 bytes, or 6 characters.
        for (int i = 0; i < data.length; i += 9) {
            StringBuilder chunk = new StringBuilder();
            for (int k = i; k < Math.min(i + 9, data.length); k++) {
                chunk.append(String.format("%02X", data[k] & 0xff));
            }
            expected.add(chunk.toString());
            hexLog.append(chunk).append('\n');
        }
        List<String> written = new ArrayList<>();
        for (byte[] w : tree.getWrites(BLOCKS)) {
            written.add(new String(w, StandardCharsets.US_ASCII));
        }
        assertEquals(expected, written);
        File logs = new File(Environment.getExternalStorageDirectory(), "大树开关");
        // The app also logs each chunk as one line of hex in a folder under external storage.
        assertEquals(hexLog.toString(), read(new File(logs, "tree_hex.txt")));
        // The byte log holds signed decimal values joined by $: byte 0 is 3 and byte 1 is 10, so
        // it starts with "3$10$".
        assertTrue(read(new File(logs, "tree_byte.txt")).startsWith(data[0] + "$" + data[1] + "$"));

        // With writes refused, the first chunk is tried three times and logged once per try before
        // the button shows the failure.
        tree.refuseWrites(true);
        upgrade.performClick();
        host.waitFor(() -> "传输失败".equals(upgrade.getText().toString()), 10000);
        String first = expected.get(0) + "\n";
        assertEquals(first + first + first, read(new File(logs, "tree_3hex.txt")));
    }

    @Test
    public void transferWithoutFileWithAnEmptyFileOrWithoutUpdateCharacteristicFails() throws Exception {
        binFile("tree.bin", 30);
        binFile("empty.bin", 0);
        // Nothing is connected here, so a chosen file cannot be sent and the transfer must fail.
        TransferHostActivity transfer = startTransferHost(); // no switch connected
        Button upgrade = transfer.findViewById(R.id.updateButton);
        upgrade.performClick();
        // Without a chosen file, the tap only shows a toast.
        assertEquals("请选择文件", ShadowToast.getTextOfLatestToast());

        transfer.findViewById(R.id.selectFileButton).performClick();
        host.pump();
        pick(transfer, "tree.bin");
        upgrade.performClick();
        host.waitFor(() -> "传输失败".equals(upgrade.getText().toString()), 10000);
        // Waits 1.5 s past the failure to check that nothing overwrites the failure text
        // afterwards.
        long until = System.currentTimeMillis() + 1500;
        host.waitFor(() -> System.currentTimeMillis() > until, 10000);
        assertEquals("传输失败", upgrade.getText().toString());
        upgrade.performClick(); // free again: a new attempt starts
        assertEquals("传输中...", upgrade.getText().toString());
        host.waitFor(() -> "传输失败".equals(upgrade.getText().toString()), 10000);

        transfer.findViewById(R.id.selectFileButton).performClick();
        host.pump();
        // An empty file still starts a transfer, shown as in progress, before it fails.
        pick(transfer, "empty.bin");
        upgrade.performClick();
        assertEquals("传输中...", upgrade.getText().toString());
        host.waitFor(() -> "传输失败".equals(upgrade.getText().toString()), 10000);
    }

    /** A later start: the permissions are allowed already; the app connects to the switch in range. */
    private void connectSwitch() {
        // Granted up front, so no permission screen appears and only the consent has to be agreed.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Brought into range before the launch, so the app's scan at start finds it.
        tree.bringIntoRange();
        host.launch();
        host.agreeConsent();
        host.waitFor(() -> !BleManager.getInstance().getAllConnectedDevice().isEmpty(), 30000);
    }

    /** Connects the switch through the app, then starts UpdateBLEActivity as another app would. */
    private UpdateBLEActivity connectAndStartUpdate() {
        connectSwitch();
        // Started from the application context by class name, as an outside caller would start it;
        // the pump hands it to the host, which first pauses the current activity.
        host.app.startActivity(new Intent().setClassName(host.app.getPackageName(), UpdateBLEActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        return host.get(UpdateBLEActivity.class);
    }

    private TransferHostActivity startTransferHost() {
        // Built and recorded directly, going around the host's start, so no running activity is
        // paused first; current then returns this screen.
        host.controllers.put(TransferHostActivity.class, Robolectric.buildActivity(TransferHostActivity.class).setup());
        host.pump();
        return host.get(TransferHostActivity.class);
    }

    /** Taps the picker's row for the file, then hands its result back to the caller, as Android does. */
    private void pick(Activity caller, String name) {
        FileScanActivity picker = host.get(FileScanActivity.class);
        ListView list = picker.findViewById(R.id.filescanactivity_listview);
        host.waitFor(() -> list.getChildCount() > 0, 10000);
        // Only the rows on screen are searched; if none of them matches, nothing is tapped and the
        // check below fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.filescanactivityadapter_fileNameView))) {
                list.getChildAt(i).performClick();
            }
        }
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are delivered to the caller as its activity result,
        // and the caller, which was paused when the picker started, is then resumed.
        shadowOf(caller).receiveResult(new Intent(caller, FileScanActivity.class),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        host.controllers.get(caller.getClass()).resume();
        host.pump();
    }

    /** Hands the file back to the update screen as the picker's result. */
    private static void give(UpdateBLEActivity update, String name) {
        // The file need not exist, which lets gone_a.bin test a path that cannot be read.
        FileScanBean file = new FileScanBean();
        file.setFilePath(Constant.binFilePath + name);
        shadowOf(update).receiveResult(new Intent(update, FileScanActivity.class), 2,
                new Intent().putExtra("fileScanBean", file));
    }

    private static String text(Object parent, int id) {
        // Accepts an activity or a view, so it serves both screens and list rows.
        TextView view = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : ((android.view.View) parent).findViewById(id);
        return view.getText().toString();
    }

    private static byte[] binFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte values follow i × 7 + 3 cut to 8 bits, so neighbouring bytes differ and any
            // shifted byte shows up in the compared blocks; at i = 36 the value 255 is stored as
            // -1.
            data[i] = (byte) (i * 7 + 3);
        }
        try (FileOutputStream out = new FileOutputStream(new File(Constant.binFilePath, name))) {
            out.write(data);
        }
        return data;
    }

    private static String read(File file) throws Exception {
        // The app's log files are read back as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
