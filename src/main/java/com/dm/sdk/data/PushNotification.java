/*
 * A serializable holder for the four text fields of a push notification. It is built either from
 * explicit values or from a string map keyed title, text, pageURL and type, and its getters return
 * the values as stored.
 */
package com.dm.sdk.data;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("unused")
public class PushNotification implements Serializable {
    /**
     * A fixed ID keeps previously serialized instances readable after class edits, as long as the
     * fields still match.
     */
    private static final long serialVersionUID = -3175689822177863303L;
    private String mTitle;
    private String mText;
    private String mPageUrl;
    private String mType;

    public PushNotification(@Nullable String title,
                            @Nullable String text,
                            @Nullable String pageURL,
                            @Nullable String type) {
        mTitle = title;
        mText = text;
        mPageUrl = pageURL;
        mType = type;
    }

    public PushNotification(Map<String, String> dataBundle) {
        // A missing key gives null for that field because Map.get returns null; a null map throws
        // NullPointerException.
        mTitle = dataBundle.get("title");
        mText = dataBundle.get("text");
        // The key is case-sensitive: a map entry named pageUrl would leave this field null.
        mPageUrl = dataBundle.get("pageURL");
        mType = dataBundle.get("type");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getPageUrl() {
        return mPageUrl;
    }

    public String getType() {
        return mType;
    }

}
