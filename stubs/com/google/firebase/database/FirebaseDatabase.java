/*
 * Stand-in for Firebase Realtime Database, because the registry here does not serve
 * firebase-database. One in-memory tree per process: DatabaseReference.setValue writes it (a test
 * or a run seeds it that way), a Query's listener gets the matching data at once and again
 * whenever it changes, on the main thread as the real one does. Nothing is stored on disk or
 * shared with other devices.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // Maps are copied on every write, never changed in place, so a listener's last data stays as
    // it was and can be compared with the new.
    private Object root;
    private final List<Object[]> listeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        Object[] entry = {query, listener, null};
        listeners.add(entry);
        deliver(entry, query.select(root));
    }

    synchronized void set(List<String> path, Object value) {
        root = put(root, path, 0, value);
        for (Object[] entry : listeners) {
            Object data = ((Query) entry[0]).select(root);
            if (!Objects.equals(data, entry[2])) {
                deliver(entry, data);
            }
        }
    }

    private static void deliver(Object[] entry, Object data) {
        entry[2] = data;
        DataSnapshot snapshot = new DataSnapshot(((Query) entry[0]).key(), data);
        new Handler(Looper.getMainLooper()).post(() -> ((ValueEventListener) entry[1]).onDataChange(snapshot));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) node) : new LinkedHashMap<>();
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            copy.remove(path.get(i));
        } else {
            copy.put(path.get(i), child);
        }
        return copy.isEmpty() ? null : copy;
    }
}
