package com.dorrolia.rlp;

/**
 * Implement to visit all properties in a {@code ResultAccess} object.
 */
public abstract class ResultAccessVisitor {

    /**
     * Override this function to get all the properties in an object.
     * @param itemName the name of the property.
     * @param item  the value of the property.
     */
    public abstract void visit(String itemName, Object item);
}
