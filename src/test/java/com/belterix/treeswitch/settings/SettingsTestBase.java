package com.belterix.treeswitch.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.belterix.treeswitch.AppHost;
import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.belterix.treeswitch.fragment.RemoteControlFragment;
import com.belterix.treeswitch.standin.TreeSwitchStandIn;
import com.clj.fastble.BleManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Starts the app as a user does and taps through the settings tab and the screens it opens. */
abstract class SettingsTestBase {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    final AppHost host = new AppHost();
    final SharedPreferences prefs = host.app.getSharedPreferences("treeswitch", Context.MODE_PRIVATE);

    @Before
    public void freshStatics() {
        // The shared database helper outlives one test's application.
        ReflectionHelpers.setStaticField(MyDatabaseHelper.class, "instance", null);
        // Each frame moves the clock on by this delay; while connected the app redraws the signal
        // on every RSSI answer, so with a delay pump() would chase the clock for ever.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
    }

    @After
    public void tearDown() {
        BleManager.getInstance().destroy();
    }

    /** A first start up to the remote control, on a phone without the 2.4G radio. */
    MainActivity start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        return startWithRadio();
    }

    /** A first start on a phone that can drive 2.4G groups. */
    MainActivity startWithRadio() {
        return host.firstStart();
    }

    /** A switch of this grade in range; the app connects to it on its own and asks for a name. */
    TreeSwitchStandIn startConnected(int grade) {
        TreeSwitchStandIn standIn = new TreeSwitchStandIn(MAC, grade);
        standIn.bringIntoRange();
        start();
        host.waitFor(() -> RemoteControlFragment.getInstance().isCurrentDeviceConnected()
                && prefs.getInt("device_grade_type", -1) == grade
                && nameDialog() != null, 20000);
        return standIn;
    }

    /** The dialog in which the app asks for a new switch's name, while it shows. */
    static Dialog nameDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.add_fri_dialog_edittext) != null) {
                return dialog;
            }
        }
        return null;
    }

    void tap(int id) {
        host.current().findViewById(id).performClick();
        host.pump();
    }

    /** Picks a row of the list dialog on top. */
    void choose(int index) {
        ((AlertDialog) host.dialog()).getListView().performItemClick(null, index, index);
        host.pump();
    }

    int icon(int id) {
        return shadowOf(((ImageView) host.current().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
