/*
 * Wraps a WritableMap built by the caller as a React Native event named topBackToEnd. The event
 * targets the view tag given to the constructor.
 */
package com.calledor.android.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopBackToEndEvent extends Event {
    public static String EVENT_NAME = "topBackToEnd";

    private WritableMap mEventData;

    public TopBackToEndEvent(int viewId, WritableMap eventData) {
        super(viewId);

        mEventData = eventData;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public boolean canCoalesce() {
        // Returning false stops the event dispatcher from merging this event with later ones for
        // the same view, so each one reaches JavaScript.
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
