/*
 * Plain stand-in for the host platform's Insertable (what kind of panel a plug-in inserts),
 * written so the plug-in can run and be tested.
 */
package org.almelin.core.api.gui;

public interface Insertable {

  enum Type {
    EXPLORER,
    TOOL
  }
}
