/*
 * Answers calls on a javassist proxy from a map. Any method whose name starts with "get" returns
 * the map entry keyed by the rest of the name, so getTokens looks up "Tokens", and a missing key
 * gives null. Other methods run the superclass implementation when one exists and otherwise return
 * null.
 */
package com.dorrolia.rlp;

import java.lang.reflect.Method;
import java.util.Map;

import javassist.util.proxy.MethodHandler;

/**
 * Implementation of MethodHandler which uses a Map to provide
 * the data for getters.
 */
final class ProxyAbstractResultAccess implements MethodHandler {
    private Map<String, Object> data;

    ProxyAbstractResultAccess(Map<String, Object> data) {
        this.data = data;
    }

    @Override
    public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
        String methodName = thisMethod.getName();
        if (methodName.startsWith("get")) {
            String itemName = methodName.substring(3);
            return data.get(itemName);
        } else if (proceed != null) {
            return proceed.invoke(self, args);
        } else {
            return null;
        }
    }
}
