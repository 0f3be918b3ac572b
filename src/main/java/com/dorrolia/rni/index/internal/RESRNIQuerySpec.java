package com.dorrolia.rni.index.internal;

/**
 * A description of a query suitable for consumption by
 * a {@link RESRNIQueryVisitor}.
 */
public abstract class RESRNIQuerySpec {
    /**
     * Boxed, so it may be null; callers that unbox the getter result must allow for that.
     */
    private final Boolean isDisMaxFree;

    public RESRNIQuerySpec(Boolean isDisMaxFree) {
    	this.isDisMaxFree = isDisMaxFree;
    }

    /**
     * Implementations must call {@code acceptor} with the appropriate
     * query method parameters.
     * 
     * @param acceptor
     * 			An instance of the {@link RESRNIQueryVisitor} interface to
     * 			invoke, this invocation represents the complete transformation
     * 			of the query.
     * @return the result of the visitor invocation
     */
    public abstract <T> T accept(RESRNIQueryVisitor<T> acceptor);
    
    /**
     * Returns the constructor value unchanged, including null.
     */
    public Boolean isDisMaxFree() {
    	return isDisMaxFree;
    }
}
