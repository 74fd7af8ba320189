package com.dm.sdk.logic.eventbus;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A keyed event bus. An event posted from any thread reaches, on the main thread, every
 * {@link Receiver} method of the registered targets (the live activities, see EventsActivity)
 * whose keys hold the event's key. A target whose state was saved gets its events when it resumes.
 */
public class Events {

    /**
     * Marks a method, of any visibility, that takes one Event and receives the events posted under
     * one of the keys.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Receiver {
        String[] keys();
    }

    /**
     * Touched on the main thread only.
     */
    private static final Map<Object, Subscriber> SUBSCRIBERS = new LinkedHashMap<>();
    private static Handler sMainHandler;

    private Events() {
        throw new AssertionError("Not allowed constructor call");
    }

    /**
     * Called once the application is created, before any screen registers.
     */
    public static void setAppContext(@NonNull Context context) {
        sMainHandler = new Handler(context.getMainLooper());
        SUBSCRIBERS.clear();
    }

    public static void post(@NonNull String key, @Nullable Object data) {
        final Event event = new Event(key, data);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Subscriber subscriber : new ArrayList<>(SUBSCRIBERS.values())) {
                    subscriber.receive(event);
                }
            }
        });
    }

    static void register(@NonNull Object target) {
        if (!SUBSCRIBERS.containsKey(target)) {
            SUBSCRIBERS.put(target, new Subscriber(target));
        }
    }

    static void unregister(@NonNull Object target) {
        SUBSCRIBERS.remove(target);
    }

    static void hold(@NonNull Object target, boolean held) {
        Subscriber subscriber = SUBSCRIBERS.get(target);
        if (subscriber != null) {
            subscriber.setHeld(held);
        }
    }

    private static class Subscriber {

        private final Object mTarget;
        private final List<Method> mReceivers = new ArrayList<>();
        private final List<Event> mHeldEvents = new ArrayList<>();
        private boolean mHeld;

        Subscriber(Object target) {
            mTarget = target;
            for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Receiver.class)) {
                        method.setAccessible(true);
                        mReceivers.add(method);
                    }
                }
            }
        }

        void setHeld(boolean held) {
            mHeld = held;
            if (!held) {
                List<Event> events = new ArrayList<>(mHeldEvents);
                mHeldEvents.clear();
                for (Event event : events) {
                    receive(event);
                }
            }
        }

        void receive(Event event) {
            if (mHeld) {
                mHeldEvents.add(event);
                return;
            }
            for (Method method : mReceivers) {
                if (Arrays.asList(method.getAnnotation(Receiver.class).keys()).contains(event.mKey)) {
                    try {
                        method.invoke(mTarget, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Can't call " + method, e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
    }
}
