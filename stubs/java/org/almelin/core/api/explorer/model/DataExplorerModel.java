/*
 * Plain stand-in for the host platform's data explorer model (what an explorer shows), written so
 * the plug-in can run and be tested.
 */
package org.almelin.core.api.explorer.model;

import java.beans.PropertyChangeListener;

public interface DataExplorerModel {

  /** Told about changes of the model (for example "add" when media are added). */
  void addPropertyChangeListener(PropertyChangeListener listener);
}
