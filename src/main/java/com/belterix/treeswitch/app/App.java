/*
 * Sets up process-wide services when the application starts, and keeps static access to the
 * application, the shared image-loading objects and a background exit timer. onCreate stores the
 * instance in mContext first. It then prepares the storage folders, BuglyManager, the FastBle
 * manager, Fragmentation and the activity lifecycle listener, and the static getters depend on
 * that having run. The lifecycle listener counts started activities; when the count falls to zero
 * it stops Bluetooth work and schedules an app exit one second later, which cancelkillProcess can
 * withdraw. getOptions and getImageLoader build their Universal Image Loader objects on the first
 * call and return the same objects afterwards.
 */
package com.belterix.treeswitch.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.widget.ImageView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleScanState;
import com.huntersun.rf.hsblue24lib.HsBlue24;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.belterix.treeswitch.manage.BuglyManager;
import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.FileUtil;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.belterix.treeswitch.util.YMUtil;

import java.io.File;

import me.yokeyword.fragmentation.Fragmentation;
import me.yokeyword.fragmentation.helper.ExceptionHandler;

public class App extends MultiDexApplication {
    /**
     * Set in onCreate and read by every static getter here; it is null until onCreate runs.
     */
    public static App mContext;
    public static DisplayImageOptions options;
    public static ImageLoader imageLoader;
    private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(-1);
    /**
     * Created with the no-argument constructor, so it posts to the thread that built the
     * application, the main thread; handleMessage adds no handling of its own.
     */
    private Handler appHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Holds only the most recently scheduled exit task, so cancelkillProcess can remove only that
     * one.
     */
    private Runnable killProcessRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that the static getters return this instance during the remaining
        // setup steps.
        mContext = this;
        HsBlue24.getInstance(getApplicationContext());
        // Runs before anything reads Constant.imageCache, images or binFilePath, since initSD is
        // where those paths are set.
        initSD();
        BuglyManager.INSTANCE.initBugly(getApplicationContext());//Bugly
        BleManager.getInstance().init(this);
        initFragmentation();
        YMUtil.init(this);
        // Registered last; from here on, the started-activity count drives the background shutdown
        // in ActivityLifecycleListener.
        registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }

    /**
     * Installs Fragmentation with debug output off, and passes every exception Fragmentation hands
     * to its handler on to BuglyManager.postCatchedException.
     */
    private void initFragmentation() {
        Fragmentation.builder()
                .stackViewMode(2).debug(false)
                .handleException(new ExceptionHandler() {
                    @Override
                    public void onException(Exception e) {
                        // 用Bugly等三方工具收集
                        BuglyManager.INSTANCE.postCatchedException(e);
                    }
                })
                .install();
    }

    /**
     * Creates imagecache, image and binFile under the folder that FileUtil.setMkdir returns, and
     * stores each path in Constant with a trailing slash. If that folder path is null or empty it
     * returns at once and leaves the three Constant fields as they were.
     */
    private void initSD() {
        String filePath_home = FileUtil.setMkdir(getApplicationContext());
        if (filePath_home == null || filePath_home.equals("")) {
            return;
        }
        Constant.imageCache = filePath_home + "/imagecache/";
        File file = new File(Constant.imageCache);
        if (!file.exists()) {
            file.mkdirs();
        }
        Constant.images = filePath_home + "/image/";
        File images = new File(Constant.images);
        if (!images.exists()) {
            images.mkdirs();
        }
        Constant.binFilePath = filePath_home + "/binFile/";
        File binFilePath = new File(Constant.binFilePath);
        if (!binFilePath.exists()) {
            binFilePath.mkdirs();
        }


    }

    /**
     * Builds the shared display options once and returns the same object afterwards; RGB_565 uses
     * 2 bytes per pixel instead of 4, and IN_SAMPLE_INT decodes images reduced by an integer
     * sample factor.
     */
    public static DisplayImageOptions getOptions() {
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
                    .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                    .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
                    .imageScaleType(
                            ImageScaleType.IN_SAMPLE_INT)// 设置图片以如何的编码方式显示
                    .build();// 构建完成
        }
        return options;
    }

    /**
     * 取得图片缓存对象
     */
    public static ImageLoader getImageLoader() {
        // Configured only on the first call; later calls return the same instance. The disc cache
        // lives in Constant.imageCache, so initSD must have set that path before this first runs,
        // and onCreate must already have set mContext.
        if (imageLoader == null) {
            // Worked values: 480 by 600 pixels is the largest size kept in memory. Four loader
            // threads run at priority Thread.NORM_PRIORITY - 2 = 3. The memory cache limit is 3 *
            // 1024 * 1024 = 3145728 bytes. LIFO loads the most recently requested image first. The
            // downloader times out after 5000 ms to connect and 30000 ms to read.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    mContext)
                    .memoryCacheExtraOptions(480, 600)
                    // max width, max height，即保存的每个缓存文件的最大长宽
                    .threadPoolSize(4)
                    // 线程池内加载的数量
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCacheSize(3 * 1024 * 1024)
                            // You can pass your own memory cache
                            // implementation你可以通过自己的内存缓存实现
                    .memoryCache(new WeakMemoryCache())
                    .discCacheFileNameGenerator(new Md5FileNameGenerator())
                    .discCache(
                            new UnlimitedDiscCache(new File(
                                    Constant.imageCache)))
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .discCacheFileCount(100)
                            // 缓存的文件数量
                    .defaultDisplayImageOptions(
                            DisplayImageOptions.createSimple())
                    .imageDownloader(
                            new BaseImageDownloader(mContext, 5 * 1000,
                                    30 * 1000)) // connectTimeout (5
                    // s), readTimeout
                    // (30 s)超时时间
                    .writeDebugLogs()
                    .build();// 开始构建
            // ImageLoader.getInstance returns the library's singleton, so init here configures
            // that one shared instance for the whole process.
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(config);
        }
        return imageLoader;
    }

    /**
     * Cross-fades imageView from a transparent layer to bitmap over time milliseconds, by setting
     * a two-layer TransitionDrawable and starting its transition right away.
     */
    public static void fadeInDisplay(Context context, ImageView imageView, Bitmap bitmap, int time) {

        final TransitionDrawable td =
                new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(context.getResources().getColor(android.R.color.transparent)),
                        new BitmapDrawable(imageView.getResources(), bitmap)
                });
        imageView.setImageDrawable(td);
        td.startTransition(time);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so that the later setup code can load
        // classes from secondary dex files.
        MultiDex.install(this);
    }

    public static Context getAppLicationContext() {
        return mContext;
    }


    public static App getApp() {
        return mContext;
    }

    /**
     * 监听Activity前后台切换
     */
    class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

        /**
         * Counts started minus stopped activities. When switching between two activities, the new
         * one starts before the old one stops, so the count reaches 0 only when no activity is
         * visible.
         */
        private int refCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            refCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            refCount--;
            // Runs only when the last visible activity stops and the NeedKillApp flag, read with a
            // default of true, is set; both conditions must hold.
            if (refCount == 0 && LocalDataUtil.getBoolValue(App.getAppLicationContext(), LocalDataUtil.NeedKillApp, true)) {
                // A running scan is cancelled before every device is disconnected.
                if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                    BleManager.getInstance().cancelScan();
                }
                BleManager.getInstance().disconnectAllDevice();
                // Bluetooth is switched off only when the flag stored under this key is true; it
                // defaults to false.
                if (LocalDataUtil.getBoolValue(App.mContext, "bleStstusWhenAppGoBackground", false)) {
                    BleManager.getInstance().disableBluetooth();
                }

                // Each move to the background replaces the field with a new task, so
                // cancelkillProcess can remove only the latest one; AppExit runs after the 1000 ms
                // delay unless that task is removed first.
                killProcessRunnable = new Runnable() {
                    @Override
                    public void run() {
                        AppManager.getAppManager().AppExit(mContext);
                    }
                };
                appHandler.postDelayed(killProcessRunnable, 1000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Removes the pending exit task if one was posted; it must be called within one second of the
     * app going to the background to keep the process alive. The scan cancel and the disconnects
     * already done stay in effect.
     */
    public void cancelkillProcess() {
        if (appHandler != null && killProcessRunnable != null) {
            appHandler.removeCallbacks(killProcessRunnable);
        }
    }

    /**
     * Turns location on or off by writing secure system settings, which needs the
     * WRITE_SECURE_SETTINGS permission. Below API 19 it toggles only the GPS provider. From API 19
     * on it writes LOCATION_MODE, and open = true selects battery-saving mode, which uses network
     * location rather than GPS.
     */
    public void openGPS(boolean open) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Settings.Secure.setLocationProviderEnabled(mContext.getContentResolver(), LocationManager.GPS_PROVIDER, open);
        } else {
            if (!open) {
                Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            } else {
                Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
            }
        }
    }
}
