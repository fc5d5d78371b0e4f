package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import standin.PerApp;

/**
 * Stand-in for the Firebase Realtime Database, the game's server, which can't be reached here: one
 * in-memory JSON tree for the running app, thread-safe. It starts from stubs/firebase-data.json
 * (read from the working directory) when that file is there. Writes apply at once and notify the
 * value listeners at, above or under the written path whose value changed; a write's task
 * succeeds at once while online. Every callback is posted to the main thread.
 * goOffline and goOnline let a run cut the link: writes made offline still apply locally, and
 * their tasks complete when the link is back, as the real client's do.
 */
public class FirebaseDatabase {
    static final String SEED_FILE = "stubs/firebase-data.json";

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> listeners = new ArrayList<>();
    private final List<TaskCompletionSource<Void>> unconfirmed = new ArrayList<>();
    private boolean online = true;

    private FirebaseDatabase() {
        File seed = new File(SEED_FILE);
        if (seed.isFile()) {
            try (Reader reader = new FileReader(seed)) {
                write(List.of(), fromJson(JsonParser.parseReader(reader)));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + seed, e);
            }
        }
    }

    public static FirebaseDatabase getInstance() {
        return PerApp.get(FirebaseDatabase.class, FirebaseDatabase::new);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, List.of());
    }

    public synchronized void goOffline() {
        online = false;
    }

    public synchronized void goOnline() {
        online = true;
        unconfirmed.forEach(source -> source.setResult(null));
        unconfirmed.clear();
    }

    synchronized Task<Void> write(List<String> path, Object value) {
        Map<List<String>, Object> change = new HashMap<>();
        change.put(path, value);
        return write(change);
    }

    /** Applies the writes, each a path and its new value (null removes), as one change. */
    synchronized Task<Void> write(Map<List<String>, Object> changes) {
        List<Object> before = new ArrayList<>();
        for (Registration registration : listeners) {
            before.add(read(registration.path));
        }
        changes.forEach(this::put);
        prune(root);
        for (int i = 0; i < listeners.size(); i++) {
            Registration registration = listeners.get(i);
            Object after = read(registration.path);
            if (!Objects.equals(before.get(i), after)) {
                post(registration.listener, registration.path, after);
            }
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (online) {
            source.setResult(null);
        } else {
            unconfirmed.add(source);
        }
        return source.getTask();
    }

    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                root.putAll(asTree(value));
            }
            return;
        }
        Map<String, Object> parent = root;
        for (String key : path.subList(0, path.size() - 1)) {
            Object child = parent.get(key);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                parent.put(key, child);
            }
            parent = asTree(child);
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            parent.remove(last);
        } else {
            parent.put(last, value);
        }
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean keep) {
        if (keep) {
            listeners.add(new Registration(path, listener));
        }
        post(listener, path, read(path));
    }

    /** A deep copy of the value at path, or null. */
    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node == root && root.isEmpty() ? null : copy(node);
    }

    private static void post(ValueEventListener listener, List<String> path, Object value) {
        DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
        PerApp.post(() -> listener.onDataChange(snapshot));
    }

    /** Removes the maps that writes left empty: the database holds no empty nodes. */
    private static boolean prune(Map<String, Object> node) {
        node.values().removeIf(child -> child instanceof Map && prune(asTree(child)));
        return node.isEmpty();
    }

    /** Converts a value given to setValue: whole numbers are kept as Long, maps are copied. */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Map) {
            Map<String, Object> tree = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, child) -> {
                if (child != null) {
                    tree.put(key.toString(), normalize(child));
                }
            });
            return tree.isEmpty() ? null : tree;
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        throw new DatabaseException("Cannot store a " + value.getClass().getName());
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            Map<String, Object> tree = new LinkedHashMap<>();
            json.getAsJsonObject().entrySet().forEach(entry -> tree.put(entry.getKey(), fromJson(entry.getValue())));
            return normalize(tree);
        }
        if (json.isJsonNull()) {
            return null;
        }
        if (json.getAsJsonPrimitive().isBoolean()) {
            return json.getAsBoolean();
        }
        if (json.getAsJsonPrimitive().isNumber()) {
            return normalize(json.getAsDouble());
        }
        return json.getAsString();
    }

    private static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> tree = new LinkedHashMap<>();
            asTree(node).forEach((key, child) -> tree.put(key, copy(child)));
            return tree;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asTree(Object node) {
        return (Map<String, Object>) node;
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
