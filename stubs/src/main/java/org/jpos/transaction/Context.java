// Stand-in for the host framework's transaction context: a map whose keys stay as given, with its
// result, profiler and log event, and the resume of a paused transaction.
package org.jpos.transaction;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jpos.rc.Result;
import org.jpos.util.LogEvent;
import org.jpos.util.Profiler;

public class Context implements Serializable, Cloneable {
    private Map<Object, Object> map = Collections.synchronizedMap(new LinkedHashMap<>());
    private Result result = new Result();
    private transient boolean resumed;

    public void put(Object key, Object value) {
        map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Object key) {
        return (T) map.get(key);
    }

    public <T> T get(Object key, T def) {
        T value = get(key);
        return value == null ? def : value;
    }

    public String getString(Object key) {
        return getString(key, null);
    }

    public String getString(Object key, String def) {
        Object value = map.get(key);
        return value == null ? def : value.toString();
    }

    public boolean hasKey(Object key) {
        return map.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(Object key) {
        return (T) map.remove(key);
    }

    public Map<Object, Object> getMap() {
        return map;
    }

    public Result getResult() {
        return result;
    }

    public Profiler getProfiler() {
        Profiler profiler = get(ContextConstants.PROFILER.toString());
        if (profiler == null) {
            profiler = new Profiler();
            put(ContextConstants.PROFILER.toString(), profiler);
        }
        return profiler;
    }

    public synchronized LogEvent getLogEvent() {
        LogEvent evt = get(ContextConstants.LOGEVT.toString());
        if (evt == null) {
            evt = new LogEvent();
            put(ContextConstants.LOGEVT.toString(), evt);
        }
        return evt;
    }

    public void log(Object msg) {
        getLogEvent().addMessage(msg);
    }

    /**
     * Here a flag and notifyAll wake the thread blocked in awaitResume, and a resume that comes
     * before the wait is kept; jPOS's Context instead pushes the paused transaction back to its
     * transaction manager.
     */
    public synchronized void resume() {
        resumed = true;
        notifyAll();
    }

    synchronized void awaitResume() throws InterruptedException {
        while (!resumed) {
            wait();
        }
        resumed = false;
    }

    @Override
    public Context clone() {
        try {
            Context c = (Context) super.clone();
            c.map = Collections.synchronizedMap(new LinkedHashMap<>(map));
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Context" + map;
    }
}
