package com.dorrolia.rlp;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

// todo: MapDeserializer, JsonDeserializer<? extends Map> adaptForContainer(JavaType containerType)
// for fancy jack-munging, but this seems pretty functional.
public class ProxyAbstractResultAccessDeserializer extends JsonDeserializer<AbstractResultAccess> {

    // eventually we might have to jump through hoops to get the exact types in here ...
    // but it 'll cope with SparseStringArrayVector and String as is.
    private static final Map<String, Class<?>> VALID_FIELDS = new HashMap<String, Class<?>>();

    static {
        // Field types are taken from the return types of the get methods.
        Method[] possibleMethods = AbstractResultAccess.class.getDeclaredMethods();
        // Keys are getter names without "get", the same names the serializer writes. For example,
        // getMorphoTags gives "MorphoTags".
        for (Method method : possibleMethods) {
            String methodName = method.getName();
            if (methodName.startsWith("get")) {
                VALID_FIELDS.put(methodName.substring(3), method.getReturnType());
            }
        }
        // These fields are read as plain string arrays.
        VALID_FIELDS.put("MorphoTags", String[].class);
        // These puts follow the loop so that they replace the return types taken from the getters.
        VALID_FIELDS.put("FragmentBoundaries", String[].class);
    }

    private void assertion(boolean test, String message) {
        if (!test) {
            throw new RuntimeException(message);
        }
    }

    @Override
    public AbstractResultAccess deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        Map<String, Object> values = new HashMap<String, Object>();
        JsonToken t;
        // The parser already sits on START_OBJECT, so each pass reads one field name. The loop
        // stops at the first token that is not a name.
        while ((t = jp.nextToken()) == JsonToken.FIELD_NAME) {
            String fieldName = jp.getCurrentName();
            Class<?> fieldType = VALID_FIELDS.get(fieldName);
            // An unknown field name fails the whole read instead of being skipped.
            assertion(fieldType != null, "Undefined field " + fieldName);

            // readValueAs needs the parser on the value's first token, not on the field name.
            t = jp.nextToken(); // move to the field's value
            Object value = jp.readValueAs(fieldType);

            // If a field name repeats, the later value replaces the earlier one.
            values.put(fieldName, value);
        }
        assertion(t == JsonToken.END_OBJECT, "unexpected event");

        // An empty object still yields a proxy, and all its getters return null.
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(AbstractResultAccess.class);
        MethodHandler handler = new ProxyAbstractResultAccess(values);
        try {
            // The proxy is built through the no-argument constructor of AbstractResultAccess, and
            // its getters are then served from values.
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
