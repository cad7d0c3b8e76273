// Stand-in for the host framework's log event: a tag, a source and a payload, dumped as text.
package org.jpos.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogEvent {
    private LogSource source;
    private String tag;
    private boolean noArmor;
    private final Instant createdAt = Instant.now();
    private final List<Object> payLoad = Collections.synchronizedList(new ArrayList<>());

    public LogEvent() {
        this("info");
    }

    public LogEvent(String tag) {
        this.tag = tag;
    }

    public LogEvent(String tag, Object msg) {
        this(null, tag, msg);
    }

    public LogEvent(LogSource source, String tag) {
        this.source = source;
        this.tag = tag;
    }

    public LogEvent(LogSource source, String tag, Object msg) {
        this(source, tag);
        addMessage(msg);
    }

    public LogSource getSource() {
        return source;
    }

    public void setSource(LogSource source) {
        this.source = source;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getRealm() {
        return source == null || source.getRealm() == null ? "" : source.getRealm();
    }

    public List<Object> getPayLoad() {
        return payLoad;
    }

    public void addMessage(Object msg) {
        payLoad.add(msg);
    }

    public void addMessage(String tag, String message) {
        payLoad.add("<" + tag + ">" + message + "</" + tag + ">");
    }

    public void setNoArmor(boolean noArmor) {
        this.noArmor = noArmor;
    }

    protected String dumpHeader(PrintStream p, String indent) {
        p.println(indent + "<log realm=\"" + getRealm() + "\" at=\"" + createdAt + "\">");
        return indent + "  ";
    }

    protected void dumpTrailer(PrintStream p, String indent) {
        p.println(indent + "</log>");
    }

    public void dump(PrintStream p, String outer) {
        String indent = noArmor ? outer : dumpHeader(p, outer);
        p.println(indent + "<" + tag + ">");
        synchronized (payLoad) {
            for (Object o : payLoad) {
                // Prints each payload item's toString here; jPOS's LogEvent dumps Loggeable items
                // through their own dump and prints Throwables with their stack traces.
                p.println(indent + "  " + o);
            }
        }
        p.println(indent + "</" + tag + ">");
        if (!noArmor) {
            dumpTrailer(p, outer);
        }
    }

    @Override
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dump(new PrintStream(out, true, StandardCharsets.UTF_8), "");
        return out.toString(StandardCharsets.UTF_8);
    }
}
