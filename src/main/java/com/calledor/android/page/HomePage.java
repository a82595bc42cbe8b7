/*
 * Shows the tabbed home screen: a bottom menu built from HomePageInfo settings, with one
 * ContentView per tab above it. Tabs are created lazily, so m_contentViews holds null for a tab
 * until it is first opened, and its indexes match the menu's. Switching tabs swaps the single
 * content child above the menu and keeps the other tabs' views cached. Activity results go to the
 * active tab and can also switch tabs, and the back key needs two presses within 3 seconds to
 * leave.
 */
package com.calledor.android.page;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calledor.android.api.NavigationApi;
import com.calledor.android.server.HomePageInfo;
import com.calledor.android.ui.BottomMenuView;
import com.calledor.android.util.Constant;
import com.calledor.android.util.FinishListener;
import com.calledor.android.util.Timer;

import java.util.ArrayList;
import java.util.List;

public class HomePage extends LinearLayout implements BottomMenuView.OnClickListener, Page {
    private boolean m_isBackPress = false;
    private Toast m_toast;
    BottomMenuView m_bottomMenuView;
    List<ContentView> m_contentViews;
    /**
     * Index of the visible tab, used to route results and new intents to the right ContentView.
     */
    int m_contentViewActiveId;

    public HomePage(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        //bottom menu
        m_bottomMenuView = new BottomMenuView(context);
        m_contentViews = new ArrayList<ContentView>();
        HomePageInfo.Setting setting = HomePageInfo.getSetting();
        for(HomePageInfo.SingleMenuSetting singleSetting : setting.m_menuSetting) {
            m_bottomMenuView.addMenu(singleSetting.m_icon, singleSetting.m_activeIcon, singleSetting.m_title, this);
            // One null placeholder per menu entry keeps the list the same size as the menu, so a
            // menu index can be used directly as a list index.
            m_contentViews.add(null);
        }

        LinearLayout.LayoutParams bottomMenuViewLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        m_bottomMenuView.setLayoutParams(bottomMenuViewLayout);

        addView(m_bottomMenuView);

        //content view
        activeContentView(0);
    }

    @Override
    public void onClick(int id) {
        activeContentView(id);
    }

    private void activeContentView(int id) {
        ContentView contentView = m_contentViews.get(id);
        // The first visit creates the view and loads the tab's url; later visits reuse the cached
        // view, so its page state is kept.
        if(contentView == null) {
            HomePageInfo.Setting setting = HomePageInfo.getSetting();
            final String url = setting.m_menuSetting.get(id).m_url;

            contentView = new ContentView(getContext());
            // Weight 1 lets the content fill all the height left over by the wrap-content menu.
            LinearLayout.LayoutParams contentViewLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            contentView.setLayoutParams(contentViewLayout);
            contentView.loadUrl(url);
            m_contentViews.set(id, contentView);
        }

        // Two children means an old content view sits at index 0 above the menu, so it is removed
        // first. For example, going from tab 0 to tab 2 removes view 0 and inserts view 2 at index
        // 0; on the first call only the menu exists, so nothing is removed.
        if(getChildCount() == 2) {
            removeViewAt(0);
        }
        addView(contentView, 0);
        m_contentViewActiveId = id;
        contentView.onActiveTab();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        m_contentViews.get(m_contentViewActiveId).onActivityResult(requestCode, resultCode, data);

        // A tabIndex missing from the intent reads as -1 and causes no switch. activeMenu is
        // called here because onClick does not run, and the menu highlight has to follow the new
        // tab.
        if(resultCode == Constant.INTENT_RESPONSE_TOP) {
            int tabIndex = data.getIntExtra("tabIndex", -1);
            if(tabIndex >= 0) {
                m_bottomMenuView.activeMenu(tabIndex);
                activeContentView(tabIndex);
            }
        }
    }

    public void onNewIntent(Intent intent) {
        m_contentViews.get(m_contentViewActiveId).onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The first press shows a toast and arms the flag for 3000 ms, after which the timer
        // cancels the toast and disarms it. A second press inside that window cancels the toast
        // and leaves through NavigationApi.back.
        if(!m_isBackPress){
            m_isBackPress = true;
            int milliSecond = 3000;
            m_toast = Toast.makeText(getContext(), "再按一次返回键退出程序",Toast.LENGTH_LONG);
            m_toast.show();
            Timer.sleep(getContext(), milliSecond, new FinishListener<Object>() {
                @Override
                public void onFinish(int code, String msg, Object data) {
                    m_toast.cancel();
                    m_isBackPress = false;
                }
            });
        }else{
            m_isBackPress = false;
            m_toast.cancel();
            NavigationApi.back();
        }
    }
}
