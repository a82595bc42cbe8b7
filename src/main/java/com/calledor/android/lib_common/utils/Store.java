/*
 * Persists strings in two separate ways that never see each other's data. set and get keep each
 * key in its own SharedPreferences file, named from the prefix plus the key, under a single "data"
 * entry. setStorage and getStorage write each value as a file in a FileCache folder under
 * DiskStatus.getDiskCacheDir, with the file named by SystemInfo.md5(key).
 */
package com.calledor.android.lib_common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Store {
    /**
     * Gives each key its own preference file, named from this prefix plus the key.
     */
    private static String keyPrefix = "FishStoreKey_";

    public static void set(Context context, String key, String value) {
        String prefKey = keyPrefix + key;
        SharedPreferences pref =
                context
                        .getApplicationContext()
                        .getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("data", value);
        // commit writes synchronously and blocks until the value is on disk.
        editor.commit();
    }

    public static String get(Context context, String key) {
        String prefKey = keyPrefix + key;
        SharedPreferences pref =
                context
                        .getApplicationContext()
                        .getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        // A missing key returns "", which cannot be told apart from a stored empty string.
        return pref.getString("data", "");
    }

    public static void setStorage(Context context, String key, String value) {
        // A null or empty key is ignored without writing anything.
        if (key == null || key.isEmpty()) {
            return;
        }
        FileOutputStream os = null;
        try {
            File cacheDir = new File(DiskStatus.getDiskCacheDir(context), "FileCache");
            if (!cacheDir.exists()) {
                // mkdir creates only the last folder and its result is not checked. If creation
                // fails, opening the stream throws FileNotFoundException, which is caught and
                // ignored, so the value is not stored.
                cacheDir.mkdir();
            }
            String path = SystemInfo.md5(key);
            File file = new File(cacheDir, path);
            // An existing file for the same key is overwritten.
            os = new FileOutputStream(file);
            // Encodes with the platform default charset, which matches the decoding in getStorage.
            // A null value throws NullPointerException, which the catch blocks do not handle.
            byte[] data = value.getBytes();
            os.write(data);
            os.flush();
            os.close();
            // Nulling after the close keeps the finally block from closing the stream a second
            // time.
            os = null;
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public static String getStorage(Context context, String key) {
        if (key == null || key.isEmpty()) {
            // Returns null for an empty key, a missing folder, a missing file, or a read error.
            // This differs from get, which returns "".
            return null;
        }

        File cacheDir = new File(DiskStatus.getDiskCacheDir(context), "FileCache");
        if (!cacheDir.exists()) {
            return null;
        }
        String path = SystemInfo.md5(key);
        File file = new File(cacheDir, path);
        if (file.exists() == false) {
            return null;
        }

        FileInputStream is = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            is = new FileInputStream(file);
            // Copies the file in 1024-byte chunks until read returns -1.
            byte[] buffer = new byte[1024];
            int len = 0;
            byteArrayOutputStream = new ByteArrayOutputStream();
            while ((len = is.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.close();
            is.close();
            is = null;
            return byteArrayOutputStream.toString();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
        } finally {
            try {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }
        // Reached only when reading threw an exception.
        return null;
    }
}
