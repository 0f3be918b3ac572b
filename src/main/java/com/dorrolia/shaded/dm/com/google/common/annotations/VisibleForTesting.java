package com.dorrolia.shaded.dm.com.google.common.annotations;
import com.google.common.annotations.GwtCompatible;

/**
 * An annotation used to mark a (usually package-private) method as visible for easier testing.
 */
@GwtCompatible
public @interface VisibleForTesting {
}
