/*
 * Builds space-separated hex command frames for an HsBlue24 radio module and transmits them
 * through the library singleton obtained with App.getAppLicationContext(). Each frame is a
 * three-pair header, a payload, the last two characters of CRCUtils.Make_CRC computed over header
 * plus payload, and a closing A5. pairingCode, clearCode and controlDevice build frames and choose
 * a stop mode. Every send then goes through the private static startTx, which first queues a
 * LogModel with the timestamp and frame text on TaskManage and only then transmits. The single
 * enum constant INSTANCE is the entry point for the instance methods.
 */
package com.belterix.treeswitch.util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.huntersun.rf.hsblue24lib.HsBlue24;
import com.huntersun.rf.hsblue24lib.HsString;
import com.belterix.treeswitch.app.App;
import com.belterix.treeswitch.bean.HsBleTeam;
import com.belterix.treeswitch.bean.LogModel;
import com.belterix.treeswitch.manage.TaskManage;

import java.util.Timer;
import java.util.TimerTask;

public enum HsBlue24Manager {
    INSTANCE;
    /**
     * 查询您的设备是否支持hsble24系列模块
     */
    public boolean isSupportHSBlue() {
        // Returns false when the library gives back no instance; otherwise the answer comes from
        // the module's own feature check.
        HsBlue24 mBlue24 = HsBlue24.getInstance(App.getAppLicationContext());
        if (mBlue24 != null)
            return mBlue24.isRequiredFeatureSupported();
        else
            return false;
    }


    /**
     * 配对指令（随机生成）
     */
    public String pairingCode(final Handler handler) {
        // Three random bytes form the pairing payload. They are returned space-separated, e.g. "0a
        // 3f c2", only if the frame was sent; otherwise the result is an empty string.
        boolean sent = false;
        // 最后发送的配对码（3位）
        String mACode = "";
        boolean valid = true;
        String mStr = "5A 01 01";
        for (int i = 0; i < 3; i++) {
            // getRandomInt(254) yields 1 to 254, so the hex text is one or two lowercase digits:
            // 10 gives "a", which is padded below to "0a", and 254 gives "fe".
            String mID = Integer.toHexString(RandomUtils.getRandomInt(254));
            if (TextUtils.isEmpty(mID)) {
                valid = false;
                break;
            }
            // 保证每一位id都是2位数
            if (mID.length() != 2) {
                mID = "0" + mID;
            }
            mStr += " " + mID;
            // mACode collects the same bytes without the header, separated by single spaces, so it
            // can later serve as the group code payload.
            mACode += mACode.length() > 0 ? " " + mID : mID;
        }
        if (valid) {
            String mCrc = CRCUtils.Make_CRC(mStr);
            if (!TextUtils.isEmpty(mCrc)) {
                // Only the last two characters of the CRC string are appended as the check value.
                mStr += " " + mCrc.substring(mCrc.length() - 2);
                mStr += " A5";
                // Before transmitting, the handler, if given, receives a message with what 1 and
                // the full frame text as obj; clearCode does the same.
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = mStr;
                    handler.sendMessage(msg);
                }
                // 指令持续发送，不自动停止
                startTx_NotAutoStop(mStr);
                sent = true;
            }
        }
        return sent ? mACode : "";
    }

    public boolean clearCode(HsBleTeam mGroupTree, int motorID) {
        return clearCode(mGroupTree, null, motorID);
    }

    public boolean clearCode(HsBleTeam mGroupTree, Handler mHandler) {
        return clearCode(mGroupTree, mHandler, 0);
    }

    /**
     * Sends the stored group code as the payload of a frame that a timer stops after 200 ms. It
     * returns false only when the CRC string is empty, so a null group or an empty code returns
     * true with nothing sent.
     */
    public boolean clearCode(HsBleTeam mGroupTree, Handler mHandler, int motorID) {

        boolean result = true;
        if (mGroupTree != null) {
            if (!TextUtils.isEmpty(mGroupTree.getCode())) {
                // 绑定码+清码指令（3组您设置的数字+01 02+3组您设置的绑定码）
                String mStr = "5A 01 02 " + mGroupTree.getCode();
                String mCrc = CRCUtils.Make_CRC(mStr);
                if (TextUtils.isEmpty(mCrc)) {
                    result = false;
                } else {
                    mStr += " " + mCrc.substring(mCrc.length() - 2);
                    mStr += " A5";
                    if (mHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = mStr;
                        mHandler.sendMessage(msg);
                    }
                    // 自动在200毫秒以后停止发射数据（发送完指令以后，自动停止）
                    startTx_AutoStop_later(mStr, 200);
                }
            }
        }
        return result;
    }

    public boolean controlDeviceForClick(String controlCode, int pwm1, int pwm2) {
        return controlDevice(controlCode, pwm1, pwm2, true);
    }

    public boolean controlDeviceForSlider(String controlCode, int pwm1, int pwm2) {
        return controlDevice(controlCode, pwm1, pwm2, false);
    }

    /**
     * 控制各按钮信号【需传入控制码】
     *
     * @param controlCode 控制码
     * @param pwm1        0-1000
     * @param pwm2        0-1000
     */
    private boolean controlDevice(String controlCode, int pwm1, int pwm2, boolean isAutoStop) {
        boolean result = true;
        // Scales 0–1000 to a byte value with integer division: 500 gives 127 (hex 7f), 40 gives 10
        // (padded to 0a), and 1000 gives 255 (ff).
        pwm1 = pwm1 * 255 / 1000;
        pwm2 = pwm2 * 255 / 1000;
        String mStr = "5A 01 03 " + controlCode;
        String mPWM1 = Integer.toHexString(pwm1);
        if (mPWM1.length() == 1) {
            mPWM1 = "0" + mPWM1;
        }
        String mPWM2 = Integer.toHexString(pwm2);
        if (mPWM2.length() == 1) {
            mPWM2 = "0" + mPWM2;
        }
        mStr += " " + mPWM1 + " " + mPWM2;
        String mCrc = CRCUtils.Make_CRC(mStr);
        if (TextUtils.isEmpty(mCrc)) {
            result = false;
        } else {
            mStr += " " + mCrc.substring(mCrc.length() - 2);
            mStr += " A5";
            // A click frame is stopped by a timer after 200 ms, while a slider frame is stopped as
            // soon as startTx returns.
            if (isAutoStop) {
                // 自动在200毫秒以后停止发射数据,发送完指令以后，自动停止（点击）
                startTx_AutoStop_later(mStr, 200);
            } else {
                // 发送完指令以后立即停止发射数据（抬起）
                startTx_AutoStop_current(mStr);
            }
        }
        return result;
    }

    /**
     * hex格式的字符串，转换为byte数组的数据，开始发射
     */
    public static void startTx_NotAutoStop(String data) {
        HsBlue24Manager.startTx(data, 0);
    }

    public static void startTx_AutoStop_current(String data) {
        HsBlue24Manager.startTx(data, -1);
    }

    public static void startTx_AutoStop_later(String data, int duration_ms) {

        // Negative durations become 200 ms, so the immediate-stop value -1 can reach startTx only
        // through startTx_AutoStop_current.
        if (duration_ms < 0) {
            duration_ms = 200;
        }
        HsBlue24Manager.startTx(data, duration_ms);
    }

    /**
     * @param data        hex格式的字符串
     * @param duration_ms 时长，单位ms（-1 立即停止，0 不自动停止）
     */
    private static void startTx(String data, int duration_ms) {
        // Every frame is queued as a LogModel on TaskManage before it is transmitted, whatever the
        // stop mode.
        LogModel mLog = new LogModel();
        mLog.setC(System.currentTimeMillis());
        mLog.setContent(data);
        TaskManage.INSTANCE.addTask(mLog);
        byte[] dataBytes = HsString.ParseHexString(data);
        // For -1 the library is given 200 ms, but stopTx is called right away, ending transmission
        // as soon as startTx returns.
        if (duration_ms == -1) {
            HsBlue24.getInstance(App.getAppLicationContext()).startTx(Constant.hsble_rfAddr, dataBytes, 200);
            HsBlue24.getInstance(App.getAppLicationContext()).stopTx();
        } else {
            HsBlue24.getInstance(App.getAppLicationContext()).startTx(Constant.hsble_rfAddr, dataBytes, duration_ms);
            // 时长大于0 才会停止发射数据
            if (duration_ms > 0) {
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // 停止发射数据
                        HsBlue24.getInstance(App.getAppLicationContext()).stopTx();
                    }
                };
                // Each timed send creates its own Timer, whose task calls stopTx once after
                // duration_ms. A duration of 0 schedules nothing, so transmission continues until
                // some other call to stopTx.
                Timer timer = new Timer();
                timer.schedule(task, duration_ms);
            }
        }
    }
}
