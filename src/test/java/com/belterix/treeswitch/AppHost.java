package com.belterix.treeswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belterix.treeswitch.activity.MainActivity;
import com.belterix.treeswitch.database.MyDatabaseHelper;
import com.mylhyl.acp.AcpActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part under Robolectric: the phone's state (storage, Bluetooth LE, location), the
 * launcher's start, the activities the app starts in turn, and the user's taps of a first start.
 */
public class AppHost {
    /** The app's activities in the order they were started, newest last. */
    public final Map<Class<?>, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
    public Application app;

    /** The phone before the app starts: storage mounted, Bluetooth LE present and on, location on. */
    public AppHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The app's database as an earlier start left it. On the first connection ever, the app
        // opens it from two threads at once (RemoteControlFragment.onConnectSuccess), and the
        // second creation of its tables fails on "table already exists"; that race is the app's
        // own and is left as the code has it.
        new MyDatabaseHelper(app).getWritableDatabase().close();
    }

    /** Starts the activity that the manifest names as the launcher, as the home screen does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        ActivityInfo info = found.get(0).activityInfo;
        main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(main);
        return current();
    }

    /** A first start up to MainActivity: consent agreed, permissions allowed. */
    public MainActivity firstStart() {
        launch();
        agreeConsent();
        allowPermissions();
        waitFor(() -> current() instanceof MainActivity, 10000);
        return (MainActivity) current();
    }

    /** Runs what is due on the main thread and starts each activity that the app asked for. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // a system screen, such as the permission request
            }
            start(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds, for work that the app does on its own threads. */
    public void waitFor(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                pump();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> running = controllers.get(type);
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            if (running != null && !running.get().isFinishing()
                    && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                controllers.remove(type);
                controllers.put(type, running);
                running.newIntent(intent).resume();
                return;
            }
            Activity top = current();
            if (top != null && !top.isFinishing()) {
                controllers.get(top.getClass()).pause();
            }
            controllers.put(type, Robolectric.buildActivity(type, intent).setup());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The newest activity that is still running. */
    public Activity current() {
        Activity top = null;
        for (ActivityController<? extends Activity> controller : controllers.values()) {
            if (!controller.get().isFinishing()) {
                top = controller.get();
            }
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T get(Class<T> type) {
        return controllers.containsKey(type) ? (T) controllers.get(type).get() : null;
    }

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    /** Taps the view with this id in the dialog on top. */
    public void tapInDialog(int id) {
        dialog().findViewById(id).performClick();
        pump();
    }

    /** The consent a user gives on a first start. */
    public void agreeConsent() {
        tapInDialog(com.belterix.treeswitch.activity.R.id.showprivacypilicdialog_rightTextView);
    }

    /**
     * Confirms the app's permission tip, then allows what the system dialog asks for, as a user
     * does on a first start.
     */
    public void allowPermissions() {
        ((android.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        AcpActivity asking = get(AcpActivity.class);
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        int[] results = new int[asked.length];
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode, asked, results);
        pump();
    }

    /** Every text that a person sees on the activity and on the dialogs over it. */
    public List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : new java.util.LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity || dialog == dialog()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity, or the dialog over it, into a PNG file. */
    public void savePicture(Activity activity, File file) throws Exception {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
