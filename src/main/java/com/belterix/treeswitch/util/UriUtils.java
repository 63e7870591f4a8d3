package com.belterix.treeswitch.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * <pre>
 *     desc   : Uri 工具类
 * </pre>
 */
public class UriUtils {

    /**
     * Return the uri from file.
     * @param context context
     * @param file The file.
     * @return the uri from file
     */
    public static Uri fromFile(Context context, File file) {
        if (file == null || context == null) {
            return null;
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.belterix.treeswitch.activity.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }
}
