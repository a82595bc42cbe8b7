/*
 * Loads key-value settings from the raw resource config_release into a static Properties table
 * that get then reads, so init must run before any get.
 */
package com.calledor.android.util;

import android.content.Context;
import android.util.Log;

import com.calledor.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config {
    private static Properties ms_props;

    public static void init(Context context) {
        ms_props = new Properties();
        InputStream inputStream;
        Log.d("Config", false + "");
        inputStream = context.getResources().openRawResource(R.raw.config_release);
        try {
            // A read failure is only printed, which leaves the table empty or partial, so later
            // lookups for the missing keys return empty strings.
            ms_props.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String get(String key) {
        // A missing key yields an empty string rather than null.
        String res = ms_props.getProperty(key, "");
        Log.d("Config", key + "," + res);
        return res;
    }
}
