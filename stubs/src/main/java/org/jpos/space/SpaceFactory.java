// Stand-in for the host framework's space registry: one in-memory space per name, null the default one.
package org.jpos.space;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpaceFactory {
    private static final Map<String, Space<?, ?>> spaces = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <K, V> Space<K, V> getSpace(String name) {
        return (Space<K, V>) spaces.computeIfAbsent(name == null ? "default" : name, n -> new Space<>());
    }
}
