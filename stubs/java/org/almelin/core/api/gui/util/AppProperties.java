/*
 * Plain stand-in for the host platform's application folders (AppProperties), written so the
 * plug-in can run and be tested.
 */
package org.almelin.core.api.gui.util;

import java.io.File;

public final class AppProperties {

  /** Folder for temporary files (downloads); created at start under java.io.tmpdir. */
  public static final File APP_TEMP_DIR = tempDir();

  private AppProperties() {}

  /**
   * Home folder of all persisted state: system property {@code almelin.home}, default
   * {@code ${user.home}/.almelin}. Read at each call, so that tests may change it.
   */
  public static File home() {
    String home = System.getProperty("almelin.home");
    if (home == null || home.isBlank()) {
      return new File(System.getProperty("user.home"), ".almelin");
    }
    return new File(home);
  }

  private static File tempDir() {
    File dir = new File(System.getProperty("java.io.tmpdir"), "almelin-" + System.getProperty("user.name"));
    dir.mkdirs();
    return dir;
  }
}
