/*
 * Base screen that runs shared services through the Android lifecycle. An injector made in
 * onCreate is applied on create, content change, state save and destroy. The event bus gets
 * matching create, resume, save and destroy calls. Views are bound with ButterKnife right after
 * the subclass's layout from getLayoutId is set. A static flag follows resume and pause, and
 * helper methods start screens with slide transitions, show toasts and write debug logs.
 * Subclasses must call through to each overridden lifecycle method, because the injector and event
 * registrations live here.
 */
package com.dm.sdk.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.AnimRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.alexvasilkov.android.commons.texts.Fonts;
import com.dm.sdk.R;
import com.dm.sdk.core.Core;
import com.dm.sdk.logic.eventbus.EventsActivity;
import com.dm.sdk.logic.inject.Injector;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Static, so every subclass shares it: onResume sets it and onPause clears it, and the latest
     * of these calls from any screen decides its value.
     */
    public static boolean IS_IN_FOREGROUND = false;

    private Injector mInjector;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The injector must exist before setContentView, because setContentView triggers
        // onContentChanged, which uses mInjector. It is also applied before super.onCreate runs.
        mInjector = Injector.init(this);
        mInjector.applyOnActivityCreate(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        // The layout id comes from the subclass, and ButterKnife can bind views only once that
        // layout is inflated.
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        EventsActivity.onCreate(this, savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mInjector.applyOnActivityContentChange(this);
        Fonts.apply(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventsActivity.onResume(this);
        IS_IN_FOREGROUND = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        EventsActivity.onSaveInstanceState(this, outState);
        mInjector.applyOnActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IS_IN_FOREGROUND = false;
    }

    @Override
    protected void onDestroy() {
        // The event bus and the injector are released before super.onDestroy, reversing the order
        // in which onCreate set them up.
        EventsActivity.onDestroy(this);
        mInjector.applyOnActivityDestroy(this);
        super.onDestroy();
    }

    public void startActivityWithAnimationAndFinish(@NonNull Intent data) {
        startActivityWithAnimationAndFinish(data, R.anim.slide_to_left_in, R.anim.slide_to_left_out);
    }

    /**
     * overridePendingTransition comes after startActivity and finish so it applies to this
     * transition. The one-argument overloads pass the slide-to-left pair.
     */
    public void startActivityWithAnimationAndFinish(@NonNull Intent data, @AnimRes int startAnim, @AnimRes int finishAnim) {
        startActivityAndFinish(data);
        overridePendingTransition(startAnim, finishAnim);
    }

    public void startActivityAndFinish(@NonNull Intent data) {
        startActivity(data);
        finish();
    }

    public void startActivityWithAnimation(@NonNull Intent data) {
        startActivityWithAnimation(data, R.anim.slide_to_left_in, R.anim.slide_to_left_out);
    }

    public void startActivityWithAnimation(@NonNull Intent data, @AnimRes int startAnim, @AnimRes int finishAnim) {
        startActivity(data);
        overridePendingTransition(startAnim, finishAnim);
    }

    public void hideKeyBoard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Posts to the UI thread, so it may be called from worker threads. A length of 0 gives a short
     * toast; any other value, such as 1 or -1, gives a long one. It uses Core.context() rather
     * than this screen.
     */
    public void showToast(@NonNull final String message, final int length) {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              Toast.makeText(Core.context(), message, length == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                          }
                      }
        );
    }

    public void showToast(@NonNull String message) {
        showToast(message, 0);
    }

    public void log(@NonNull String message) {
        // Writes under the fixed tag "TAG", and only while the DEBUG flag of Core.config() is on.
        if(Core.config().DEBUG) {
            Log.d("TAG", message);
        }
    }

    protected abstract @LayoutRes int getLayoutId();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
