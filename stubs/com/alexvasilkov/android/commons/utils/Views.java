/*
 * Stand-in for com.alexvasilkov.android.commons.utils.Views (android-commons), which no registry
 * serves here. Only the member this app calls: finds a view by id and casts it to the caller's type.
 */
package com.alexvasilkov.android.commons.utils;

import android.view.View;

public class Views {

    private Views() {
    }

    public static <T extends View> T find(View parent, int id) {
        return parent.findViewById(id);
    }
}
