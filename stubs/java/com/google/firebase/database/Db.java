// Stand-in for the Firebase Realtime Database client (in-memory, one tree per process).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process-wide tree and its listeners. Nodes are TreeMaps in Firebase key order, never
 * mutated once stored (a write copies the path to the changed node), so snapshots can share them.
 */
final class Db {
    /** Keys that are 32-bit integers first, numerically; then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    private static final Object UNSEEN = new Object();
    private static final List<Reg> regs = new ArrayList<>();
    private static Object root;
    /** Runs callbacks later on the main thread, as the real client does. */
    static Executor poster = r -> new Handler(Looper.getMainLooper()).post(r);

    private static final class Reg {
        final Query query;
        final Object listener; // a ValueEventListener, or a ChildEventListener if child
        final boolean child;
        Object last = UNSEEN;
        volatile boolean active = true;

        Reg(Query query, Object listener, boolean child) {
            this.query = query;
            this.listener = listener;
            this.child = child;
        }
    }

    static synchronized void load(String json) {
        for (Reg r : regs) r.active = false;
        regs.clear();
        try {
            root = normalize(fromJson(new JSONObject(json)));
        } catch (JSONException e) {
            throw new DatabaseException("Bad JSON: " + e.getMessage());
        }
    }

    static synchronized void write(String path, Object value) {
        root = setAt(root, split(path), 0, normalize(value));
        List<Reg> all = new ArrayList<>(regs);
        for (Reg r : all) if (r.child) update(r); // child events before value events
        for (Reg r : all) if (!r.child) update(r);
    }

    static synchronized void listen(Query q, Object listener, boolean child) {
        Reg r = new Reg(q, listener, child);
        regs.add(r);
        update(r);
    }

    static synchronized void once(Query q, ValueEventListener l) {
        DataSnapshot s = new DataSnapshot(q.getRef(), view(q));
        poster.execute(() -> l.onDataChange(s));
    }

    static synchronized void unlisten(Query q, Object listener, boolean child) {
        for (Iterator<Reg> it = regs.iterator(); it.hasNext(); ) {
            Reg r = it.next();
            if (r.listener == listener && r.child == child && r.query.spec().equals(q.spec())) {
                r.active = false;
                it.remove();
            }
        }
    }

    /** Compares the registration's query result with what it last reported; posts the differences. */
    @SuppressWarnings("unchecked")
    private static void update(Reg r) {
        Object now = view(r.query);
        DatabaseReference ref = r.query.getRef();
        if (!r.child) {
            if (r.last == UNSEEN || !Objects.equals(r.last, now)) {
                DataSnapshot s = new DataSnapshot(ref, now);
                post(r, () -> ((ValueEventListener) r.listener).onDataChange(s));
            }
        } else {
            ChildEventListener l = (ChildEventListener) r.listener;
            Map<String, Object> old = r.last instanceof Map ? (Map<String, Object>) r.last : Collections.emptyMap();
            Map<String, Object> cur = now instanceof Map ? (Map<String, Object>) now : Collections.emptyMap();
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!cur.containsKey(e.getKey())) {
                    DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    post(r, () -> l.onChildRemoved(s));
                }
            }
            String prev = null;
            for (Map.Entry<String, Object> e : cur.entrySet()) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                String p = prev;
                if (!old.containsKey(e.getKey())) post(r, () -> l.onChildAdded(s, p));
                else if (!old.get(e.getKey()).equals(e.getValue())) post(r, () -> l.onChildChanged(s, p));
                prev = e.getKey();
            }
        }
        r.last = now;
    }

    private static void post(Reg r, Runnable event) {
        // Only data events are posted, so onCancelled is never called in this stub. Firebase calls
        // it when a read is refused.
        poster.execute(() -> {
            if (r.active) event.run();
        });
    }

    /** The query's current result: the node, or only its children matching orderByChild/equalTo. */
    @SuppressWarnings("unchecked")
    static synchronized Object view(Query q) {
        Object node = get(root, split(q.path));
        if (q.orderBy == null) return node;
        if (!(node instanceof Map)) return null;
        TreeMap<String, Object> out = new TreeMap<>(KEYS);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (Objects.equals(get(e.getValue(), split(q.orderBy)), q.equalTo)) out.put(e.getKey(), e.getValue());
        }
        return out.isEmpty() ? null : out;
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    private static Object get(Object node, List<String> segs) {
        for (String s : segs) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** Returns a copy of node with the value at segs[i..] replaced; empty nodes become null. */
    private static Object setAt(Object node, List<String> segs, int i, Object value) {
        if (i == segs.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (node instanceof Map) m.putAll(cast(node));
        Object c = setAt(m.get(segs.get(i)), segs, i + 1, value);
        if (c == null) m.remove(segs.get(i));
        else m.put(segs.get(i), c);
        return m.isEmpty() ? null : m;
    }

    /** Converts an app value to stored form: a leaf as it is, a Map as a TreeMap in key order; empty nodes become null. */
    static Object normalize(Object v) {
        // A bean or List is stored whole as one leaf here. Firebase stores a bean's properties and
        // a list's indexes as children.
        if (!(v instanceof Map)) return v;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            Object n = normalize(e.getValue());
            if (n != null) m.put(String.valueOf(e.getKey()), n);
        }
        return m.isEmpty() ? null : m;
    }

    /** A fresh, mutable deep copy for the app (maps keep key order). */
    static Object external(Object v) {
        // Always a Map here, and leaves come back as written. Firebase gives a List for children
        // keyed like array indexes, and whole numbers as Long.
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : cast(v).entrySet()) out.put(e.getKey(), external(e.getValue()));
        return out;
    }

    private static Object fromJson(Object o) throws JSONException {
        if (o == JSONObject.NULL) return null;
        if (!(o instanceof JSONObject)) return o;
        Map<String, Object> m = new HashMap<>();
        for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, fromJson(((JSONObject) o).get(k)));
        }
        return m;
    }

    private static Integer asInt(String s) {
        try {
            int n = Integer.parseInt(s);
            return String.valueOf(n).equals(s) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object m) {
        return (Map<String, Object>) m;
    }
}
