package com.belterix.treeswitch.util;

import android.content.Context;
import android.os.Environment;

import com.belterix.treeswitch.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Makes the app's home folder, named after app_name, at the root of external storage and
     * returns its path. Returns "" when storage is not mounted or the folder cannot be made.
     */
    public static String setMkdir(Context context) {
        if (!checkSDCard()) {
            return "";
        }
        File home = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        if (!home.exists() && !home.mkdirs()) {
            return "";
        }
        return home.getAbsolutePath();
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean checkSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }
        return out.toByteArray();
    }

    /**
     * Copies the file at from to to, making to's folder when needed and replacing any file there.
     * A failed copy is logged.
     */
    public static void copyFile(String from, String to) {
        File target = new File(to);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * The whole file as UTF-8 text, or "" when it cannot be read.
     */
    public static String getContentStringFromTxt(String path) {
        try {
            return new String(getBytesFromInputStream(new FileInputStream(path)), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
