package com.dm.sdk.logic.eventbus;

/**
 * One posted event, as its receivers get it.
 */
public class Event {

    private final Object mData;

    Event(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
