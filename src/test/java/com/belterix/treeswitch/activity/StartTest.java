/*
 * Drives the start through AppHost: WelcomeActivity's consent dialogs, then MainActivity, whose
 * three tab fragments are found by the tags "0", "1" and "2". firstStart agrees and grants the
 * permissions in one call, while the consent tests tap the dialog buttons themselves and inspect
 * the stored flag, the folders made and which activity remains. tearDown releases the BleManager
 * singleton so its state does not reach the next test's application.
 */
package com.belterix.treeswitch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.belterix.treeswitch.AppHost;
import com.belterix.treeswitch.fragment.ProtocolDialog;
import com.belterix.treeswitch.fragment.RemoteControlFragment;
import com.belterix.treeswitch.fragment.SettingCenterFragment;
import com.belterix.treeswitch.fragment.TimingTaskListFragment;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.FileUtil;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.clj.fastble.BleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/** The start: consent, permissions, MainActivity with its three tabs, and leaving it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {
    /**
     * A new host per test gives each test its own application under Robolectric.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        BleManager.getInstance().destroy();
    }

    private MainActivity reachMain() {
        return host.firstStart();
    }

    private static boolean shown(MainActivity main, String tag) {
        // Throws a NullPointerException when no fragment has the tag, which fails the test as
        // loudly as a wrong visibility would.
        return !main.getSupportFragmentManager().findFragmentByTag(tag).isHidden();
    }

    @Test
    public void firstStartAgreesAndReachesTheRemoteControl() {
        MainActivity main = reachMain();

        // The agreement is stored under this key; false is the default read when nothing was
        // written.
        assertTrue(LocalDataUtil.getBoolValue(host.app, "showPrivacyPolic", false));
        assertTrue(host.get(WelcomeActivity.class).isFinishing());
        File home = new File(Environment.getExternalStorageDirectory(), "dodo易控");
        // The app's folders on external storage exist once consent is given, under the home folder
        // checked here.
        assertTrue(new File(home, "10065369_Bin_File_Name").isDirectory());
        assertTrue(new File(home, "LOG").isDirectory());
        assertTrue(new File(Constant.images).isDirectory());
        // Constant.images is the setMkdir path plus /image/, so both strings must match exactly.
        assertEquals(FileUtil.setMkdir(host.app) + "/image/", Constant.images);

        FragmentManager fragments = main.getSupportFragmentManager();
        assertTrue(fragments.findFragmentByTag("0") instanceof TimingTaskListFragment);
        assertTrue(fragments.findFragmentByTag("1") instanceof RemoteControlFragment);
        assertTrue(fragments.findFragmentByTag("2") instanceof SettingCenterFragment);
        // Tab 1, the remote control, is shown after the start; the other two are added but hidden.
        assertTrue(shown(main, "1"));
        assertFalse(shown(main, "0") || shown(main, "2"));
    }

    @Test
    public void declinedConsentClosesTheScreenAndStoresNothing() {
        Activity welcome = host.launch();
        // The left button of the first dialog leads to a second dialog, whose left button then
        // closes the welcome screen.
        host.tapInDialog(R.id.showprivacypilicdialog_leftTextView);
        host.tapInDialog(R.id.showprivacypilicdialognext_leftTextView);

        assertTrue(welcome.isFinishing());
        // Nothing was written, so the key still reads as the default false.
        assertFalse(LocalDataUtil.getBoolValue(host.app, "showPrivacyPolic", false));
        assertNull(host.get(MainActivity.class));
    }

    @Test
    public void declinedConsentCanBeReadAgain() {
        Activity welcome = host.launch();
        host.tapInDialog(R.id.showprivacypilicdialog_leftTextView);
        // The right button of the second dialog returns to the first dialog instead of closing.
        host.tapInDialog(R.id.showprivacypilicdialognext_rightTextView);

        assertFalse(welcome.isFinishing());
        // Finding the first dialog's right button again shows that dialog is back on screen.
        assertNotNull(host.dialog().findViewById(R.id.showprivacypilicdialog_rightTextView));
    }

    @Test
    public void agreementLinkShowsTheProtocolTextAlsoAfterARotationAndCloses() throws Exception {
        Activity welcome = host.launch();
        TextView message = host.dialog().findViewById(R.id.showprivacypilicdialog_webview);
        Spanned text = (Spanned) message.getText();
        // The first clickable span in the consent text is the agreement link; clicking it adds the
        // protocol dialog.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        host.pump();

        ProtocolDialog protocol = (ProtocolDialog) welcome.getFragmentManager().findFragmentByTag("protocolDialog");
        InputStream asset = host.app.getAssets().open("protocol.txt");
        String expected = new String(FileUtil.getBytesFromInputStream(asset), "UTF-8");
        // A non-empty asset keeps the equality below from passing on two empty texts.
        assertTrue(expected.length() > 0);
        assertEquals(expected, protocol.tv_protocol.getText().toString());

        // Rotated, the system makes the screen and the dialog anew; the new dialog closes.
        host.controllers.get(WelcomeActivity.class).recreate();
        // The pump lets the recreated activity restore its dialog fragment before it is looked up.
        host.pump();
        Activity rotated = host.get(WelcomeActivity.class);
        ProtocolDialog restored = (ProtocolDialog) rotated.getFragmentManager().findFragmentByTag("protocolDialog");
        // The restored dialog is a new instance that must fill its text again by itself.
        assertNotSame(protocol, restored);
        assertEquals(expected, restored.tv_protocol.getText().toString());
        restored.iv_protocol_close.performClick();
        host.pump();
        // After close the fragment is gone from the manager, not just hidden.
        assertNull(rotated.getFragmentManager().findFragmentByTag("protocolDialog"));
    }

    @Test
    public void bottomBarsSwitchTheTabs() {
        MainActivity main = reachMain();

        // Each tab's layout carries its own bottom bar, so each id clicked belongs to the tab
        // shown: remote control to settings, settings to timing, timing back to remote control.
        main.findViewById(R.id.remotecontrolfragment_shezhi_LinearLayout).performClick();
        host.pump();
        assertTrue(shown(main, "2"));
        assertFalse(shown(main, "1"));

        main.findViewById(R.id.fragment_shezhi_dingshirenwu_LinearLayout).performClick();
        host.pump();
        assertTrue(shown(main, "0"));
        assertFalse(shown(main, "2"));

        main.findViewById(R.id.fragment_timingtask_yaokongqi_LinearLayout).performClick();
        host.pump();
        assertTrue(shown(main, "1"));
        assertFalse(shown(main, "0"));
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity main = reachMain();

        main.onBackPressed();
        // The first back only shows this toast and keeps the screen; the second, right after,
        // finishes it.
        assertEquals("再一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
