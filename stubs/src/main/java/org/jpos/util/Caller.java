// Stand-in for the host framework's caller helper: "class.method:line" of the code that calls info().
package org.jpos.util;

public class Caller {
    public static String info() {
        StackTraceElement e = new Throwable().getStackTrace()[1];
        return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
    }
}
