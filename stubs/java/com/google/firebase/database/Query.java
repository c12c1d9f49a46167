package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database's Query: a location with an optional order
 * (by a child's value or by key), equalTo / startAt / endAt bounds and a first/last limit.
 */
public class Query {
    /** Firebase key order: keys that are integers first, numerically, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long ia = asIndex(a), ib = asIndex(b);
        if (ia != null && ib != null) return Long.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    final FirebaseDatabase db;
    final List<String> path;
    private String orderByChild;
    private boolean hasEqual, hasStart, hasEnd;
    private Object equalValue, startValue, endValue;
    private int limitFirst, limitLast;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderByChild = orderByChild;
        q.hasEqual = hasEqual;
        q.equalValue = equalValue;
        q.hasStart = hasStart;
        q.startValue = startValue;
        q.hasEnd = hasEnd;
        q.endValue = endValue;
        q.limitFirst = limitFirst;
        q.limitLast = limitLast;
        return q;
    }

    private boolean isPlain() {
        return orderByChild == null && !hasEqual && !hasStart && !hasEnd && limitFirst == 0 && limitLast == 0;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /**
     * Firebase throws IllegalArgumentException on a second orderBy call, but here a later
     * orderByChild or orderByKey just replaces the earlier one.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.orderByChild = child;
        return q;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderByChild = null;
        return q;
    }

    public Query equalTo(String value) {
        return bound(value, 0);
    }

    public Query equalTo(double value) {
        return bound(value, 0);
    }

    public Query equalTo(boolean value) {
        return bound(value, 0);
    }

    public Query startAt(double value) {
        return bound(value, 1);
    }

    public Query endAt(double value) {
        return bound(value, 2);
    }

    /**
     * Under orderByKey, Firebase rejects bounds that are not strings; here the String key is
     * compared with a number by rank, so startAt keeps every child while equalTo and endAt keep
     * none.
     */
    private Query bound(Object value, int which) {
        Query q = copy();
        Object v = ClassMapper.toTree(value);
        if (which == 0) {
            q.hasEqual = true;
            q.equalValue = v;
        } else if (which == 1) {
            q.hasStart = true;
            q.startValue = v;
        } else {
            q.hasEnd = true;
            q.endValue = v;
        }
        return q;
    }

    /**
     * Firebase throws on a limit that is not positive or on a second limit, but here 0 or less
     * turns the limit off, a later call overwrites it, and limitToFirst and limitToLast may both
     * apply.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limitLast = limit;
        return q;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.readOnce(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(new Registration(this, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(this, listener);
    }

    /** The value at this location now, ordered, filtered and limited by the query. */
    DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object node = db.get(path);
        if (isPlain() || !(node instanceof Map)) return new DataSnapshot(key, copyTree(node));
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        children.sort((a, b) -> {
            int c = orderByChild == null ? 0 : compareValues(childValue(a.getValue()), childValue(b.getValue()));
            return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        List<Map.Entry<String, Object>> kept = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            Object v = orderByChild == null ? child.getKey() : childValue(child.getValue());
            if (hasEqual && compareValues(v, equalValue) != 0) continue;
            if (hasStart && compareValues(v, startValue) < 0) continue;
            if (hasEnd && compareValues(v, endValue) > 0) continue;
            kept.add(child);
        }
        if (limitFirst > 0 && kept.size() > limitFirst) kept = kept.subList(0, limitFirst);
        if (limitLast > 0 && kept.size() > limitLast) kept = kept.subList(kept.size() - limitLast, kept.size());
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : kept) result.put(child.getKey(), copyTree(child.getValue()));
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private Object childValue(Object node) {
        Object v = node;
        for (String part : orderByChild.split("/")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<String, Object>) v).get(part);
        }
        return v;
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static Object copyTree(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
            copy.put(e.getKey(), copyTree(e.getValue()));
        return copy;
    }

    private static Long asIndex(String key) {
        if (key.isEmpty() || key.length() > 10) return null;
        for (int i = 0; i < key.length(); i++) if (!Character.isDigit(key.charAt(i))) return null;
        return Long.parseLong(key);
    }

    static final class Registration {
        final Query query;
        final ValueEventListener listener;
        boolean delivered;
        Object lastValue;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
