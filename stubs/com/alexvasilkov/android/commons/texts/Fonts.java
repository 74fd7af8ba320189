/*
 * Stand-in for com.alexvasilkov.android.commons.texts.Fonts (android-commons), which no registry
 * serves here. Only the member this app calls: each TextView tagged with a font's path in the assets
 * ("fonts/...") gets that typeface. The app ships no font and tags no view, so nothing visible changes.
 */
package com.alexvasilkov.android.commons.texts;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Fonts {

    private Fonts() {
    }

    public static void apply(Activity activity) {
        apply(activity.getAssets(), activity.getWindow().getDecorView());
    }

    private static void apply(AssetManager assets, View view) {
        if (view instanceof TextView && String.valueOf(view.getTag()).startsWith("fonts/")) {
            ((TextView) view).setTypeface(Typeface.createFromAsset(assets, (String) view.getTag()));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(assets, group.getChildAt(i));
            }
        }
    }
}
