package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of the value at a
 * location. getValue(Class) fills a plain class from it (public fields, or setters) the way the
 * real client does.
 */
public class DataSnapshot {
    private final String key;
    private final Object tree;

    DataSnapshot(String key, Object tree) {
        this.key = key;
        this.tree = tree;
    }

    Object rawTree() {
        return tree;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return tree != null;
    }

    /** The value as String, Long, Double, Boolean, Map or List (a node keyed 0..n-1). */
    public Object getValue() {
        return ClassMapper.toPlain(tree);
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) ClassMapper.convert(tree, valueType);
    }

    public DataSnapshot child(String path) {
        Object node = tree;
        String childKey = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            node = node instanceof Map ? ((Map<String, Object>) node).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return tree instanceof Map ? ((Map<?, ?>) tree).size() : 0;
    }

    /** The children in the query's order (key order for a plain location). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (tree instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) tree).entrySet())
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
        }
        return children;
    }
}
