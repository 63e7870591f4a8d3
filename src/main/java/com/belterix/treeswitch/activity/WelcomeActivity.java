/*
 * Runs the launch screen: it fades in a welcome image, then walks a fixed chain of gates before
 * opening MainActivity. firstPrivacyPolicAction stops until a stored agreement flag is true, and
 * initSD requires external storage and creates two app folders. goToNextPage then gathers missing
 * runtime permissions, and goAction may reset the stored device grade type before starting
 * MainActivity. Missing permissions are asked for through a tip dialog that posts to MyHandler,
 * which requests them and either continues to goAction or finishes on denial. permissionsList is
 * shared state between goToNextPage and MyHandler, and every path to MainActivity also finishes
 * this activity.
 */
package com.belterix.treeswitch.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.belterix.treeswitch.app.App;
import com.belterix.treeswitch.fragment.ProtocolDialog;
import com.belterix.treeswitch.manage.FirmWareIDManage;
import com.belterix.treeswitch.manage.HandlerWhatsManage;
import com.belterix.treeswitch.manage.PermissionManager;
import com.belterix.treeswitch.util.AppManager;
import com.belterix.treeswitch.util.BitmapUtil;
import com.belterix.treeswitch.util.DensityUtil;
import com.belterix.treeswitch.util.DialogUtil;
import com.belterix.treeswitch.util.FileUtil;
import com.belterix.treeswitch.util.HsBlue24Manager;
import com.belterix.treeswitch.util.LocalDataUtil;
import com.belterix.treeswitch.util.YMUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {

    // 权限集合
    private ArrayList<String> permissionsList = new ArrayList<>();
    /**
     * Handed to the permission tip dialog. When the dialog confirms, the handler reads
     * permissionsList back from this activity.
     */
    private MyHandler myHandler = new MyHandler(this);

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomeactivity);

        AppManager.getAppManager().addActivity(this);

        //如果是第一次启动需要给UpdateGuJianMode 设置中mode
        if (TextUtils.isEmpty(LocalDataUtil.getStringValue(WelcomeActivity.this, LocalDataUtil.UpdateGuJianMode))) {
            // Runs only when the stored mode is empty or missing, so an existing value is never
            // overwritten here.
            LocalDataUtil.setValue(this, LocalDataUtil.UpdateGuJianMode, "common");
        }

        FirmWareIDManage.INSTANCE.init(this);

        imageView = findViewById(R.id.imageview);
        final String url = "drawable://" + R.drawable.welcome;
        App.getImageLoader().displayImage(url, imageView, new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // A delivered bitmap fades in over 2000 ms. A null bitmap falls through to a
                // direct decode of the same resource.
                if (loadedImage != null) {
                    App.fadeInDisplay(WelcomeActivity.this, imageView, loadedImage, 2000);
                } else {
                    final Bitmap stationdrawable = BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.welcome, 2, Bitmap.Config.ARGB_8888);
                    imageView.setImageBitmap(stationdrawable);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                // A load failure uses the same fallback decode as a null result, so the welcome
                // image still appears.
                final Bitmap stationdrawable = BitmapUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.welcome, 2, Bitmap.Config.ARGB_8888);
                imageView.setImageBitmap(stationdrawable);
            }
        });

        // Starts the gate chain. If the agreement is still pending, nothing else happens until the
        // user answers the privacy dialog.
        firstPrivacyPolicAction();
    }

    private void goToNextPage() {
        // The field is already initialized at construction. Entries added below are read later by
        // MyHandler when the tip dialog confirms.
        if (permissionsList == null) {
            permissionsList = new ArrayList<>();
        }

        // 权限判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission checks apply only from API 23. Below that the list stays empty
            // and the delayed path runs.
            if (lacksPermission(PermissionManager.WRITE_EXTERNAL_STORAGE)) {
                permissionsList.add(PermissionManager.WRITE_EXTERNAL_STORAGE);
            }
            if (lacksPermission(PermissionManager.READ_PHONE_STATE)) {
                permissionsList.add(PermissionManager.READ_PHONE_STATE);
            }
            if (lacksPermission(PermissionManager.ACCESS_COARSE_LOCATION)) {
                permissionsList.add(PermissionManager.ACCESS_COARSE_LOCATION);
            }
            if (lacksPermission(PermissionManager.ACCESS_FINE_LOCATION)) {
                permissionsList.add(PermissionManager.ACCESS_FINE_LOCATION);
            }
        }

        if (permissionsList.size() > 0) {
            // The dialog gets myHandler, and MyHandler requests the collected permissions when it
            // receives what == HandlerWhatsManage.Hander_code_request_permission.
            DialogUtil.showMustPermissionRequestTipDialog(this, myHandler);
        } else {
            //如果是6.0以下，或者6.0以上所有要求权限已经允许
            //延时1秒后跳转到下个页面
            Timer timer = new Timer();
            // The TimerTask runs on a timer thread after 1000 ms. That is why goAction posts its
            // work to the UI thread. The timer's thread ends after this one task.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    goAction();
                    timer.cancel();

                }
            }, 1000);
        }
    }

    /**
     * Shared end point of the one-second delayed path and the all-permissions-granted path in
     * MyHandler.
     */
    private void goAction(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The user has left the screen during the delay: the app does not come back.
                if (isFinishing()) {
                    return;
                }
                // Three outcomes. A supported device with no stored grade (the -1 default) goes
                // through showFunctionDialog, and a supported device with a stored grade goes
                // straight on. An unsupported device has its grade reset to -1 first. Example: an
                // unsupported device with 2 stored ends with -1 stored and MainActivity open.
                if (HsBlue24Manager.INSTANCE.isSupportHSBlue()) {
                    if (LocalDataUtil.getIntValue(WelcomeActivity.this, LocalDataUtil.device_grade_type, -1) == -1) {
                        showFunctionDialog();
                    } else {
                        goToMainActivity();
                    }
                } else {
                    LocalDataUtil.setIntValue(WelcomeActivity.this, LocalDataUtil.device_grade_type, -1);
                    goToMainActivity();
                }
            }
        });


    }

    private void showFunctionDialog() {
        // Stores -1 and opens MainActivity, so the grade stays unset after this path.
        LocalDataUtil.setIntValue(this, LocalDataUtil.device_grade_type, -1);
        goToMainActivity();
    }

    private void goToMainActivity() {
        // finish removes the launch screen from the back stack, so Back from MainActivity does not
        // return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    private void firstPrivacyPolicAction(){
        // showPrivacyPolic returns true only once the stored flag is set. Otherwise it shows the
        // dialog and this call ends, and the agree button re-enters here after writing the flag.
        if(showPrivacyPolic()){
            initSD();
        }
    }

    private void initSD() {
        // Without external storage the user can only press the button of a non-cancelable alert,
        // which finishes the activity, so the chain stops here.
        if (!FileUtil.checkSDCard()) {
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle("温馨提示:");
            build.setMessage("你的手机没有安装SD卡,不能继续使用,请去安装");
            build.setCancelable(false);
            build.setPositiveButton("好的", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            build.create().show();
        } else {

            // Both folders sit under a directory named after the app_name string on external
            // storage, and mkdirs also creates that parent. The chain goes on to goToNextPage
            // whatever mkdirs returns.
            File Bin = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name) + "/10065369_Bin_File_Name");
            if (!Bin.exists()) {
                Bin.mkdirs();
            }

            File log = new File(Environment.getExternalStorageDirectory(), getResources().getString(R.string.app_name) + "/LOG");
            if (!log.exists()) {
                log.mkdirs();
            }
            goToNextPage();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Forwards to YMUtil, paired with the matching call in onPause.
        YMUtil.MobclickAgent_onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YMUtil.MobclickAgent_onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean showPrivacyPolic() {
        // A missing key reads as false, so a fresh install always sees the dialog.
        boolean showPrivacy = LocalDataUtil.getBoolValue(this, "showPrivacyPolic", false);
        if(!showPrivacy) {
            Dialog dialog;
            try {
                dialog = new Dialog(this);
                LayoutInflater flater = LayoutInflater.from(this);
                View view = flater.inflate(R.layout.showprivacypilicdialog, null);
                TextView title = (TextView) view.findViewById(R.id.showprivacypilicdialog_title);
                TextView leftTextView = (TextView) view.findViewById(R.id.showprivacypilicdialog_leftTextView);
                TextView rightTextView = (TextView) view.findViewById(R.id.showprivacypilicdialog_rightTextView);
                TextView webview = (TextView) view.findViewById(R.id.showprivacypilicdialog_webview);
                title.setText("用户协议与隐私保护声明");

                SpannableString firstSpan = new SpannableString("我们非常重视您的个人信息和隐私保护。为了有效保障您的个人权益，在使用“dodo易控”服务前，请您务必审慎阅读");

                SpannableString linkFirstSpan = new SpannableString("《dodo易控用户协议》");
                // The whole link text, from 0 to its length, is clickable. The isVisible check
                // skips show() when the dialog returned by getInstance is already on screen.
                linkFirstSpan.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // 点击弹出对话框
                        ProtocolDialog dialog = ProtocolDialog.getInstance(WelcomeActivity.this);
                        if (!dialog.isVisible()) {
                            dialog.show(getFragmentManager(), "protocolDialog");
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // super runs first, so the default link styling is then overridden with a
                        // fixed blue and no underline.
                        ds.setColor(Color.parseColor("#32afff"));
                        ds.setUnderlineText(false);
                    }
                }, 0, linkFirstSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Same text, click action and style as the first link, placed after the consent
                // sentence.
                SpannableString linkSecondSpan = new SpannableString("《dodo易控用户协议》");
                linkSecondSpan.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // 点击弹出对话框
                        ProtocolDialog dialog = ProtocolDialog.getInstance(WelcomeActivity.this);
                        if (!dialog.isVisible()) {
                            dialog.show(getFragmentManager(), "protocolDialog");
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.parseColor("#32afff"));
                        ds.setUnderlineText(false);
                    }
                }, 0, linkSecondSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                SpannableString endSpan1 = new SpannableString("内的所有条款，尤其是：\n1.我们对您的个人信息收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款；\n2.约定我们的限制责任、免责条款；\n3.其他以及颜色或者加粗进行标识的重要条款。\n\n");

                SpannableString endSpan2 = new SpannableString("如果同意上述协议及声明的内容，请点击“同意并确认”开始使用产品和服务。以后再次使用dodo易控即表示您已同意");

                SpannableString lastSpan = new SpannableString("。");


                // The append order builds the body: intro, link, terms list, consent sentence,
                // link, closing mark.
                webview.append(firstSpan);
                webview.append(linkFirstSpan);
                webview.append(endSpan1);
                webview.append(endSpan2);
                webview.append(linkSecondSpan);
                webview.append(lastSpan);
                // Without LinkMovementMethod the TextView would not pass touches on to the
                // ClickableSpans.
                webview.setMovementMethod(LinkMovementMethod.getInstance());

                final Dialog finalDialog = dialog;
                // Decline button: closes this dialog and opens the second-chance dialog rather
                // than finishing at once.
                leftTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (finalDialog != null && finalDialog.isShowing()) {
                            finalDialog.dismiss();
                        }

                        showPrivacyPolicNext();
                    }
                });
                rightTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (finalDialog != null && finalDialog.isShowing()) {
                            finalDialog.dismiss();
                        }

                        // The flag is written before re-entering firstPrivacyPolicAction, so that
                        // call now returns true and moves on to initSD.
                        LocalDataUtil.setBoolValue(WelcomeActivity.this, "showPrivacyPolic", true);
                        firstPrivacyPolicAction();
                    }
                });

                //设置背景透明
                dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                // requestWindowFeature must run before setContentView, or the framework throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                dialogWindow.setGravity(Gravity.CENTER);
                // Sizes are given in dp and converted with DensityUtil.
                lp.width = DensityUtil.dip2px(this, 288);
                lp.height = DensityUtil.dip2px(this, 300);
                dialogWindow.setAttributes(lp);
                // Non-cancelable, so Back or an outside tap cannot close it, and only the two
                // buttons move the flow on.
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception e) {
                // Any failure while building or showing is printed, and the method still returns
                // false, so initSD is not reached on this pass.
                e.printStackTrace();
            }
            return false;
        }

        return true;
    }

    /**
     * Second dialog after a decline. One button finishes the activity. The other calls
     * firstPrivacyPolicAction, which shows the first dialog again because the flag is still false.
     */
    private void showPrivacyPolicNext() {
        Dialog dialog;
        try {
            dialog = new Dialog(this);
            LayoutInflater flater = LayoutInflater.from(this);
            View view = flater.inflate(R.layout.showprivacypilicnextdialog, null);
            TextView leftTextView = (TextView) view.findViewById(R.id.showprivacypilicdialognext_leftTextView);
            TextView rightTextView = (TextView) view.findViewById(R.id.showprivacypilicdialognext_rightTextView);

            final Dialog finalDialog = dialog;
            leftTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalDialog != null && finalDialog.isShowing()) {
                        finalDialog.dismiss();
                    }

                    finish();
                }
            });
            rightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalDialog != null && finalDialog.isShowing()) {
                        finalDialog.dismiss();
                    }

                    firstPrivacyPolicAction();
                }
            });

            //设置背景透明
            dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            // Only the width is set here, so the height comes from the layout.
            lp.width = DensityUtil.dip2px(this, 288);
            dialogWindow.setAttributes(lp);
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class MyHandler extends Handler {
        /**
         * Held weakly so that a queued message does not keep a finished activity reachable.
         */
        WeakReference<WelcomeActivity> mActivity;

        MyHandler(WelcomeActivity activity) {
            mActivity = new WeakReference<WelcomeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final WelcomeActivity theActivity = mActivity.get();
            switch (msg.what) {
                // 权限申请提示对话框确认
                case HandlerWhatsManage.Hander_code_request_permission:
                    // Be sure we have some permissions to request
                    if (theActivity.permissionsList != null && theActivity.permissionsList.size() > 0) {
                        // The array given to Acp is a snapshot of permissionsList at the moment
                        // the message is handled.
                        Acp.getInstance(theActivity).request(new AcpOptions.Builder()
                                        .setPermissions(theActivity.permissionsList.toArray(new String[theActivity.permissionsList.size()]))
                                        .build(),
                                new AcpListener() {
                                    @Override
                                    public void onGranted() {
                                        // goAction posts its work to the UI thread itself, so it
                                        // does not matter which thread calls this listener.
                                        theActivity.goAction();
                                    }

                                    @Override
                                    public void onDenied(List<String> permissions) {
                                        // Builds one message from each denied permission's
                                        // description. Example: two denials with descriptions A
                                        // and B give "A;B;", the trailing semicolon is cut to
                                        // leave "A;B", and the toast shows that followed by the
                                        // denial suffix. A null or empty list skips both the toast
                                        // and finish, so the activity stays open.
                                        if (permissions != null && permissions.size() > 0) {
                                            String msg = "";
                                            for (String permission : permissions) {
                                                msg += PermissionManager.getPermissionDesc(permission) + ";";
                                            }

                                            if (!TextUtils.isEmpty(msg) && msg.endsWith(";")) {
                                                msg = msg.substring(0, msg.length() - 1);
                                            }

                                            if (!TextUtils.isEmpty(msg)) {
                                                Toast.makeText(theActivity, msg + "权限被拒绝", Toast.LENGTH_LONG).show();
                                            }

                                            // Any non-empty denial list ends the launch screen,
                                            // even when the descriptions came out empty and no
                                            // toast was shown.
                                            theActivity.finish();
                                        }
                                    }
                                });
                    }
                    break;
            }
        }
    }
}
