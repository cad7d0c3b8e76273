// Stand-in for the host framework's space: an in-memory queue per key, thread-safe.
package org.jpos.space;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Space<K, V> {
    private final Map<K, Queue<V>> entries = new ConcurrentHashMap<>();

    public void out(K key, V value) {
        entries.computeIfAbsent(key, k -> new ConcurrentLinkedQueue<>()).add(value);
    }

    public V inp(K key) {
        Queue<V> q = entries.get(key);
        return q == null ? null : q.poll();
    }
}
