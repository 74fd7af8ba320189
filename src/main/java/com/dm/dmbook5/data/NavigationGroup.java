/*
 * Holds one drawer menu group: a title string resource, an icon drawable resource and a list of
 * child title string resources, all set once in the constructor.
 */
package com.dm.dmbook5.data;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import java.util.List;

public class NavigationGroup {

    @StringRes
    private int mTitle;
    @DrawableRes
    private int mIcon;
    @NonNull
    private List<Integer> mChild;

    public NavigationGroup(@StringRes int title, @DrawableRes int icon, @NonNull List<Integer> child) {
        mTitle = title;
        mIcon = icon;
        mChild = child;
    }

    public int getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }

    /**
     * Returns the list passed to the constructor, not a copy, so a caller that changes it changes
     * this group.
     */
    public List<Integer> getChild() {
        return mChild;
    }
}
