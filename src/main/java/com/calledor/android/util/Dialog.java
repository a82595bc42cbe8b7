/*
 * Shows short-lived feedback to the user, either as a brief toast or as an alert with a single
 * positive button.
 */
package com.calledor.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class Dialog {

    public static void tip(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The listener may be null: the button then only closes the dialog.
     */
    public static void alert(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        // The dialog is built and shown in one step, so the caller gets no handle to dismiss it.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", listener)
                .show();
    }
}
