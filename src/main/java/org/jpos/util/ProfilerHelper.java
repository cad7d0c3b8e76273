package org.jpos.util;

/**
 * Sits in org.jpos.util so it can read Profiler.start from the same package.
 */
public class ProfilerHelper {

  private ProfilerHelper() {
  }

  /**
   * The System.nanoTime() at which the profiler started.
   */
  public static long getStart(Profiler profiler) {
    return profiler.start;
  }
}
