/*
 * A title bar inflated from view_topmenu, with a centred title and a row of buttons on each side.
 * addButton picks one of three item layouts by which of text and icon URL are non-empty. It tags
 * the item with the caller's id, or with a generated one, and reports that id on click.
 * removeButton finds an item by that tag, searching the left row first and then the right.
 */
package com.calledor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calledor.android.R;

public class TopMenuView extends LinearLayout {
    public TopMenuView(Context context) {
        super(context);
        init();
    }

    public TopMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Counter for generated ids, so the first is "_innerId1" and the next is "_innerId2".
        m_id = 1;
        LayoutInflater.from(getContext()).inflate(R.layout.view_topmenu,this,true);
        setOrientation(LinearLayout.HORIZONTAL);

        super.setBackgroundColor(0xFFFFFFFF);

        m_leftLayout = findViewById(R.id.leftLayout);
        m_title = findViewById(R.id.centerTitle);
        m_title.setTextColor(0xFF000000);
        m_rightLayout = findViewById(R.id.rightLayout);
        m_bottomLine = findViewById(R.id.bottomLine);
        // INVISIBLE keeps the line's space in the layout while hiding it.
        m_bottomLine.setVisibility(INVISIBLE);
    }

    public void setTitle(String text) {
        m_title.setText(text);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    public void setFontColor(int color) {
        m_title.setTextColor(color);
    }

    public interface OnClickListener {
        public void onClick(String id);
    }

    /**
     * Text and icon both set uses the mixed item; an icon alone uses the icon item; anything else,
     * including both empty, uses the title-only item. id, iconUrl and text must be non-null, since
     * equals is called on each. A caller's id is not checked against existing ones.
     */
    public String addButton(boolean left, String id, String iconUrl, String text, int color, final OnClickListener listener) {
        LinearLayout layout;
        if (left) {
            layout = m_leftLayout;
        }
        else {
            layout = m_rightLayout;
        }

        View view;
        if (!text.equals("") && !iconUrl.equals("")) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.view_topmenu_mixitem, layout, false);
        }
        else if (!iconUrl.equals("")) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.view_topmenu_iconitem, layout, false);
        }
        else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.view_topmenu_titleitem, layout, false);
        }

        final String curId;
        if (id.equals("")) {
            curId = "_innerId" + m_id++;
        }
        else {
            curId = id;
        }

        // The item is inflated with attachToRoot false, so it gets the row's layout params but
        // must be added here.
        layout.addView(view);

        if (!text.equals("")) {
            TextView textView = view.findViewById(R.id.title);
            textView.setText(text);
            textView.setTextColor(color);
        }

        if (!iconUrl.equals("")) {
            ImageView imgView = view.findViewById(R.id.icon);
            // Glide loads the image in the background and ties the request to this view's context.
            Glide.with(getContext()).load(iconUrl).into(imgView);
        }

        // removeButton matches on this tag.
        view.setTag(curId);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(curId);
            }
        });
        Log.d("topMenu", "add " + curId);
        return curId;
    }

    /**
     * Removes only the first item whose tag equals id, and an unknown id does nothing. Every child
     * of both rows must carry a tag, as addButton gives it, because getTag() is dereferenced.
     */
    public void removeButton(String id) {
        for (int i = 0; i != m_leftLayout.getChildCount(); ++i) {
            View child = m_leftLayout.getChildAt(i);
            if (child.getTag().equals(id)) {
                m_leftLayout.removeViewAt(i);
                return;
            }
        }

        for (int i = 0; i != m_rightLayout.getChildCount(); ++i) {
            View child = m_rightLayout.getChildAt(i);
            if (child.getTag().equals(id)) {
                m_rightLayout.removeViewAt(i);
                return;
            }
        }
    }

    public void clearButton() {

    }

    private TextView m_title;
    private View m_bottomLine;
    private LinearLayout m_leftLayout;
    private LinearLayout m_rightLayout;

    private int m_id;
}
