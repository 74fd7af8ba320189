package com.dm.sdk.data;

import android.support.annotation.Nullable;

/**
 * The logged-in user, as the page reports it. Stored with Gson by StorageUtils; the null user
 * stands for nobody logged in.
 */
public class UserData {

    private String mName;
    private String mPhotoUrl;

    public UserData(@Nullable String name, @Nullable String photoUrl) {
        mName = name;
        mPhotoUrl = photoUrl;
    }

    public static UserData createNullUserData() {
        return new UserData(null, null);
    }

    public String getName() {
        return mName;
    }
}
