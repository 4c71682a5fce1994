// Replacement for Firebase Realtime Database: an in-memory tree of values kept by path in this
// process; each listener gets the value at its path, now and after every change at or under it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;
    private Object mRoot;
    private final Map<ValueEventListener, String> mListeners = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        // Any key passes here, unlike Firebase, which rejects paths holding . # $ [ or ].
        return new DatabaseReference(this, path.replaceAll("^/+|/+$", ""));
    }

    synchronized void listen(String path, ValueEventListener listener) {
        mListeners.put(listener, path);
        deliver(listener, path);
    }

    synchronized void set(String path, Object value) {
        mRoot = with(mRoot, path.isEmpty() ? new String[0] : path.split("/+"), 0, value);
        for (Map.Entry<ValueEventListener, String> e : mListeners.entrySet()) {
            String at = e.getValue();
            if (at.equals(path) || at.isEmpty() || path.isEmpty() || at.startsWith(path + "/") || path.startsWith(at + "/")) {
                deliver(e.getKey(), at);
            }
        }
    }

    // Values are never changed in place: a change copies the maps on its path, so a snapshot keeps
    // the value it was given.
    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = with(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            copy.remove(keys[i]);
        } else {
            copy.put(keys[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private void deliver(final ValueEventListener listener, String path) {
        final DataSnapshot snapshot = new DataSnapshot(mRoot).child(path);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
