/*
 * Shows a centered, full-width dialog with a title, content and two buttons. Back only closes it.
 * The setting button first runs the given callback and then closes the dialog.
 */
package com.meldara.support.permission.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.meldara.support.permission.R

class PermissionAttentionDialog(context: Context, val title: String, val content: String, val setting: () -> Unit) :
    Dialog(context, R.style.pm_CustomDialog) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pm_dialog_attention)
        // The gravity and layout are set after setContentView, so they apply to the window that
        // holds the attention layout.
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content

        findViewById<TextView>(R.id.tv_back).setOnClickListener { dismiss() }

        findViewById<TextView>(R.id.tv_setting).setOnClickListener {
            // The callback runs before dismiss, while the dialog is still showing.
            setting()
            dismiss()
        }
    }
}
