/*
 * A full-screen update prompt inflated from view_version_update over a dim backdrop. It shows one
 * message and either the forced panel, which has only a confirm button, or the normal panel, which
 * has confirm and cancel. Each setter fills the text, makes its panel visible and the other
 * INVISIBLE, and replaces that panel's listeners. The last setter called decides which panel
 * shows.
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

public class VersionUpdateView extends LinearLayout {
    public VersionUpdateView(Context context) {
        super(context);
        init();
    }

    public VersionUpdateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VersionUpdateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_version_update,this,true);
        setGravity(Gravity.TOP);
        // Alpha 0xcc is 204 of 255, so the backdrop is about 80% opaque black.
        setBackgroundColor(0xcc000000);

        // swallow clicks so they do not reach views underneath
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        m_normalView = findViewById(R.id.normalUpdate);
        m_normalCancelButton = findViewById(R.id.normalUpdateCancel);
        m_normalConfirmButton = findViewById(R.id.normalUpdateConfirm);

        m_forceView = findViewById(R.id.forceUpdate);
        m_forceConfirmButton = findViewById(R.id.forceUpdateConfirm);

        m_textView = findViewById(R.id.textView);
    }

    /**
     * The forced panel has no cancel button, so the listener's action is the only way out. The
     * listener must be non-null.
     */
    public void setForceUpdate(String text, final OnClickListener listener) {
        m_textView.setText(text);

        m_forceView.setVisibility(VISIBLE);
        // INVISIBLE keeps the hidden panel's space, so the layout does not shift when the panels
        // swap.
        m_normalView.setVisibility(INVISIBLE);
        m_forceConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });

    }

    /**
     * Both listeners must be non-null, since each button calls its listener directly.
     */
    public void setNormalUpdate(String text, final OnClickListener confirm, final OnClickListener cancel){
        m_textView.setText(text);

        m_forceView.setVisibility(INVISIBLE);
        m_normalView.setVisibility(VISIBLE);

        m_normalConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm.onClick();
            }
        });

        m_normalCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel.onClick();
            }
        });
    }

    /**
     * Hides View.OnClickListener inside this class, so the button handlers name
     * View.OnClickListener in full.
     */
    public interface OnClickListener {
        public void onClick();
    }

    private TextView m_forceConfirmButton;

    private TextView m_normalCancelButton;
    private TextView m_normalConfirmButton;

    private TextView m_textView;

    private View m_forceView;
    private View m_normalView;
}
