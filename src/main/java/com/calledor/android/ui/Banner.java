/*
 * A ViewPager fills the frame, with the skip button pinned top-right and the login button
 * bottom-centre above it. Both buttons pass clicks to the one listener from setOnClickListener,
 * and do nothing while none is set. setData replaces the list and builds a new adapter that loads
 * each url with Glide into a fresh ImageView. A page-change listener shows the login button only
 * at the final position.
 */
package com.calledor.android.ui;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide pages: one image a page, swiped through. "跳过" shows on every page, "立即登录" on the
 * last one only.
 */
public class Banner extends FrameLayout {

    public interface OnClickListener {
        void onSkipClick();

        void onLoginClick();
    }

    private final ViewPager m_pager;
    private final TextView m_skipButton;
    private final TextView m_loginButton;
    private List<String> m_data = new ArrayList<>();
    private OnClickListener m_listener;

    public Banner(Context context) {
        super(context);
        m_pager = new ViewPager(context);
        // The id lets the pager save and restore its current page.
        m_pager.setId(View.generateViewId());
        addView(m_pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Margins and paddings are given in dp and scaled by density; at density 3, 32 dp becomes
        // 96 pixels.
        float density = getResources().getDisplayMetrics().density;
        m_skipButton = createButton("跳过", 0x99000000);
        LayoutParams skipParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        skipParams.setMargins(0, (int) (32 * density), (int) (16 * density), 0);
        addView(m_skipButton, skipParams);
        m_skipButton.setOnClickListener(v -> {
            if (m_listener != null) m_listener.onSkipClick();
        });

        m_loginButton = createButton("立即登录", 0xFF1E6FD9);
        LayoutParams loginParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        loginParams.setMargins(0, 0, 0, (int) (64 * density));
        addView(m_loginButton, loginParams);
        m_loginButton.setVisibility(GONE);
        m_loginButton.setOnClickListener(v -> {
            if (m_listener != null) m_listener.onLoginClick();
        });

        m_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With 4 pages, only position 3 shows the login button.
                m_loginButton.setVisibility(position == m_data.size() - 1 ? VISIBLE : GONE);
            }
        });
    }

    /**
     * This overloads View's setOnClickListener by taking Banner's own interface; clicks on the
     * frame itself are not routed to it.
     */
    public void setOnClickListener(OnClickListener listener) {
        m_listener = listener;
    }

    public void setData(List<String> data) {
        // The list is kept by reference, so the adapter counts and loads whatever the caller's
        // list holds.
        m_data = data;
        m_pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return m_data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The string is parsed as a Uri, and Glide ties the load to the image view.
                Glide.with(imageView).load(Uri.parse(m_data.get(position))).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // onPageSelected does not fire for the first page when the adapter is set, so a one-page
        // list shows login here. With two or more pages it stays hidden until the last page, and
        // an empty list hides it.
        m_loginButton.setVisibility(m_data.size() == 1 ? VISIBLE : GONE);
    }

    private TextView createButton(String text, int background) {
        float density = getResources().getDisplayMetrics().density;
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        button.setBackgroundColor(background);
        button.setPadding((int) (16 * density), (int) (6 * density), (int) (16 * density), (int) (6 * density));
        return button;
    }
}
