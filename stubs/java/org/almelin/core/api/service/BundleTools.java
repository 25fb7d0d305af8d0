/*
 * Plain stand-in for the host platform's BundleTools (the system preferences), written so the
 * plug-in can run and be tested. The preferences are read from <home>/system.properties at start
 * and written back there by saveSystemPreferences().
 */
package org.almelin.core.api.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

import org.almelin.core.api.gui.util.AppProperties;

public final class BundleTools {

  public static final Properties SYSTEM_PREFERENCES = load();

  private BundleTools() {}

  /** Writes the system preferences to the current home folder. */
  public static void saveSystemPreferences() {
    File file = file();
    file.getParentFile().mkdirs();
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      SYSTEM_PREFERENCES.store(out, "System preferences");
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot write " + file, e);
    }
  }

  private static File file() {
    return new File(AppProperties.home(), "system.properties");
  }

  private static Properties load() {
    Properties props = new Properties();
    File file = file();
    if (file.isFile()) {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        props.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read " + file, e);
      }
    }
    return props;
  }
}
