/*
 * Answers connectivity questions through ConnectivityManager, WifiManager and NetworkInterface,
 * and shows a toast or a settings dialog depending on the answer. isConnect returns a numeric
 * state code, netState a plain yes or no, isWifiConnected a Wi-Fi-only check, and getIpAddress the
 * first non-loopback address. showState builds on netState, and showNoWifiState on both netState
 * and isConnect. Both need a context that can show a dialog, such as an Activity.
 */
package com.belterix.treeswitch.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/************************************************
 *网络访问状态监测工具类
 *
 */
public class NetWorkUtil {

    /**
     * 获取当前网络连接状态
     *
     * @param context
     * @return 3 wifi可用，4 移动网络可用，5 无网络，6 wifi未开启，7 wifi无网络id
     */
    public static int isConnect(Context context) {
        // Stays 5 unless the active network exists and is connected; only in that case can the
        // Wi-Fi checks and the mobile fallback below change it.
        int connected = 5;
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // 获取网络连接管理的对象
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                //1.wifi是否打开且正常使用
                // A phone without a Wi-Fi or mobile radio has no info for that type.
                NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.getState() != null) {
                    // The Wi-Fi state comes from WifiManager, not from the TYPE_WIFI NetworkInfo.
                    // Enabled with a network id of 0 or more gives 3, enabled without an id gives
                    // 7, and disabled gives 6.
                    WifiManager wifimanager = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                    //2.wifi状态
                    if (wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        //3.是否有网络id
                        WifiInfo wifiinfo = wifimanager
                                .getConnectionInfo();
                        if (wifiinfo != null
                                && wifiinfo.getNetworkId() >= 0) {
                            connected = 3;

                        } else connected = 7;
                    } else connected = 6;
                }
                //wifi不可用时，检查移动网络
                if (connected != 3) {
                    // A connected mobile network overrides 5, 6 or 7 with 4; e.g. Wi-Fi radio off
                    // plus mobile data gives 6, then 4. So 6 and 7 come back only when the active
                    // network is connected but mobile is not.
                    NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    State states = mobileInfo == null ? null : mobileInfo.getState();
                    if (states != null
                            && states == State.CONNECTED) {
                        connected = 4;
                    }
                }
            }
        }
        return connected;
    }

    public static boolean isWifiConnected(Context context) {
        // A null context or no Wi-Fi NetworkInfo gives false. Otherwise the result is whether that
        // Wi-Fi network is connected, whichever network is active.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                return info.isConnected();
            }
            return false;
        }

        return false;
    }

    public static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            // Walks the interfaces in the order the platform lists them and returns the first
            // non-loopback address, which may be IPv6 or link-local. If none is found, or on a
            // SocketException (which is logged), it returns "".
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("ifo", e.toString());
        }

        return "";
    }

    //判定网络是否连接
    public static boolean netState(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }

        // Returns true as soon as any listed network of any type reports CONNECTED; a null manager
        // or a null list gives false.
        NetworkInfo info[] = connectivity.getAllNetworkInfo();
        if (info == null) {
            return false;
        }
        for (NetworkInfo anInfo : info) {
            if (anInfo.getState() == State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    // 提示设置网络
    public static void showState(final Context context) {
        // If connected, only a long toast is shown. If not, a dialog appears whose confirm button
        // opens the system wireless settings and whose cancel button just closes it.
        if (netState(context)) {
            Toast.makeText(context, "请等待...", Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(context).setTitle("是否设置网络?")
                    .setPositiveButton("确定", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_WIRELESS_SETTINGS);
                            context.startActivity(intent);
                        }
                    }).setNegativeButton("取消", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create().show();
        }
    }

    // 提示设置网络
    public static void showNoWifiState(final Context context) {
        // Unlike showState, the toast needs both a connected network and isConnect returning 3. So
        // a mobile-only connection, or Wi-Fi without a network id, leads to the settings dialog.
        if (netState(context) && isConnect(context) == 3) {
            Toast.makeText(context, "请等待...", Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(context).setTitle("是否设置网络？")
                    .setPositiveButton("确定", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_WIRELESS_SETTINGS);
                            context.startActivity(intent);
                        }
                    }).setNegativeButton("取消", new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create().show();
        }
    }
}
