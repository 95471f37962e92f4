/*
 * Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase.java for why): the data
 * at a path, or, with orderByChild(key).equalTo(value), the children there whose child key holds
 * that value.
 */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final Object equal;

    Query(FirebaseDatabase database, List<String> path, String orderBy, Object equal) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @SuppressWarnings("unchecked")
    Object select(Object root) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        // Without equalTo, the node comes back whole in insertion order, whereas Firebase orders
        // the children by the orderByChild key.
        if (equal == null || !(node instanceof Map)) {
            return node;
        }
        Map<String, Object> matches = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            if (child.getValue() instanceof Map
                    && Objects.equals(((Map<String, Object>) child.getValue()).get(orderBy), equal)) {
                matches.put(child.getKey(), child.getValue());
            }
        }
        return matches.isEmpty() ? null : matches;
    }
}
