/*
 * Forwards the platform's activity lifecycle callbacks to a smaller listener interface. register
 * wraps the given Listener in a private ActivityListener and registers that with the Application.
 * From then on, every platform callback is passed one-to-one, with the same arguments, to the
 * matching Listener method (onActivityCreated to onCreate, and so on). Adapter supplies empty
 * bodies, so callers override only the events they need.
 */
package com.dm.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycle {

    /**
     * Covers the same seven events as the platform callbacks, without the "Activity" prefix; the
     * methods run on whatever thread the Application delivers lifecycle callbacks on.
     */
    public interface Listener {

        void onCreate(Activity activity, Bundle savedInstanceState);

        void onStart(Activity activity);

        void onResume(Activity activity);

        void onPause(Activity activity);

        void onStop(Activity activity);

        void onSaveInstanceState(Activity activity, Bundle outState);

        void onDestroy(Activity activity);

    }

    /**
     * Each call registers a new wrapper, so registering one listener twice delivers every event to
     * it twice. This class offers no way to unregister, so the wrapper stays attached for as long
     * as the Application keeps it.
     */
    public static void register(Application application, Listener listener) {
        application.registerActivityLifecycleCallbacks(new ActivityListener(listener));
    }

    private static class ActivityListener implements Application.ActivityLifecycleCallbacks {

        private final ActivityLifecycle.Listener listener;

        /**
         * A null listener is accepted here, but the first forwarded callback would then throw
         * NullPointerException.
         */
        ActivityListener(ActivityLifecycle.Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            listener.onCreate(activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            listener.onStart(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            listener.onResume(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            listener.onPause(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            listener.onStop(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            listener.onSaveInstanceState(activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            listener.onDestroy(activity);
        }

    }

    /**
     * Every method is a no-op, so an anonymous subclass passed to register needs to override only
     * the events it handles; any event it does not override is dropped silently.
     */
    public static class Adapter implements ActivityLifecycle.Listener {

        @Override
        public void onCreate(Activity activity, Bundle savedInstanceState) {
            // Do nothing
        }

        @Override
        public void onStart(Activity activity) {
            // Do nothing
        }

        @Override
        public void onResume(Activity activity) {
            // Do nothing
        }

        @Override
        public void onPause(Activity activity) {
            // Do nothing
        }

        @Override
        public void onStop(Activity activity) {
            // Do nothing
        }

        @Override
        public void onSaveInstanceState(Activity activity, Bundle outState) {
            // Do nothing
        }

        @Override
        public void onDestroy(Activity activity) {
            // Do nothing
        }

    }

}
