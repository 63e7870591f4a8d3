/*
 * Robolectric tests of what the app does when all its activities stop, which home() brings about
 * by stopping every still-started activity with the top one last and then pumping the host. One
 * test turns the background Bluetooth row on and checks three things: the switch link drops, the
 * adapter goes off, and the process is killed between 990 and 1010 ms of looper time later. The
 * other two check that the app outlives that point when MainActivity restarts within 500 ms, and
 * that the link survives while a photo is being picked. idle() moves the main looper's clock so
 * delayed work runs.
 */
package com.belterix.treeswitch.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.Process;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.standin.TreeSwitchStandIn;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleScanState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/** The app going to the background (App.ActivityLifecycleListener). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BackgroundTest extends SettingsTestBase {

    @Test
    public void inTheBackgroundSwitchesAreDroppedBluetoothGoesOffAndTheAppExits() {
        // Returns once the app is connected to a grade 1 switch and shows its name dialog.
        TreeSwitchStandIn standIn = startConnected(1);
        MainActivity main = (MainActivity) host.current();
        tap(R.id.remotecontrolfragment_shezhi_LinearLayout);
        // One tap turns the stored bleStstusWhenAppGoBackground flag on (SettingCenterTest checks
        // this).
        tap(R.id.fragment_shezhi_lanyakaiguan_LinearLayout);
        home();
        // The link drop and the adapter going off happen inside home()'s pump, before any clock
        // time passes.
        assertFalse(standIn.isConnected());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The exit is delayed: alive at 990 ms, killed by 1010 ms.
        idle(990);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        idle(20);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWithinASecondTheScanIsOverButTheAppLives() {
        start();
        // start() alone begins a scan; home() must bring it back to STATE_IDLE.
        assertEquals(BleScanState.STATE_SCANNING, BleManager.getInstance().getScanSate());
        home();
        assertEquals(BleScanState.STATE_IDLE, BleManager.getInstance().getScanSate());
        // Without the background flag the adapter stays on.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        idle(500);
        ActivityController<? extends Activity> main = host.controllers.get(MainActivity.class);
        // After 500 ms plus 1000 ms, the clock has passed the point where the first test's process
        // was already killed.
        main.restart().resume();
        idle(1000);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void whilePickingAPhotoTheAppStaysConnected() {
        TreeSwitchStandIn standIn = startConnected(1);
        tap(R.id.remotecontrolfragment_wuji_connected_tuan_RelativeLayout);
        choose(1);
        home();
        // 1500 ms is beyond the 1010 ms at which the first test saw the kill.
        idle(1500);
        assertTrue(standIn.isConnected());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** The home key: every activity of the app that is still started stops, the top one last. */
    private void home() {
        Activity top = host.current();
        // Non-top activities first, so when the top one stops no other activity of the app is
        // still started.
        for (ActivityController<? extends Activity> controller : host.controllers.values()) {
            if (controller.get() != top) {
                leave(controller);
            }
        }
        leave(host.controllers.get(top.getClass()));
        host.pump();
    }

    private static void leave(ActivityController<? extends Activity> controller) {
        // The stage comes from the lifecycle monitor so only the steps still due are made: RESUMED
        // gets pause then stop, PAUSED or STARTED only stop, anything else is left alone.
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get());
        if (stage == Stage.RESUMED) {
            controller.pause();
        }
        if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) {
            controller.stop();
        }
    }

    private static void idle(long ms) {
        // Runs every task that falls due within this span, delayed ones included, in time order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
