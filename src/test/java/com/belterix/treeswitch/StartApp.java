package com.belterix.treeswitch;

import android.app.Activity;

import com.belterix.treeswitch.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;

/**
 * Launches the app under Robolectric as Android does (README: the start command) and makes the
 * taps of a first start. It prints what each screen shows and saves a picture of each under
 * target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class StartApp {
    private final AppHost host = new AppHost();
    private int screen;

    @Test
    public void start() throws Exception {
        show(host.launch(), "consent");
        host.agreeConsent();
        show(host.current(), "permission tip");
        host.allowPermissions();
        host.waitFor(() -> host.current() instanceof MainActivity, 10000);
        show(host.current(), "main");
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
