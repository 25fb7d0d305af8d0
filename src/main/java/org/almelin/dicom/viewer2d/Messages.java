package org.almelin.dicom.viewer2d;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The plug-in's texts, from the bundle {@code org.almelin.dicom.viewer2d.messages}. */
public final class Messages {

  private static final ResourceBundle BUNDLE =
      ResourceBundle.getBundle("org.almelin.dicom.viewer2d.messages");

  private Messages() {}

  public static String getString(String key) {
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // An unknown key shows itself, so a missing text is seen rather than failing the caller.
      return '!' + key + '!';
    }
  }
}
