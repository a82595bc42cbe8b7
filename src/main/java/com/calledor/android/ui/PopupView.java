/*
 * A popup overlay inflated from view_popup, with a title, a message and confirm and cancel text
 * buttons on a dim background. setConfirm wires each button to its own callback. setAlert hides
 * the cancel button and sends the confirm button's click to the one callback given. The buttons
 * keep the listeners from the most recent call.
 */
package com.calledor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calledor.android.R;

public class PopupView extends LinearLayout {
    public PopupView(Context context) {
        super(context);
        init();
    }

    public PopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_popup,this,true);
        setGravity(Gravity.CENTER_VERTICAL);
        // Alpha 0x66 is 102 of 255, so the background is about 40% opaque black.
        setBackgroundColor(0x66000000);
        m_cancelButton = findViewById(R.id.cancel);
        m_confirmButton = findViewById(R.id.confirm);

        m_titView = findViewById(R.id.tit);
        m_msgView = findViewById(R.id.msg);

    }

    /**
     * A null or empty title hides the title row. Both listeners must be non-null, since each click
     * calls them directly. The cancel button's visibility is not changed here, so after setAlert
     * it stays hidden.
     */
    public void setConfirm(String tit, String msg, final OnClickListener confirm, final OnClickListener cancel) {
        if (tit == null || tit.isEmpty()) {
            m_titView.setVisibility(GONE);
        }
        else {
            m_titView.setText(tit);
            m_titView.setVisibility(VISIBLE);
        }
        m_msgView.setText(msg);

        m_confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm.onClick();
            }
        });

        m_cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel.onClick();
            }
        });
    }

    /**
     * The only visible button is the confirm one, and its click calls the cancel listener.
     */
    public void setAlert(String tit, String msg, final OnClickListener cancel) {
        if (tit == null || tit.isEmpty()) {
            m_titView.setVisibility(GONE);
        }
        else {
            m_titView.setText(tit);
            m_titView.setVisibility(VISIBLE);
        }

        m_msgView.setText(msg);
        m_cancelButton.setVisibility(GONE);
        m_confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel.onClick();
            }
        });
    }

    /**
     * Declares its own no-argument listener, which hides View.OnClickListener inside this class.
     * This is why the handlers above name View.OnClickListener in full.
     */
    public interface OnClickListener {
        public void onClick();
    }


    private TextView m_cancelButton;
    private TextView m_confirmButton;

    private TextView m_titView;
    private TextView m_msgView;
}
