// Stand-in for the Firebase Realtime Database client (in-memory, one tree per process).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/** An immutable copy of the data at a location, taken when the event was raised. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value; // String, Long, Double, Boolean, sorted Map, or null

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

    /** String, Long, Double or Boolean for a leaf; a Map (in key order) for a node; else null. */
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
        if (c.isInstance(v) && !(v instanceof Map)) return v;
        if (c == String.class && !(v instanceof Map)) return v.toString();
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
        }
        if (v instanceof Boolean && c == boolean.class) return v;
        if (!(v instanceof Map)) throw fail(v, c);
        if (c.isAssignableFrom(LinkedHashMap.class)) return Db.external(v);
        Object bean;
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            bean = k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " has no usable no-arg constructor");
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            Method setter = null;
            for (Method m : c.getMethods()) {
                if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase("set" + e.getKey())) setter = m;
            }
            try {
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                } else {
                    Field f = c.getField(e.getKey());
                    f.set(bean, convert(e.getValue(), f.getType()));
                }
            } catch (NoSuchFieldException ignored) {
                // keys without a matching property are skipped
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Cannot set " + e.getKey() + " on " + c.getName() + ": " + ex);
            }
        }
        return bean;
    }

    private static DatabaseException fail(Object v, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }
}
