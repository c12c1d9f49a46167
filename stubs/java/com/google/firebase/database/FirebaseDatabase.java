package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database (Firebase is not served here): one in-process JSON tree.
 * It starts from the seed JSON file named by the system property {@code firebase.database.seed}
 * (see stubs/firebase-seed.json), or empty. Reads and listener events are delivered on the main
 * looper, as the real client does; writes apply at once and notify the value listeners whose
 * location they touch.
 */
public class FirebaseDatabase {
    public static final String SEED_PROPERTY = "firebase.database.seed";

    private static FirebaseDatabase instance;

    /** Inner nodes are TreeMaps ordered like Firebase keys; leaves are String, Long, Double, Boolean. */
    final TreeMap<String, Object> root = new TreeMap<>(Query.KEY_ORDER);
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            instance.loadSeed(System.getProperty(SEED_PROPERTY));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    private void loadSeed(String path) {
        if (path == null || path.isEmpty()) return;
        try {
            String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            Object tree = fromJson(new JSONObject(json));
            if (tree instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) tree).entrySet())
                    root.put(e.getKey(), e.getValue());
            }
        } catch (IOException | JSONException e) {
            throw new DatabaseException("Cannot read the database seed " + path + ": " + e.getMessage());
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            TreeMap<String, Object> map = new TreeMap<>(Query.KEY_ORDER);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = fromJson(o.get(key));
                if (v != null) map.put(key, v);
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            TreeMap<String, Object> map = new TreeMap<>(Query.KEY_ORDER);
            for (int i = 0; i < a.length(); i++) {
                Object v = fromJson(a.get(i));
                if (v != null) map.put(String.valueOf(i), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (json == JSONObject.NULL) return null;
        return ClassMapper.toTree(json);
    }

    // ---- tree access (paths are lists of keys) ----

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    synchronized void set(List<String> path, Object value) {
        Object tree = ClassMapper.toTree(value);
        if (path.isEmpty()) {
            root.clear();
            if (tree instanceof Map) root.putAll((Map<String, Object>) tree);
        } else {
            List<TreeMap<String, Object>> parents = new ArrayList<>();
            TreeMap<String, Object> node = root;
            for (int i = 0; i < path.size() - 1; i++) {
                parents.add(node);
                Object next = node.get(path.get(i));
                if (!(next instanceof TreeMap)) {
                    if (tree == null) return;
                    next = new TreeMap<String, Object>(Query.KEY_ORDER);
                    node.put(path.get(i), next);
                }
                node = (TreeMap<String, Object>) next;
            }
            String last = path.get(path.size() - 1);
            if (tree == null) node.remove(last);
            else node.put(last, tree);
            // Firebase keeps no empty nodes: prune the parents the removal emptied
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        }
        notifyChanged(path);
    }

    // ---- listeners ----

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
        deliver(registration);
    }

    synchronized void unregister(Query query, ValueEventListener listener) {
        for (Iterator<Query.Registration> it = registrations.iterator(); it.hasNext(); ) {
            Query.Registration r = it.next();
            // An empty query path here removes the listener from every location, and order, bounds
            // and limits are never compared; Firebase removes only the registration made on that
            // same query.
            if (r.listener == listener && (query.path.isEmpty() || r.query.path.equals(query.path)))
                it.remove();
        }
    }

    void readOnce(final Query query, final ValueEventListener listener) {
        final DataSnapshot snapshot = query.snapshot();
        // This stub only ever calls onDataChange, while Firebase calls onCancelled when its
        // security rules deny a read.
        mainHandler.post(() -> listener.onDataChange(snapshot));
    }

    private void notifyChanged(List<String> path) {
        for (Query.Registration r : new ArrayList<>(registrations)) {
            if (isPrefix(r.query.path, path) || isPrefix(path, r.query.path)) deliver(r);
        }
    }

    /** Sends the listener the current value if it differs from the last one it was sent. */
    private void deliver(final Query.Registration r) {
        final DataSnapshot snapshot = r.query.snapshot();
        if (r.delivered && Objects.equals(snapshot.rawTree(), r.lastValue)) return;
        r.delivered = true;
        r.lastValue = snapshot.rawTree();
        mainHandler.post(() -> {
            if (registrations.contains(r)) r.listener.onDataChange(snapshot);
        });
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }
}
