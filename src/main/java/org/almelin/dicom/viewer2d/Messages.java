/*
 * Loads the plug-in's resource bundle once, when the class loads, and answers its texts by key; an
 * unknown key throws MissingResourceException.
 */
package org.almelin.dicom.viewer2d;

import java.util.ResourceBundle;

/** The plug-in's texts, from the bundle {@code org.almelin.dicom.viewer2d.messages}. */
public final class Messages {

  private static final ResourceBundle BUNDLE =
      ResourceBundle.getBundle("org.almelin.dicom.viewer2d.messages");

  private Messages() {}

  public static String getString(String key) {
    return BUNDLE.getString(key);
  }
}
