// Stand-in for the host framework's profiler: named checkpoints with partial and total times.
package org.jpos.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Profiler {
    long start = System.nanoTime();
    private long partial = start;
    private final Map<String, Entry> events = new LinkedHashMap<>();

    public synchronized void checkPoint(String name) {
        long now = System.nanoTime();
        String key = events.containsKey(name) ? name + "-" + events.size() : name;
        events.put(key, new Entry(name, now - partial, now - start));
        partial = now;
    }

    public synchronized Map<String, Entry> getEvents() {
        return new LinkedHashMap<>(events);
    }

    public long getElapsed() {
        return System.nanoTime() - start;
    }

    public long getPartial() {
        return System.nanoTime() - partial;
    }

    public long getElapsedInMillis() {
        return TimeUnit.NANOSECONDS.toMillis(getElapsed());
    }

    public long getPartialInMillis() {
        return TimeUnit.NANOSECONDS.toMillis(getPartial());
    }

    public static class Entry {
        private final String eventName;
        private final long durationInNanos;
        private final long totalDurationInNanos;

        Entry(String eventName, long durationInNanos, long totalDurationInNanos) {
            this.eventName = eventName;
            this.durationInNanos = durationInNanos;
            this.totalDurationInNanos = totalDurationInNanos;
        }

        public String getEventName() {
            return eventName;
        }

        public long getDuration() {
            return TimeUnit.NANOSECONDS.toMillis(durationInNanos);
        }

        public long getTotalDuration() {
            return TimeUnit.NANOSECONDS.toMillis(totalDurationInNanos);
        }

        public long getDurationInNanos() {
            return durationInNanos;
        }

        public long getTotalDurationInNanos() {
            return totalDurationInNanos;
        }
    }
}
