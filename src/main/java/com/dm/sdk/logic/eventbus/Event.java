package com.dm.sdk.logic.eventbus;

/**
 * One posted event, as its receivers get it.
 */
public class Event {

    final String mKey;
    private final Object mData;

    Event(String key, Object data) {
        mKey = key;
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
