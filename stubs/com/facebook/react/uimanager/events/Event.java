/* Stand-in for React Native (com.facebook.react): its runtime needs native libraries that do not load on the JVM. Only the members the app calls. */
package com.facebook.react.uimanager.events;

public abstract class Event<T extends Event> {
    private final int m_viewTag;

    protected Event(int viewTag) {
        m_viewTag = viewTag;
    }

    public final int getViewTag() {
        return m_viewTag;
    }

    public abstract String getEventName();

    public boolean canCoalesce() {
        return true;
    }

    public short getCoalescingKey() {
        return 0;
    }

    public abstract void dispatch(RCTEventEmitter rctEventEmitter);
}
