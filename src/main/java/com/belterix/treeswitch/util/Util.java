/*
 * Static helpers for an Android app. They give the current date and time as zero-padded strings, a
 * weekday digit for a yyyy-MM-dd date, whole-file text reading and writing, the screen size, the
 * app version and package name, and a mapping from a wifi signal number to an icon resource and a
 * level. Each time method takes one Calendar snapshot and pads fields below 10 with a leading
 * zero. getCurrentTime and getCurrentTimeNew rebuild the date as yyyy-MM-dd and pass it to
 * getWeek. showDialog is the one instance method.
 */
package com.belterix.treeswitch.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.WindowManager;
import android.widget.EditText;

import com.belterix.treeswitch.activity.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Util {
    /**
     * 获取系统当前时间<br>
     * yyyy-MM-dd HH:mm:ss<br>
     * 4位      + 2位   +2位  +空格（1位）+2位：2位：2位
     */
    public static String getTime() {
        // Every field comes from this one Calendar, so all parts belong to the same instant even
        // if a second ticks over during formatting.
        Calendar c = Calendar.getInstance();
        String mYear;
        String mMonth;
        String mDay;
        String mHour;
        String mMin;
        String mSec;
        mYear = "" + c.get(Calendar.YEAR);
        mMonth = "" + (c.get(Calendar.MONTH) + 1);// get的月份需要+1，否则与当前时间不一致
        mDay = "" + c.get(Calendar.DAY_OF_MONTH);
        mHour = "" + c.get(Calendar.HOUR_OF_DAY);// 24 小时制
        mMin = "" + c.get(Calendar.MINUTE);
        mSec = "" + c.get(Calendar.SECOND);
        // Each field below 10 gets a leading zero, so month value 3 becomes "03"; the year is left
        // as is.
        if ((c.get(Calendar.MONTH) + 1) < 10) {
            mMonth = "0" + (c.get(Calendar.MONTH) + 1);
        }
        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
            mDay = "0" + c.get(Calendar.DAY_OF_MONTH);
        }
        // HOUR_OF_DAY runs 0 to 23, so 9:05:07 gives "09", "05" and "07", which join as
        // "09:05:07".
        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
            mHour = "0" + c.get(Calendar.HOUR_OF_DAY);
        }
        if (c.get(Calendar.MINUTE) < 10) {
            mMin = "0" + c.get(Calendar.MINUTE);
        }
        if (c.get(Calendar.SECOND) < 10) {
            mSec = "0" + c.get(Calendar.SECOND);
        }
        return mYear + "-" + mMonth + "-" + mDay + " " + mHour + ":" + mMin
                + ":" + mSec;
    }

    /**
     * Uses the same zero padding as getTime for the date part only, giving yyyy-MM-dd.
     */
    public static String getYearMonthDay() {
        Calendar c = Calendar.getInstance();
        String mYear;
        String mMonth;
        String mDay;
        mYear = "" + c.get(Calendar.YEAR);
        mMonth = "" + (c.get(Calendar.MONTH) + 1);// get的月份需要+1，否则与当前时间不一致
        mDay = "" + c.get(Calendar.DAY_OF_MONTH);

        if ((c.get(Calendar.MONTH) + 1) < 10) {
            mMonth = "0" + (c.get(Calendar.MONTH) + 1);
        }
        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
            mDay = "0" + c.get(Calendar.DAY_OF_MONTH);
        }

        return mYear + "-" + mMonth + "-" + mDay;
    }


    // 获取屏幕分辨率
    public static int[] getScreenDispaly(Context context) {
        // Width and height are read from the window manager's default display, in pixels, and
        // returned as {width, height}.
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = windowManager.getDefaultDisplay().getWidth();
        int height = windowManager.getDefaultDisplay().getHeight();
        return new int[]{width, height};
    }

    /**
     * 将字符串内容写入文件中
     *
     * @param fileContent 文件内容
     * @param path        文件路径
     */
    public static File SaveStringToFile(String fileContent, String path) {
        try {
            // FileOutputStream is opened without append, so an existing file at path is replaced
            // by fileContent; the writer uses the platform default charset.
            File file = new File(path);
            // The streams are closed when the write fails too.
            try (FileOutputStream out = new FileOutputStream(file);
                 OutputStreamWriter sw = new OutputStreamWriter(out);
                 BufferedWriter bw = new BufferedWriter(sw)) {
                bw.write(fileContent);
            }
            return file;
        } catch (Exception e) {
            // Any failure, such as a missing parent directory, returns null instead of the File.
            return null;
        }
    }

    /**
     * 读取文件内容
     *
     * @param path 文件路径
     */
    public static String GetStringFromFile(String path) {
        try {
            File file = new File(path);
            // A missing file yields "" just like an empty or unreadable one, so callers cannot
            // tell these cases apart.
            if (!file.exists()) {
                return "";
            }

            StringBuffer sb = new StringBuffer("");

            // The streams are closed when a read fails too.
            try (FileInputStream in = new FileInputStream(path);
                 InputStreamReader inReader = new InputStreamReader(in);
                 BufferedReader inBufReader = new BufferedReader(inReader)) {
                String line = null;
                while ((line = inBufReader.readLine()) != null) {
                    // readLine strips line terminators, so lines are joined with nothing between
                    // them: a file holding "a", a newline, then "b" returns "ab".
                    sb.append(line);
                }
            }

            return sb.toString();

        } catch (Exception e) {

            return "";

        }
    }

    /**
     * 获取系统当前时间<br>
     * HHmmssx<br>
     * 2位 +2位  +2位  + 1位（星期）
     */
    public static String getCurrentTime() {
        Calendar c = Calendar.getInstance();
        String mYear;
        String mMonth;
        String mDay;
        String mHour;
        String mMin;
        String mSec;
        mYear = "" + c.get(Calendar.YEAR);
        mMonth = "" + (c.get(Calendar.MONTH) + 1);// get的月份需要+1，否则与当前时间不一致
        mDay = "" + c.get(Calendar.DAY_OF_MONTH);
        mHour = "" + c.get(Calendar.HOUR_OF_DAY);// 24 小时制
        mMin = "" + c.get(Calendar.MINUTE);
        mSec = "" + c.get(Calendar.SECOND);
        if ((c.get(Calendar.MONTH) + 1) < 10) {
            mMonth = "0" + (c.get(Calendar.MONTH) + 1);
        }
        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
            mDay = "0" + c.get(Calendar.DAY_OF_MONTH);
        }
        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
            mHour = "0" + c.get(Calendar.HOUR_OF_DAY);
        }
        if (c.get(Calendar.MINUTE) < 10) {
            mMin = "0" + c.get(Calendar.MINUTE);
        }
        if (c.get(Calendar.SECOND) < 10) {
            mSec = "0" + c.get(Calendar.SECOND);
        }
        // Returns HHmmss plus the weekday digit from getWeek, so 09:05:07 on a Monday gives
        // "0905071".
        return mHour + mMin + mSec + Util.getWeek(mYear + "-" + mMonth + "-" + mDay);
    }

    //	HHmmss0x
    public static String getCurrentTimeNew() {
        Calendar c = Calendar.getInstance();
        String mYear;
        String mMonth;
        String mDay;
        String mHour;
        String mMin;
        String mSec;
        mYear = "" + c.get(Calendar.YEAR);
        mMonth = "" + (c.get(Calendar.MONTH) + 1);// get的月份需要+1，否则与当前时间不一致
        mDay = "" + c.get(Calendar.DAY_OF_MONTH);
        mHour = "" + c.get(Calendar.HOUR_OF_DAY);// 24 小时制
        mMin = "" + c.get(Calendar.MINUTE);
        mSec = "" + c.get(Calendar.SECOND);
        if ((c.get(Calendar.MONTH) + 1) < 10) {
            mMonth = "0" + (c.get(Calendar.MONTH) + 1);
        }
        if (c.get(Calendar.DAY_OF_MONTH) < 10) {
            mDay = "0" + c.get(Calendar.DAY_OF_MONTH);
        }
        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
            mHour = "0" + c.get(Calendar.HOUR_OF_DAY);
        }
        if (c.get(Calendar.MINUTE) < 10) {
            mMin = "0" + c.get(Calendar.MINUTE);
        }
        if (c.get(Calendar.SECOND) < 10) {
            mSec = "0" + c.get(Calendar.SECOND);
        }
        // Same as getCurrentTime but with a "0" before the weekday digit, so 09:05:07 on a Monday
        // gives "09050701".
        return mHour + mMin + mSec + "0" + Util.getWeek(mYear + "-" + mMonth + "-" + mDay);
    }

    /**
     *
     * @param string
     *            日期，格式 yyyy-MM-dd
     * @return 星期（1-7，周日为 7）
     */
    public static String getWeek(String string) {
        // 再转换为时间
        String week = "";
        // If parsing fails, the stack trace is printed and c keeps the current moment, so today's
        // weekday is returned instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(string));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // DAY_OF_WEEK holds one value, so exactly one branch below appends and the result is
        // always a single digit from 1 to 7.
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            week += "7";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            week += "1";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            week += "2";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            week += "3";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            week += "4";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            week += "5";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            week += "6";
        }


        return week;
    }

    /**
     * 弹出对话框，并将内容回显在输入框
     * @param json
     */
    public void showDialog(String json, Context ctx) {
        // Only a title and an EditText prefilled with json are set; no buttons or listeners are
        // added, and the edited text is not passed back to the caller.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("请确认输入");
        final EditText editText = new EditText(ctx);
        editText.setText(json);
        builder.setView(editText);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 获取apk版本名称和版本编号
     * @return [versionName, versionCode]
     */
    public static String[] getAppVersionNameAndCode(Context context) {
        try {
            // Looks up the app's own package with flags 0, which asks for no extra details, to
            // read its versionName and versionCode.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            // versionCode becomes its decimal string, so the array holds two strings, for example
            // a name and "12".
            return new String[]{versionName, versionCode + ""};
        } catch (Exception e) {
            // Any exception, such as a failed package lookup, gives null instead of an array, so
            // callers must check before indexing.
            return null;
        }
    }

    /**
     * 返回包名
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 获取wifi信号对应图片资源ID
     * @param signal wifi信号
     * @return 信号图标
     */
    public static int getDrawableBySignal(int signal) {
        int draw = 0;

        // The bands are below 40, 40 to 49, 50 to 59, 60 to 69, and 70 and above. Every int falls
        // in exactly one, so draw never stays 0; for example 55 gives w_18.
        if (signal < 40) {
            draw = R.drawable.w_20;
        } else if (signal >= 40 && signal < 50) {
            draw = R.drawable.w_19;
        } else if (signal >= 50 && signal < 60) {
            draw = R.drawable.w_18;
        } else if (signal >= 60 && signal < 70) {
            draw = R.drawable.w_17;
        } else if (signal >= 70) {
            draw = R.drawable.w_16;
        }

        return draw;
    }

    /**
     * 获取wifi信号对应强度
     * @param signal wifi信号
     * @return 信号强度
     */
    public static int getLevelBySignal(int signal) {
        int level = 0;

        // Uses the same bands as getDrawableBySignal with a falling level: 35 gives 5, 55 gives 3
        // and 72 gives 1.
        if (signal < 40) {
            level = 5;
        } else if (signal >= 40 && signal < 50) {
            level = 4;
        } else if (signal >= 50 && signal < 60) {
            level = 3;
        } else if (signal >= 60 && signal < 70) {
            level = 2;
        } else if (signal >= 70) {
            level = 1;
        }

        return  level;
    }
}
