// Replacement for Firebase's realtime database server: one tree held in memory by this process.
// Paths run by '/'; a write replaces the value at its path (maps become subtrees, the server
// timestamp becomes the time of writing, numbers become Long when whole and Double otherwise,
// empty maps and nulls remove). Value listeners hear their path's value on the main thread: a
// continuous one when added and after each write that changes it, a single one once.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps the tree in this process's memory only and shares it with no other device, unlike
 * Firebase.
 */
public class f {
    private static final f INSTANCE = new f();

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final Map<n, String> paths = new IdentityHashMap<>();
    private final Map<n, Object> heard = new IdentityHashMap<>();
    private long pushes;

    public static f a() {
        return INSTANCE;
    }

    public d b() {
        return new d("");
    }

    synchronized String pushKey() {
        // A key is a dash, the clock in 12 hex digits and an 8-digit counter, unlike Firebase's
        // 20-character push ids, which mix time and random characters.
        return String.format(Locale.ROOT, "-%012x%08d", System.currentTimeMillis(), ++pushes);
    }

    synchronized void set(String path, Object value) {
        Object tree = convert(value, System.currentTimeMillis());
        String[] keys = split(path);
        if (keys.length == 0) {
            root.clear();
            // A value that is not a map leaves the root empty, though Firebase's root can hold a
            // plain value.
            if (tree instanceof Map)
                root.putAll((Map<String, Object>) tree);
        } else {
            put(root, keys, 0, tree);
        }
        for (Map.Entry<n, String> entry : paths.entrySet()) {
            Object now = get(entry.getValue());
            if (!Objects.equals(now, heard.get(entry.getKey()))) {
                heard.put(entry.getKey(), now);
                tell(entry.getKey(), now, true);
            }
        }
    }

    synchronized void listen(String path, n listener, boolean continuous) {
        Object now = get(path);
        if (continuous) {
            paths.put(listener, path);
            heard.put(listener, now);
        }
        tell(listener, now, continuous);
    }

    synchronized void remove(n listener) {
        paths.remove(listener);
        heard.remove(listener);
    }

    private synchronized boolean listening(n listener) {
        return paths.containsKey(listener);
    }

    private void tell(final n listener, Object value, final boolean continuous) {
        final a_2 snapshot = new a_2(value);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!continuous || listening(listener))
                    listener.onDataChange(snapshot);
            }
        });
    }

    /** A copy of the value at the path. */
    private Object get(String path) {
        Object node = root;
        for (String key : split(path)) {
            // A path through a list gives null here, while Firebase stores a list as a map keyed
            // by index, so a child such as 0 reads an item.
            if (!(node instanceof Map))
                return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node instanceof Map && ((Map<?, ?>) node).isEmpty() ? null : copy(node);
    }

    private static void put(Map<String, Object> node, String[] keys, int index, Object value) {
        String key = keys[index];
        if (index == keys.length - 1) {
            if (value == null)
                node.remove(key);
            else
                node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null)
                return;
            child = new TreeMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, keys, index + 1, value);
        if (((Map<?, ?>) child).isEmpty())
            node.remove(key);
    }

    static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty())
                keys.add(key);
        return keys.toArray(new String[0]);
    }

    private static Object convert(Object value, long now) {
        if (value instanceof Map) {
            if (value.equals(k.a))
                return now;
            TreeMap<String, Object> tree = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(entry.getValue(), now);
                if (child != null)
                    tree.put(String.valueOf(entry.getKey()), child);
            }
            return tree.isEmpty() ? null : tree;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(convert(item, now));
            return list;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 0x1p63 ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number)
            return ((Number) value).longValue();
        return value;
    }

    private static Object copy(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> tree = new TreeMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
                tree.put(entry.getKey(), copy(entry.getValue()));
            return tree;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(copy(item));
            return list;
        }
        return value;
    }
}
