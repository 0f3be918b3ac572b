package com.dorrolia.rosette.res.internal.filter;

import com.dorrolia.rosette.res.internal.model.ClusterFilter;

/**
 * Base of the cluster filters: holds the priority, the key that orders the filters (lowest first).
 * filter() is left to the subclasses.
 */
public abstract class AbstractFilter implements ClusterFilter {

    private final int priority;

    protected AbstractFilter(int priority) {
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{priority=" + priority + "}";
    }
}
