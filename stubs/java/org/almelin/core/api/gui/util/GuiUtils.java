/*
 * Plain stand-in for the host platform's GUI helpers (GuiUtils, with its UICore and
 * LocalPersistence), written so the plug-in can run and be tested. Local preferences are kept in
 * <home>/local.properties, written on each change.
 */
package org.almelin.core.api.gui.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

public final class GuiUtils {

  private static final UICore UI_CORE = new UICore();

  private GuiUtils() {}

  public static UICore getUICore() {
    return UI_CORE;
  }

  /** The stand-in paints at scale 1: a length stays as it is. */
  public static int getScaleLength(int length) {
    return length;
  }

  /** The platform's core: here only the local preferences. */
  public static final class UICore {

    private LocalPersistence persistence;

    private UICore() {}

    /** The preferences of the current home folder (read again when the home folder changed). */
    public synchronized LocalPersistence getLocalPersistence() {
      File file = new File(AppProperties.home(), "local.properties");
      if (persistence == null || !persistence.file.equals(file)) {
        persistence = new LocalPersistence(file);
      }
      return persistence;
    }
  }

  /** Preferences of this machine, kept in one properties file. */
  public static final class LocalPersistence {

    private final File file;
    private final Properties props = new Properties();

    private LocalPersistence(File file) {
      this.file = file;
      if (file.isFile()) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
          props.load(in);
        } catch (IOException e) {
          throw new UncheckedIOException("Cannot read " + file, e);
        }
      }
    }

    public synchronized String getProperty(String key, String def) {
      return props.getProperty(key, def);
    }

    public synchronized int getIntProperty(String key, int def) {
      String value = props.getProperty(key);
      if (value == null) {
        return def;
      }
      try {
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        return def;
      }
    }

    /** Sets (or, for a null value, removes) a preference and writes the file. */
    public synchronized void setProperty(String key, String value) {
      if (value == null) {
        props.remove(key);
      } else {
        props.setProperty(key, value);
      }
      store();
    }

    public void putIntProperty(String key, int value) {
      setProperty(key, Integer.toString(value));
    }

    private void store() {
      file.getParentFile().mkdirs();
      try (OutputStream out = Files.newOutputStream(file.toPath())) {
        props.store(out, "Local preferences");
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot write " + file, e);
      }
    }
  }
}
