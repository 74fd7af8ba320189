package com.dm.sdk.logic.eventbus;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Ties an activity's lifecycle to Events: it receives from creation to destruction, and events
 * posted between its saved state and its next resume wait for that resume.
 */
public class EventsActivity {

    private EventsActivity() {
        throw new AssertionError("Not allowed constructor call");
    }

    public static void onCreate(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Events.register(activity);
    }

    public static void onResume(@NonNull Activity activity) {
        Events.hold(activity, false);
    }

    public static void onSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        Events.hold(activity, true);
    }

    public static void onDestroy(@NonNull Activity activity) {
        Events.unregister(activity);
    }
}
