/*
 * Tests the settings tab's rows: each row's stored preference and the text or icon it shows, and
 * where those choices take effect. The scan method and the mode id must shape the BLE scan filter
 * and the path the update check asks the server for. On a grade 1 switch the switch-function row
 * writes digits to the mode characteristic; on grade 0 it sends text frames, and the sound setting
 * decides whether a MediaPlayer is made. typeModeId() picks the advanced upgrade mode and types
 * into its dialog's edit field. texts() turns recorded writes into strings, and shown() checks a
 * fragment by its tag.
 */
package com.belterix.treeswitch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.standin.TreeSwitchStandIn;
import com.belterix.treeswitch.standin.UpdateServerStandIn;
import com.belterix.treeswitch.util.GattAttributes;
import com.tencent.download.Downloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The settings tab's rows. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingCenterTest extends SettingsTestBase {

    @Test
    public void rowsStoreTheirChoicesAndShowThem() throws Exception {
        MainActivity main = start();
        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
        List<String> texts = host.visibleTexts(main);
        // The tab shows the installed versionName after "当前版本:V".
        assertTrue(texts.toString(), texts.contains("当前版本:V" + version));
        assertTrue(texts.contains("变光") && texts.contains("UUID") && texts.contains("普通模式"));
        assertFalse(texts.contains("日志")); // can_see_log is not stored

        tap(R.id.fragment_shezhi_yinxiaoshezhi_LinearLayout);
        // The default passed is the opposite of the expected value, so a missing key also fails
        // the check; the same holds for the other preference checks.
        assertFalse(prefs.getBoolean("ALLOWSOUND", true));
        assertEquals(R.mipmap.disallow_sound, icon(R.id.fragment_shezhi_yinxiaoshezhi_soundtoggle_ImageView));
        tap(R.id.fragment_shezhi_yinxiaoshezhi_soundtoggle_ImageView);
        assertTrue(prefs.getBoolean("ALLOWSOUND", false));
        // Tapping the toggle image flips the setting back and swaps the icon again.
        assertEquals(R.mipmap.allow_sound, icon(R.id.fragment_shezhi_yinxiaoshezhi_soundtoggle_ImageView));

        tap(R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout);
        // With no device connected, the switch-function row only toasts.
        assertEquals("设备未连接,请先连接设备!", toast());

        tap(R.id.fragment_shezhi_saomiaofangshi_LinearLayout);
        choose(1);
        // Item 1 of the scan-method list stores and shows "广播名".
        assertEquals("广播名", prefs.getString("saomiaofangshi", ""));
        assertTrue(host.visibleTexts(main).contains("广播名"));

        // A mode id of only spaces is refused with "设置失败" and the stored mode stays "common".
        typeModeId("  ");
        assertEquals("设置失败", toast());
        assertEquals("common", prefs.getString("UpdateGuJianMode", ""));
        typeModeId(" m42 ");
        // " m42 " is stored trimmed, and the row then reads "高级模式".
        assertEquals("m42", prefs.getString("UpdateGuJianMode", ""));
        assertTrue(host.visibleTexts(main).contains("高级模式"));
        tap(R.id.fragment_shezhi_gaojishengjioption_LinearLayout);
        choose(0);
        // Item 0 puts the mode back to "common" and the text back to "普通模式".
        assertEquals("common", prefs.getString("UpdateGuJianMode", ""));
        assertTrue(host.visibleTexts(main).contains("普通模式"));

        tap(R.id.fragment_shezhi_lanyakaiguan_LinearLayout);
        // The background Bluetooth row toggles its flag on each tap and reuses the sound icons.
        assertTrue(prefs.getBoolean("bleStstusWhenAppGoBackground", false));
        assertEquals(R.mipmap.allow_sound, icon(R.id.fragment_shezhi_lanyakaiguan_soundtoggle_ImageView));
        tap(R.id.fragment_shezhi_lanyakaiguan_LinearLayout);
        assertFalse(prefs.getBoolean("bleStstusWhenAppGoBackground", true));
        assertEquals(R.mipmap.disallow_sound, icon(R.id.fragment_shezhi_lanyakaiguan_soundtoggle_ImageView));

        tap(R.id.fragment_shezhi_banbenshengji_LinearLayout);
        // These three rows only show a toast.
        assertEquals("版本升级", toast());
        tap(R.id.fragment_shezhi_gujianshengji_LinearLayout);
        assertEquals("请下载dodo固件升级小助手进行升级", toast());
        tap(R.id.fragment_shezhi_yuyanshezhi_LinearLayout);
        assertEquals("目前只支持中文", toast());

        tap(R.id.fragment_shezhi_yaokongqi_imageView);
        // The settings tab's remote-control image shows the fragment tagged "1" and hides "2"; the
        // timed-task row shows "0".
        assertTrue(shown(main, "1") && !shown(main, "2"));
        tap(R.id.remotecontrolfragment_shezhi_imageView);
        tap(R.id.fragment_shezhi_dingshirenwu_LinearLayout);
        assertTrue(shown(main, "0") && !shown(main, "2"));
    }

    @Test
    public void scanMethodAndModeIdAreWhatTheScanAndTheUpdateCheckUse() throws Exception {
        UpdateServerStandIn server = new UpdateServerStandIn();
        // Update downloads go to a local server; the finally block clears the override and closes
        // it so later tests are untouched.
        Downloader.hostOverride = server.getHost();
        try {
            start();
            tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
            tap(R.id.fragment_shezhi_saomiaofangshi_LinearLayout);
            choose(1);
            typeModeId("m42");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the first scan ends

            // The switch comes into range only after the first scan ended, so the scan started by
            // the remote-control tab is the one that finds it.
            TreeSwitchStandIn standIn = new TreeSwitchStandIn(MAC, 1);
            standIn.bringIntoRange();
            tap(R.id.fragment_shezhi_yaokongqi_LinearLayout);
            // With scan method "广播名", the first filter of the active scan matches the device name
            // "TreeSwitch" and has no service UUID.
            ScanFilter filter = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                    .getActiveScans().get(0).scanFilters().get(0);
            assertEquals("TreeSwitch", filter.getDeviceName());
            assertNull(filter.getServiceUuid());
            // The mode id "m42" becomes the first segment of the config path the update check asks
            // for.
            host.waitFor(() -> standIn.isConnected() && server.getRequests().contains("/m42/config/bin_config_file.txt"), 20000);
        } finally {
            Downloader.hostOverride = null;
            server.close();
        }
    }

    @Test
    public void switchFunctionOfAGrade1SwitchGoesToItsModeCharacteristic() {
        TreeSwitchStandIn standIn = startConnected(1);
        MainActivity main = (MainActivity) host.current();
        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        tap(R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout);
        choose(1);
        // Choices 1 and 2 are stored as the digits "1" and "2", and the row shows "记忆" and then
        // "保持50%亮度".
        host.waitFor(() -> "1".equals(prefs.getString("SWITCHFUNCTION", "")), 10000);
        assertTrue(host.visibleTexts(main).contains("记忆"));
        tap(R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout);
        choose(2);
        host.waitFor(() -> "2".equals(prefs.getString("SWITCHFUNCTION", "")), 10000);
        assertTrue(host.visibleTexts(main).contains("保持50%亮度"));
        // The mode characteristic gets exactly those two values, in that order.
        assertEquals(Arrays.asList("1", "2"), texts(standIn.getWrites(GattAttributes.CHARACTER_UUID_MODE_CONFIG)));
    }

    @Test
    public void aGrade0SwitchGetsTextFramesAndItsPresetSoundFollowsTheSetting() {
        AtomicInteger players = new AtomicInteger();
        // Counts every MediaPlayer created, which is how a played sound is seen.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
        TreeSwitchStandIn standIn = startConnected(0);
        MainActivity main = (MainActivity) host.current();
        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        tap(R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout);
        choose(1);
        host.waitFor(() -> ShadowToast.showedToast("设置记忆成功"), 10000);
        tap(R.id.fragment_shezhi_kaiguangongnengshezhi_LinearLayout);
        choose(0);
        host.waitFor(() -> ShadowToast.showedToast("设置变光成功"), 10000);
        // A grade 0 switch stores the text "变光" for choice 0, not a digit as on grade 1.
        assertEquals("变光", prefs.getString("SWITCHFUNCTION", ""));
        List<String> frames = texts(standIn.getWrites(GattAttributes.CHARACTER_UUID));
        int memory = frames.indexOf("$JY,,,,,,,,,,,,,,,#");
        // The "$JY" frame for choice 1 must come before the "$FD" frame for choice 0.
        assertTrue(frames.toString(), memory >= 0 && frames.indexOf("$FD,,,,,,,,,,,,,,,#") > memory);

        tap(R.id.fragment_shezhi_yinxiaoshezhi_LinearLayout); // sound off
        tap(R.id.fragment_shezhi_yaokongqi_LinearLayout);
        tap(R.id.remotecontrolfragment_wuji_connected_power_ImageView);
        // Waiting for the "$CP" frame means the power tap has been handled, so no player by then
        // means sound was skipped.
        host.waitFor(() -> texts(standIn.getWrites(GattAttributes.CHARACTER_UUID)).contains("$CP499499,,,,,,,,,#"), 10000);
        assertEquals(0, players.get());
        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        tap(R.id.fragment_shezhi_yinxiaoshezhi_LinearLayout); // sound on
        tap(R.id.fragment_shezhi_yaokongqi_LinearLayout);
        tap(R.id.remotecontrolfragment_wuji_connected_power_ImageView);
        host.waitFor(() -> players.get() > 0, 10000);
        // With sound back on, the same tap creates exactly one player.
        assertEquals(1, players.get());
    }

    /** The advanced upgrade mode with this MODEID typed in. */
    private void typeModeId(String modeId) {
        tap(R.id.fragment_shezhi_gaojishengjioption_LinearLayout);
        // Item 1 is the advanced mode, which opens a dialog whose custom view's first child is the
        // edit field.
        choose(1);
        AlertDialog dialog = (AlertDialog) host.dialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(modeId);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posts, so the stored mode and the toast are in place on
        // return.
        host.pump();
    }

    private static List<String> texts(List<byte[]> values) {
        List<String> texts = new ArrayList<>();
        for (byte[] value : values) {
            // Decodes each written value with the platform default charset.
            texts.add(new String(value));
        }
        return texts;
    }

    private static boolean shown(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment counts as shown when the fragment manager has it not hidden.
        return !fragment.isHidden();
    }
}
