// Stand-in for the Firebase Realtime Database client (in-memory, one tree per process).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/** An immutable copy of the data at a location, taken when the event was raised. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value; // a leaf (String, number or Boolean), a sorted Map, or null

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The leaf as stored (String, number or Boolean); a Map (in key order) for a node; else null. */
    public Object getValue() {
        return Db.external(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> t) {
        Type type = ((ParameterizedType) t.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        while (type instanceof ParameterizedType) type = ((ParameterizedType) type).getRawType();
        return (T) convert(value, type instanceof Class ? (Class<?>) type : Object.class);
    }

    @SuppressWarnings("unchecked")
    static Object convert(Object v, Class<?> c) {
        if (v == null) return null;
        if (c == Object.class) return Db.external(v);
        if (!(v instanceof Map)) {
            // Leaves become Strings by toString here, and numbers keep their stored type. Firebase
            // throws when a number is read as a String, and converts between number types.
            if (c == String.class) return v.toString();
            if (c.isInstance(v)) return v;
            throw fail(v, c);
        }
        Object bean;
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            bean = k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " has no usable no-arg constructor");
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            for (Method m : c.getMethods()) {
                if (m.getParameterCount() != 1 || !m.getName().equalsIgnoreCase("set" + e.getKey())) continue;
                try {
                    m.invoke(bean, convert(e.getValue(), m.getParameterTypes()[0]));
                } catch (ReflectiveOperationException ex) {
                    throw new DatabaseException("Cannot set " + e.getKey() + " on " + c.getName() + ": " + ex);
                }
            } // keys without a matching setter are skipped
        }
        return bean;
    }

    private static DatabaseException fail(Object v, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }
}
