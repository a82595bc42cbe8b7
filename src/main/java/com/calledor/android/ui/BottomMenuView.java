/*
 * A horizontal bottom menu of items that each show a Glide-loaded icon and a title, with at most
 * one item highlighted at a time. addMenu inflates an item, stores both of its icon URLs in the
 * icon view's tag, and uses the item's child index as its id. activeMenu resets the previously
 * active item to its normal icon and text color, then gives the chosen item its active icon and
 * color, tracking the choice in m_activeId. The first item added becomes active at once. Clicking
 * an item activates it before its listener is told.
 */
package com.calledor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calledor.android.R;

public class BottomMenuView extends LinearLayout {
    /**
     * inflate with attachToRoot true returns the root, so this field holds this view itself and
     * items are added directly to it.
     */
    private LinearLayout m_container;
    /**
     * Child index of the highlighted item, or -1 while nothing has been activated.
     */
    private int m_activeId;
    /**
     * ARGB color ints; the leading 0xff makes both fully opaque.
     */
    private int m_textColor = 0xff3c3c3c;
    private int m_activeTextColor = 0xff8c7fee;

    /**
     * Kept as the icon view's tag so that activeMenu can reload either icon from the view alone,
     * with no separate list of items.
     */
    private static class ImageViewInfo {
        String m_iconUrl;
        String m_actionIconUrl;

        public ImageViewInfo(String iconUrl, String actionIconUrl) {
            m_iconUrl = iconUrl;
            m_actionIconUrl = actionIconUrl;
        }
    };

    public interface OnClickListener {
        void onClick(int id);
    };

    public BottomMenuView(Context context) {
        super(context);
        init();
    }

    public BottomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        m_container = (LinearLayout)LayoutInflater.from(getContext()).inflate(
                R.layout.view_bottommenu, this, true);
        m_activeId = -1;
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.view_bottommenu);
    }

    /**
     * Returns the item's id, which is the child index activeMenu later uses to find it. The
     * listener receives the same id on each click.
     */
    public int addMenu(final String iconUrl, String actionIconUrl, final String title, final OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View item = inflater.inflate(R.layout.view_bottommenu_item, m_container, false);
        TextView textView = item.findViewById(R.id.title);
        ImageView imageView = item.findViewById(R.id.icon);
        textView.setText(title);
        textView.setTextColor(m_textColor);
        imageView.setTag(new ImageViewInfo(iconUrl, actionIconUrl));
        Glide.with(getContext()).load(iconUrl).into(imageView);
        // Read before addView, so the id is the index the item is about to take: 0 for the first
        // item, 2 for the third.
        final int id = m_container.getChildCount();
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlight first so that the listener already sees this item as the active one.
                activeMenu(id);
                listener.onClick(id);
            }
        });
        m_container.addView(item);
        // The first item is activated here, so a menu is never shown with nothing highlighted.
        // Only later items get the item background drawable here.
        if (id == 0) {
            activeMenu(0);
        } else {
            item.setBackgroundResource(R.drawable.view_bottommenu_item);
        }
        return id;
    }

    /**
     * Does nothing when id is already active. The id must be an existing child index, because
     * getChildAt gives no view for any other value.
     */
    public void activeMenu(int id) {
        Context context = getContext();
        if (m_activeId != id) {
            // -1 means no item was highlighted yet, so there is no old item to reset.
            if (m_activeId != -1) {
                ImageView oldImageView = m_container.getChildAt(m_activeId).findViewById(R.id.icon);
                TextView oldTextView = m_container.getChildAt(m_activeId).findViewById(R.id.title);
                Glide.with(context).load(((ImageViewInfo)oldImageView.getTag()).m_iconUrl).into(oldImageView);
                oldTextView.setTextColor(m_textColor);
            }
            ImageView newImageView = m_container.getChildAt(id).findViewById(R.id.icon);
            TextView newTextView = m_container.getChildAt(id).findViewById(R.id.title);
            Glide.with(context).load(((ImageViewInfo)newImageView.getTag()).m_actionIconUrl).into(newImageView);
            newTextView.setTextColor(m_activeTextColor);
            m_activeId = id;
        }
    }
}
