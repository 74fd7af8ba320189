package com.dm.sdk.logic.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose value the Injector keeps in the saved-state bundle, so it survives the
 * re-creation of its activity or fragment. The value must be Serializable (or null).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectSavedState {
}
