/*
 * Tracks which timer-task firmware IDs are in use. It keeps them in an in-memory map and mirrors
 * that map to local storage as one comma-separated string of the map's values. Each public method
 * first calls init if the map is still null. putValue and removeValue rewrite the stored string
 * after every change. getValiableFirmWareID returns the lowest two-digit ID that is not yet a key.
 */
package com.belterix.treeswitch.manage;

import android.content.Context;
import android.text.TextUtils;

import com.belterix.treeswitch.util.Constant;
import com.belterix.treeswitch.util.LocalDataUtil;

import java.util.Collection;
import java.util.HashMap;

public enum  FirmWareIDManage {
    INSTANCE;

    /**
     * Null until the first init; after loading from storage, each entry's key equals its value.
     */
    HashMap<String,String> hashMap = null;

    public void init(Context context) {
        if (hashMap == null) {
            hashMap = new HashMap<>();
        }
        String s = LocalDataUtil.getStringValue(context, LocalDataUtil.FIRMWAREID);
        if (!TextUtils.isEmpty(s)) {
            // If init runs again on an existing map, parsed IDs are added without clearing it, and
            // repeated IDs collapse onto one key.
            String string_IDs[] = s.split(",");
            if (string_IDs != null && string_IDs.length > 0) {
                for (int i = 0; i < string_IDs.length; i++) {
                    hashMap.put(string_IDs[i], string_IDs[i]);
                }
            }
        }
    }

    public void putValue(Context context, String key, String value) {
        if(hashMap == null) init(context);
        hashMap.put(key,value);
        saveValueToLocalData(context);
    }

    public void removeValue(Context context, String key) {
        if(hashMap == null) init(context);
        hashMap.remove(key);
        saveValueToLocalData(context);
    }

    public String getValue(Context context, String key) {
        if(hashMap == null) init(context);
        return hashMap.get(key);
    }

    /**
     * 每次操作这个hashMap之后，保存到本地
     * 以string形式保存，用，分隔
     * @param context
     */
    private void saveValueToLocalData(Context context) {
        String ids = "";

        // Only values are written, so after the next init each stored value becomes its own key;
        // empty values are skipped so no empty segment sits between commas.
        Collection<String> values = hashMap.values();
        for (String s: values) {
            if (!TextUtils.isEmpty(s)) {
                if (TextUtils.isEmpty(ids)) {
                    ids += s;
                } else {
                    ids += "," + s;
                }
            }
        }

        LocalDataUtil.setValue(context, LocalDataUtil.FIRMWAREID, ids);
    }

    /**
     * 每次添加到定时器的时候，需要先获取一个空闲的ID
     *
     * 从1开始，到Constant.max_timetask_firmware_id为止，没有空闲ID时返回空串
     */
    public String getValiableFirmWareID(Context context) {

        if (hashMap == null) {
            init(context);
        }

        for (int i = 1; i <= Constant.max_timetask_firmware_id; i++) {
            String id;
            // Pads single digits so the candidate matches two-character keys: i=1 gives "01", i=12
            // gives "12".
            if (i < 10) {
                id = "0"+i;
            } else {
                id = i+"";
            }
            // The test is on keys, not values.
            if (hashMap.get(id) == null) {
                return id;
            }
        }
        return "";
    }
}
