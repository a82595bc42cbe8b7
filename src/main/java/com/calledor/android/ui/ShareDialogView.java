/*
 * A share panel inflated from view_sharedialog and laid out at the bottom of a dim overlay.
 * Tapping one of four targets reports its Constant key to the OnShareListener. Tapping the cancel
 * item, or the overlay where no clickable child takes the tap, reports to the OnCancelListener.
 * enableShare and disableShare show or remove a target together with its spacer view. Both
 * listeners are optional, and clicks made before one is set are ignored.
 */
package com.calledor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calledor.android.R;
import com.calledor.android.lib_common.Constant;

public class ShareDialogView extends LinearLayout {
    public ShareDialogView(Context context) {
        super(context);
        init();
    }

    public ShareDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_sharedialog,this,true);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.BOTTOM);
        // Alpha 0xcc is 204 of 255, so the overlay is about 80% opaque black.
        setBackgroundColor(0xcc000000);

        // A tap that no clickable child consumes falls through to this view and counts as a
        // cancel.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_onCancelListener != null) {
                    m_onCancelListener.onCancel();
                }
            }
        });

        // These ids must exist in view_sharedialog, since findViewById returns null otherwise and
        // the setOnClickListener calls below would throw.
        View friendLayout = findViewById(R.id.firend);
        View timelineLayout = findViewById(R.id.timeline);
        View weiboLayout = findViewById(R.id.weibo);
        View smsLayout = findViewById(R.id.sms);
        View cancelLayout = findViewById(R.id.cancel);

        friendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so one set later still receives
                // clicks.
                if (m_onShareListener != null) {
                    m_onShareListener.onShare(Constant.SHARE_WEIXIN_FRIEND);
                }
            }
        });

        timelineLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_onShareListener != null) {
                    m_onShareListener.onShare(Constant.SHARE_WEIXIN_TIMELINE);
                }
            }
        });

        weiboLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_onShareListener != null) {
                    m_onShareListener.onShare(Constant.SHARE_WEIBO);
                }
            }
        });

        smsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_onShareListener != null) {
                    m_onShareListener.onShare(Constant.SHARE_SMS);
                }
            }
        });

        cancelLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_onCancelListener != null) {
                    m_onCancelListener.onCancel();
                }
            }
        });
    }

    /**
     * The key must be non-null because equals is called on it, and an unrecognised key changes
     * nothing. The SMS branch uses weiboGap, the same spacer as the Weibo branch, so enabling or
     * disabling either one affects that spacer.
     */
    public void enableShare(String key) {
        if (key.equals(Constant.SHARE_WEIXIN_FRIEND)) {
            View iconView = findViewById(R.id.firend);
            View gapView = findViewById(R.id.friendGap);
            iconView.setVisibility(View.VISIBLE);
            gapView.setVisibility(View.VISIBLE);
        }
        else if (key.equals(Constant.SHARE_WEIXIN_TIMELINE)) {
            View iconView = findViewById(R.id.timeline);
            View gapView = findViewById(R.id.timelineGap);
            iconView.setVisibility(View.VISIBLE);
            gapView.setVisibility(View.VISIBLE);
        }
        else if (key.equals(Constant.SHARE_WEIBO)) {
            View iconView = findViewById(R.id.weibo);
            View gapView = findViewById(R.id.weiboGap);
            iconView.setVisibility(View.VISIBLE);
            gapView.setVisibility(View.VISIBLE);
        }
        else if (key.equals(Constant.SHARE_SMS)) {
            View iconView = findViewById(R.id.sms);
            View gapView = findViewById(R.id.weiboGap);
            iconView.setVisibility(View.VISIBLE);
            gapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE takes the target and its spacer out of the layout, so the remaining targets close up.
     */
    public void disableShare(String key) {
        if (key.equals(Constant.SHARE_WEIXIN_FRIEND)) {
            View iconView = findViewById(R.id.firend);
            View gapView = findViewById(R.id.friendGap);
            iconView.setVisibility(View.GONE);
            gapView.setVisibility(View.GONE);
        }
        else if (key.equals(Constant.SHARE_WEIXIN_TIMELINE)) {
            View iconView = findViewById(R.id.timeline);
            View gapView = findViewById(R.id.timelineGap);
            iconView.setVisibility(View.GONE);
            gapView.setVisibility(View.GONE);
        }
        else if (key.equals(Constant.SHARE_WEIBO)) {
            View iconView = findViewById(R.id.weibo);
            View gapView = findViewById(R.id.weiboGap);
            iconView.setVisibility(View.GONE);
            gapView.setVisibility(View.GONE);
        }
        else if (key.equals(Constant.SHARE_SMS)) {
            View iconView = findViewById(R.id.sms);
            View gapView = findViewById(R.id.weiboGap);
            iconView.setVisibility(View.GONE);
            gapView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any earlier listener; passing null makes share taps do nothing.
     */
    public void setOnShareListener(OnShareListener listener) {
        m_onShareListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        m_onCancelListener = listener;
    }

    /**
     * The key is one of Constant.SHARE_WEIXIN_FRIEND, SHARE_WEIXIN_TIMELINE, SHARE_WEIBO or
     * SHARE_SMS.
     */
    public interface OnShareListener {
        public void onShare(String key);
    }

    public interface OnCancelListener {
        public void onCancel();
    }

    private OnShareListener m_onShareListener;
    private OnCancelListener m_onCancelListener;
}
