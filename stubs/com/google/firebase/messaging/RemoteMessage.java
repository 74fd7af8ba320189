/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage: one message of Google's push service
 * (FCM), which can't be had here. Only its data, the member the app's service reads.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }
}
