/*
 * Uses reflection over the get methods declared on AbstractResultAccess to walk, compare and copy
 * result objects property by property. visitProperties invokes each getter and passes the name
 * without its "get" prefix, with the value, to a visitor. copy uses that walk to fill a map and
 * wraps the map in a javassist proxy backed by ProxyAbstractResultAccess. equals invokes the same
 * getters on both objects and compares the values in pairs. Only methods declared on
 * AbstractResultAccess itself are seen, and reflection failures surface as unchecked
 * RuntimeExceptions.
 */
package com.dorrolia.rlp;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

/**
 * Utility methods for interrogating ResultAccess objects.
 */
@SuppressWarnings("checkstyle:javadoctype")
public final class ResultAccessUtils {

    // hide the constructor.
    private ResultAccessUtils() {
    }

    /**
     * Given a ResultAccess object and a visitor function, apply the visitor to every
     * property accessible in the object.
     * @param resultAccess the object to scan.
     * @param visitor the visitor to apply.
     */
    public static void visitProperties(AbstractResultAccess resultAccess, ResultAccessVisitor visitor) {
        // getDeclaredMethods returns methods in no specified order, so visitors must not depend on
        // the order in which properties arrive.
        Method[] possibleMethods = AbstractResultAccess.class.getDeclaredMethods();
        for (Method method : possibleMethods) {
            String methodName = method.getName();
            if (methodName.startsWith("get")) {
                String item = methodName.substring(3);
                Object value;
                try {
                    // A getter that takes parameters fails here with IllegalArgumentException,
                    // which is rethrown unchecked.
                    value = method.invoke(resultAccess);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
                visitor.visit(item, value);
            }
        }
    }

    /**
     * Compare two instances of {@code ResultAccess}.
     * @param ra0 first.
     * @param ra1 second.
     * @return true if they are identical.
     */
    public static boolean equals(AbstractResultAccess ra0, AbstractResultAccess ra1) {
        // Two nulls are equal; exactly one null is unequal.
        if (ra0 == null || ra1 == null) {
            return ra1 == ra0;
        }
        // Compare the values of all get methods.
        Method[] possibleMethods = AbstractResultAccess.class.getDeclaredMethods();
        for (Method method : possibleMethods) {
            String methodName = method.getName();
            if (methodName.startsWith("get")) {
                Object value0;
                Object value1;
                try {
                    value0 = method.invoke(ra0);
                    value1 = method.invoke(ra1);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
                // Values are compared by kind: nulls must match, SparseStringArrayVector values by
                // slot, arrays element by element, and anything else by equals. For example, two
                // distinct String[] {"a","b"} arrays count as equal here even though Object.equals
                // would reject them.
                if (value0 == null) {
                    if (value1 != null) {
                        return false;
                    }
                } else if (value1 == null) {
                    return false;
                } else if (value0 instanceof SparseStringArrayVector) {
                    if (!(value1 instanceof SparseStringArrayVector)) {
                        return false;
                    }
                    SparseStringArrayVector ssav0 = (SparseStringArrayVector) value0;
                    SparseStringArrayVector ssav1 = (SparseStringArrayVector) value1;
                    if (ssav0.size() != ssav1.size()) {
                        return false;
                    }
                    // Slots are matched by position, so two vectors holding the same token indexes
                    // in a different slot order compare unequal.
                    for (int x = 0; x < ssav0.size(); x++) {
                        if (ssav0.getTokenIndex(x) != ssav1.getTokenIndex(x)) {
                            return false;
                        }
                        String[] s0 = ssav0.getStrings(x);
                        String[] s1 = ssav1.getStrings(x);
                        if (s0.length != s1.length) {
                            return false;
                        }
                        for (int y = 0; y < s0.length; y++) {
                            if (!s0[y].equals(s1[y])) {
                                return false;
                            }
                        }
                    }
                } else if (value0.getClass().getComponentType() != null) {
                    if (!value0.getClass().equals(value1.getClass())) {
                        return false;
                    }
                    int l1 = Array.getLength(value0);
                    int l2 = Array.getLength(value1);
                    if (l1 != l2) {
                        return false;
                    }
                    for (int x = 0; x < l1; x++) {
                        if (!Objects.equals(Array.get(value0, x), Array.get(value1, x))) {
                            return false;
                        }
                    }
                } else if (!value0.equals(value1)) {
                    return false;
                }
            }
        }
        // Reached only when every getter produced matching values.
        return true;
    }

    /**
     * Copy a ResultAccess object. Property values are shared, not copied.
     * @param resultAccess the object to copy.
     * @return a copy.
     */
    public static AbstractResultAccess copy(AbstractResultAccess resultAccess) {
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(AbstractResultAccess.class);

        // Null values are stored as well, and the proxy returns null for them just as it does for
        // absent keys.
        final Map<String, Object> data = new HashMap<String, Object>();
        visitProperties(resultAccess, new ResultAccessVisitor() {
            @Override
            public void visit(String itemName, Object item) {
                data.put(itemName, item);
            }
        });
        MethodHandler handler = new ProxyAbstractResultAccess(data);
        try {
            // Empty parameter types and arguments select the no-argument constructor of
            // AbstractResultAccess; a missing one surfaces as NoSuchMethodException wrapped below.
            return (AbstractResultAccess) factory.create(new Class<?>[0], new Object[0], handler);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
