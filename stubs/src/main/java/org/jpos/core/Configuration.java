// Stand-in for the host framework's configuration: named values, one or more per name.
package org.jpos.core;

public interface Configuration {
    String get(String name);

    String get(String name, String def);

    String[] getAll(String name);

    boolean getBoolean(String name, boolean def);

    int getInt(String name, int def);

    long getLong(String name, long def);
}
