// Stand-in for the host framework's registry of named objects.
package org.jpos.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NameRegistrar {
    private static final Map<String, Object> registrar = new ConcurrentHashMap<>();

    public static void register(String name, Object value) {
        registrar.put(name, value);
    }

    public static void unregister(String name) {
        registrar.remove(name);
    }

    public static Object get(String name) throws NotFoundException {
        Object value = registrar.get(name);
        if (value == null) {
            throw new NotFoundException(name);
        }
        return value;
    }

    public static class NotFoundException extends Exception {
        public NotFoundException(String name) {
            super(name);
        }
    }
}
