/*
 * Lets page script add, remove and clear top-menu buttons and learn about clicks. addButton is
 * asynchronous: it returns nothing at once and instead keeps the caller's context, and onClick
 * answers that context when the matching button is tapped. m_topButton mirrors only the buttons
 * added through this class, and each removal keeps it and the view in step. ContentView calls
 * clearButton on every navigation, so script buttons last for one page.
 */
package com.calledor.android.api;

import com.calledor.android.ui.CrossWebViewJsAsyncInterface;
import com.calledor.android.ui.CrossWebViewJsContext;
import com.calledor.android.ui.CrossWebViewJsInterface;
import com.calledor.android.ui.TopMenuView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UiTopMenuApi implements TopMenuView.OnClickListener {
    private static class ButtonInfo {
        public String id;
        /**
         * Kept so that a later click can answer the original addButton call.
         */
        public CrossWebViewJsContext context;
    }

    private TopMenuView m_topMenuView;
    /**
     * Holds only buttons added through this class, so buttons placed directly on the view, such as
     * OtherPage's back button, are not touched by clearButton.
     */
    private List<ButtonInfo> m_topButton;

    public UiTopMenuApi(TopMenuView topMenuView) {
        m_topMenuView = topMenuView;
        m_topButton = new LinkedList<ButtonInfo>();
    }

    @CrossWebViewJsAsyncInterface
    public void addButton(CrossWebViewJsContext context) throws Exception {
        //add button
        String position = context.getParameter("position");
        String icon = context.getParameter("icon");
        String title = context.getParameter("title");
        String id = context.getParameter("id");

        // Reusing an id replaces the earlier button instead of adding a second one with that id.
        ButtonInfo clickButton = findButtonByJsId(id);
        if(clickButton != null) {
            removeButton(clickButton.id);
        }

        boolean isLeftButton;
        // The match ignores case, so "LEFT" or "Left" also give a left button; any other value
        // puts the button on the right.
        if(position.toLowerCase().equals("left")) {
            isLeftButton = true;
        } else {
            isLeftButton = false;
        }

        // The view's returned id overwrites the one from script, and that returned id is what
        // later lookups and clicks compare against.
        id = m_topMenuView.addButton(isLeftButton, id, icon, title, 0xFF000000, this);

        {
            ButtonInfo buttonInfo = new ButtonInfo();
            buttonInfo.context = context;
            buttonInfo.id = id;
            m_topButton.add(buttonInfo);
        }
    }

    @CrossWebViewJsInterface
    public void removeButton(CrossWebViewJsContext context) throws Exception {
        String id = context.getParameter("id");
        removeButton(id);
        context.setReturn(0, "", null);
    }

    /**
     * Throws when the id is not tracked; the bridge variant above lets that exception propagate,
     * so it skips setReturn.
     */
    public void removeButton(String id) throws Exception {
        ButtonInfo clickButton = findButtonByJsId(id);
        if(clickButton == null) {
            throw new Exception("不存在该按钮");
        }

        m_topButton.remove(clickButton);
        m_topMenuView.removeButton(clickButton.id);
    }

    @CrossWebViewJsInterface
    public void clearButton(CrossWebViewJsContext context) {
        clearButton();
        context.setReturn(0, "", null);
    }

    public void clearButton() {
        try {
            // Ids are copied first because removeButton changes m_topButton, and removing while
            // iterating the list itself would throw ConcurrentModificationException.
            ArrayList<String> ids = new ArrayList<String>();
            for (ButtonInfo singleButtonInfo : m_topButton) {
                ids.add(singleButtonInfo.id);
            }

            for (String id : ids) {
                removeButton(id);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private ButtonInfo findButtonByJsId(String id) {
        ButtonInfo clickButton = null;
        for(ButtonInfo singleButtonInfo : m_topButton) {
            if(singleButtonInfo.id.equals(id)) {
                clickButton = singleButtonInfo;
                break;
            }
        }

        return clickButton;
    }

    @Override
    public void onClick(String id) {
        ButtonInfo clickButton = null;
        for(ButtonInfo singleButtonInfo : m_topButton) {
            if(singleButtonInfo.id.equals(id)) {
                clickButton = singleButtonInfo;
                break;
            }
        }

        if(clickButton != null) {
            // The same stored context is answered on every click, so one addButton call can
            // receive several results.
            clickButton.context.setReturn(0, "", null);
        }
    }
}
