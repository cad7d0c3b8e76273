// Stand-in for the host framework's environment: expands ${name:default} from a system property,
// else an environment variable, else the default.
package org.jpos.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Environment {
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?}");

    public static String get(String text) {
        Matcher m = VAR.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = System.getProperty(m.group(1), System.getenv(m.group(1)));
            if (value == null) {
                value = m.group(2) == null ? "" : m.group(2);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        return m.appendTail(sb).toString();
    }
}
