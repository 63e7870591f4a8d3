/*
 * Parses decimal strings into int, returning a caller-given default for null, empty or unparsable
 * input.
 */
package com.belterix.treeswitch.util;

import android.text.TextUtils;

/**
 * 字符串转整数工具类
 */
public class IntegerUtil {

    /**
     * 字符串转 int
     */
    public static int valueOf(String mValue, int mDefault) {
        int mResult = mDefault;
        // 对字符串进行非空判断
        if (!TextUtils.isEmpty(mValue)) {

            // Any parse failure, e.g. "1A" or "2147483648", is caught and yields mDefault.
            try {
                // 传入明确的值，以10进制形式返回正常，以 16进制形式接收异常
                mResult = Integer.valueOf(mValue);
            } catch (Exception e) {
                mResult = mDefault;
            }
        }
        return mResult;
    }

    /**
     * Same as valueOf, but uses Integer.parseInt, which returns a primitive without boxing.
     */
    public static int parseInt(String mValue, int mDefault) {
        int mResult = mDefault;
        // 对字符串进行非空判断
        if (!TextUtils.isEmpty(mValue)) {

            try {
                // 传入明确的值，以10进制形式返回正常，以 16进制形式接收异常
                mResult = Integer.parseInt(mValue);
            } catch (Exception e) {
                mResult = mDefault;
            }
        }
        return mResult;
    }

}
