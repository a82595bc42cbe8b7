package com.calledor.android.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Coding {

    /**
     * URL-safe and on one line, so the result can be used as a file name.
     */
    public static String encodeBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
