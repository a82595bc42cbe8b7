/*
 * Sends a WritableMap supplied by the caller to JavaScript as a topReceivedTitle event for the
 * view tag passed to the constructor. dispatch uses the same EVENT_NAME that getEventName reports.
 */
package com.calledor.android.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopReceivedTitleEvent extends Event {
    public static String EVENT_NAME = "topReceivedTitle";

    private WritableMap mEventData;

    public TopReceivedTitleEvent(int viewId, WritableMap eventData) {
        super(viewId);

        mEventData = eventData;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public boolean canCoalesce() {
        // With coalescing off, each title update queued for a view is delivered in turn.
        return false;
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), EVENT_NAME, mEventData);
    }
}
