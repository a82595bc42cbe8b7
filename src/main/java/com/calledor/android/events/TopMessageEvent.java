/*
 * Delivers a WritableMap built by the caller to JavaScript as a topMessage event for the view tag
 * given to the constructor.
 */
package com.calledor.android.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopMessageEvent extends Event {
    public static String EVENT_NAME = "topMessage";

    private WritableMap mData;

    public TopMessageEvent(int viewId, WritableMap data) {
        super(viewId);

        mData = data;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public boolean canCoalesce() {
        // Coalescing is off, so several messages queued for one view are each delivered rather
        // than collapsed into the latest.
        return false;
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, mData);
    }
}
