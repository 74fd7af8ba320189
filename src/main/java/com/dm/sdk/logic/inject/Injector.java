package com.dm.sdk.logic.inject;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves the @InjectSavedState fields of a target's whole class chain into the saved-state bundle
 * and restores them when the target is created again. The target is an activity, or a fragment
 * that takes the same steps.
 */
public class Injector {

    private static final String KEY_PREFIX = "com.dm.sdk.logic.inject.Injector#";

    private final List<Field> mSavedStateFields = new ArrayList<>();

    private Injector(@NonNull Class<?> type) {
        // The platform's and the support library's classes hold no such field.
        for (Class<?> c = type; c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(InjectSavedState.class)) {
                    field.setAccessible(true);
                    mSavedStateFields.add(field);
                }
            }
        }
    }

    @NonNull
    public static Injector init(@NonNull Object target) {
        return new Injector(target.getClass());
    }

    /**
     * Restores the fields saved by applyOnActivitySaveInstanceState; a first creation (no bundle)
     * keeps their initial values.
     */
    public void applyOnActivityCreate(@NonNull Object target, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        for (Field field : mSavedStateFields) {
            String key = keyOf(field);
            if (savedInstanceState.containsKey(key)) {
                set(field, target, savedInstanceState.getSerializable(key));
            }
        }
    }

    /**
     * Only saved state is injected, and no field depends on the views, so a new content view needs
     * nothing.
     */
    public void applyOnActivityContentChange(@NonNull Object target) {
    }

    public void applyOnActivitySaveInstanceState(@NonNull Object target, @NonNull Bundle outState) {
        for (Field field : mSavedStateFields) {
            outState.putSerializable(keyOf(field), (Serializable) get(field, target));
        }
    }

    /**
     * The fields are read from the target on each call, so nothing is held to release.
     */
    public void applyOnActivityDestroy(@NonNull Object target) {
    }

    private static String keyOf(Field field) {
        return KEY_PREFIX + field.getDeclaringClass().getName() + "." + field.getName();
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can't read " + field, e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can't write " + field, e);
        }
    }
}
