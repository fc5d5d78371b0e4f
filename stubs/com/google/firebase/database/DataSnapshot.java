package com.google.firebase.database;

import java.util.Map;

/** Stand-in for Firebase's DataSnapshot: a copy of the value at a path when it was read. */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String part : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            last = part;
        }
        return new DataSnapshot(last, node);
    }

    /** The value as the given type; numbers are kept as Long and converted here. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) {
            return null;
        }
        Object converted = value;
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Integer.class || type == int.class) {
                converted = number.intValue();
            } else if (type == Long.class || type == long.class) {
                converted = number.longValue();
            } else if (type == Double.class || type == double.class) {
                converted = number.doubleValue();
            }
        }
        Class<?> boxed = type == int.class ? Integer.class : type == long.class ? Long.class
                : type == double.class ? Double.class : type == boolean.class ? Boolean.class : type;
        // Unlike Firebase, which fills a custom class's fields from a map value, this stub throws
        // for any type the stored value is not an instance of after number conversion.
        if (!boxed.isInstance(converted)) {
            throw new DatabaseException("Cannot read " + value + " at " + key + " as " + type.getName());
        }
        return (T) converted;
    }
}
