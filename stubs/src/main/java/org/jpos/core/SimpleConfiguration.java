// Stand-in for the host framework's configuration over names with one or more values.
package org.jpos.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleConfiguration implements Configuration {
    private final Map<String, List<String>> values = new LinkedHashMap<>();

    public SimpleConfiguration put(String name, String value) {
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        return this;
    }

    @Override
    public String get(String name) {
        // A missing name gives null in this stub, unlike jPOS, whose get(name) gives an empty
        // string.
        return get(name, null);
    }

    @Override
    public String get(String name, String def) {
        List<String> v = values.get(name);
        return v == null ? def : v.get(0);
    }

    @Override
    public String[] getAll(String name) {
        return values.getOrDefault(name, List.of()).toArray(new String[0]);
    }

    @Override
    public boolean getBoolean(String name, boolean def) {
        String v = get(name);
        return v == null ? def : v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    @Override
    public int getInt(String name, int def) {
        String v = get(name);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    @Override
    public long getLong(String name, long def) {
        String v = get(name);
        return v == null ? def : Long.parseLong(v.trim());
    }
}
