/*
 * Plain stand-in for the host platform's language helpers (LangUtil), written so the plug-in can
 * run and be tested.
 */
package org.almelin.core.util;

public final class LangUtil {

  private LangUtil() {}

  /** A null Boolean counts as true. */
  public static boolean nullToTrue(Boolean b) {
    return b == null || b;
  }
}
