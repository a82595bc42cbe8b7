/*
 * Shows a centered, full-width dialog that reuses the attention layout with caller-supplied button
 * texts. It cannot be closed by touching outside. Back closes it by default. onBackListener
 * replaces that handler, and onSettingListener sets the only handler for the setting button, which
 * otherwise does nothing. The class is open so that callers can subclass it.
 */
package com.meldara.support.permission.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.meldara.support.permission.R

open class PermissionLocationDialog(
    context: Context,
    val title: String,
    val content: String,
    val back: String,
    val setting: String
) :
    Dialog(context, R.style.pm_CustomDialog) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pm_dialog_attention)
        window!!.setGravity(Gravity.CENTER)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Touching outside is ignored, so the user must pick one of the two buttons.
        setCanceledOnTouchOutside(false)

        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
        findViewById<TextView>(R.id.tv_back).text = back
        findViewById<TextView>(R.id.tv_setting).text = setting

        findViewById<TextView>(R.id.tv_back).setOnClickListener { dismiss() }
    }

    /**
     * The new listener replaces the default dismiss, so it must close the dialog itself if that is
     * needed.
     */
    fun onBackListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.tv_back).setOnClickListener(listener)
    }

    /**
     * Until this is called, tapping the setting button has no effect.
     */
    fun onSettingListener(listener: View.OnClickListener) {
        findViewById<TextView>(R.id.tv_setting).setOnClickListener(listener)
    }
}
