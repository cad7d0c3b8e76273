// Stand-in for the host framework's logger: named, with listeners that each get what the last returned.
package org.jpos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();
    private final List<LogListener> listeners = new CopyOnWriteArrayList<>();

    public static Logger getLogger(String name) {
        return loggers.computeIfAbsent(name, n -> new Logger());
    }

    public void addListener(LogListener listener) {
        listeners.add(listener);
    }

    public static void log(LogEvent evt) {
        LogSource source = evt.getSource();
        Logger logger = source == null ? null : source.getLogger();
        if (logger == null) {
            return;
        }
        for (LogListener listener : logger.listeners) {
            evt = listener.log(evt);
            if (evt == null) {
                break;
            }
        }
    }
}
