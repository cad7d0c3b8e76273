// Stand-in for the host framework's ISO utilities: only sleep.
package org.jpos.iso;

public class ISOUtil {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
