// Replacement for Firebase's DataSnapshot: the value found at a path of the in-memory FirebaseDatabase.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    public DataSnapshot child(String path) {
        Object value = mValue;
        for (String key : path.split("/+")) {
            if (!key.isEmpty()) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
            }
        }
        return new DataSnapshot(value);
    }

    /**
     * Only casts here, unlike Firebase, which also maps values into plain classes.
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(mValue);
    }
}
