/*
 * Turns a #-prefixed hex colour into an Android colour int, accepting #RRGGBB or #AARRGGBB as
 * input.
 */
package com.calledor.android.util;

import android.graphics.Color;

import java.util.regex.Pattern;

public class ColorUtil {
    public static int hexToInt(String hex) {
        if (!Pattern.matches("^#[a-f0-9A-F]{8}$", hex)) {
            if (Pattern.matches("^#[a-f0-9A-F]{6}$", hex)) {
                // Six digits gain a fully opaque alpha: #12ab34 becomes #ff12ab34.
                hex = "#ff" + hex.substring(1, 7);
            } else {
                // Any other form falls back to opaque white.
                hex = "#ffffffff";
            }
        }
        return Color.parseColor(hex);
    }
}
