package com.belterix.treeswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.activity.R;
import com.belterix.treeswitch.standin.TreeSwitchStandIn;
import com.belterix.treeswitch.standin.UpdateServerStandIn;
import com.clj.fastble.BleManager;
import com.tencent.download.Downloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;

/**
 * Launches the app under Robolectric as Android does (README: the start command) and makes the
 * taps of a first start, with one grade 1 stand-in switch in range on a phone without
 * multiple-advertisement support, so that the remote control connects to it, and the update
 * config served on 127.0.0.1 (nothing newer in it). It prints what each screen shows and saves a
 * picture of each under target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class StartApp {
    private final AppHost host = new AppHost();
    private final UpdateServerStandIn updates;
    private int screen;

    public StartApp() throws Exception {
        updates = new UpdateServerStandIn();
        updates.put("/common/config/bin_config_file.txt",
                "{\"app_version\":1,\"app_mustUpdate\":0,\"bin_version\":\"1.0.0\",\"bin_mustUpdate\":0}");
        Downloader.hostOverride = updates.getHost();
    }

    @After
    public void tearDown() {
        BleManager.getInstance().destroy();
        Downloader.hostOverride = null;
        updates.close();
    }

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(false);
        new TreeSwitchStandIn("C8:FD:19:00:00:01", 1).bringIntoRange();
        show(host.launch(), "consent");
        host.agreeConsent();
        show(host.current(), "permission tip");
        host.allowPermissions();
        host.waitFor(() -> host.current() instanceof MainActivity, 10000);
        show(host.current(), "main");
        host.waitFor(() -> host.dialog() != null
                && host.dialog().findViewById(R.id.add_fri_dialog_saveTextView) != null, 20000);
        show(host.current(), "connected, naming the switch");
        ((EditText) host.dialog().findViewById(R.id.add_fri_dialog_edittext)).setText("客厅");
        host.tapInDialog(R.id.add_fri_dialog_saveTextView);
        host.waitFor(() -> host.dialog() == null && !updates.getRequests().isEmpty(), 10000);
        show(host.current(), "remote control");
    }

    private void show(Activity activity, String what) throws Exception {
        screen++;
        String name = screen + "-" + activity.getClass().getSimpleName();
        System.out.println("== screen " + name + " (" + what + ")");
        for (String text : host.visibleTexts(activity)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        host.savePicture(activity, new File("target/screens/" + name + ".png"));
    }
}
