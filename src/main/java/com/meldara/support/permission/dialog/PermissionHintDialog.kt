/*
 * Shows a full-width dialog with a title and content but no buttons. Closing it is left to the
 * caller or to the dialog's normal cancel handling.
 */
package com.meldara.support.permission.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.meldara.support.permission.R

class PermissionHintDialog(context: Context, val title: String, val content: String) :
    Dialog(context, R.style.pm_CustomDialog) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pm_dialog_hint)
        // Top gravity pins this hint to the top of the screen, unlike the centered dialogs that
        // share the same style.
        window!!.setGravity(Gravity.TOP)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
    }
}
