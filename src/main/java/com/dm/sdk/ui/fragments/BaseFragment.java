/*
 * Base for fragments that only supply a layout id. The layout is inflated without being attached
 * to the container. An Injector created in onCreate restores the marked fields before the parent's
 * onCreate runs and saves them after the parent's onSaveInstanceState.
 */
package com.dm.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dm.sdk.core.Core;
import com.dm.sdk.logic.inject.Injector;

/**
 * Base for the SDK's fragments: subclasses supply only the layout id, and this class inflates it
 * and keeps their @InjectSavedState fields across re-creation.
 */
public abstract class BaseFragment extends Fragment {

    private Injector mInjector;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // mInjector is null until this line, and onSaveInstanceState depends on it. The fields are
        // restored before super.onCreate, so they already hold their saved values while it runs.
        mInjector = Injector.init(this);
        mInjector.applyOnActivityCreate(this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mInjector.applyOnActivitySaveInstanceState(this, outState);
    }

    protected abstract @LayoutRes int getLayoutId();

    public void log(@NonNull String message) {
        if (Core.config().DEBUG) {
            // Output appears only while the config's DEBUG flag is set, and it always goes under
            // the literal tag "TAG".
            Log.d("TAG", message);
        }
    }

    public void log(@NonNull String message, Throwable throwable) {
        if (Core.config().DEBUG) {
            Log.d("TAG", message, throwable);
        }
    }
}
