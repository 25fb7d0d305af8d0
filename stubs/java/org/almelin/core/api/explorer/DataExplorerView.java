/*
 * Plain stand-in for the host platform's data explorer view (a docked browser of loaded data),
 * written so the plug-in can run and be tested.
 */
package org.almelin.core.api.explorer;

import org.almelin.core.api.explorer.model.DataExplorerModel;

public interface DataExplorerView {

  DataExplorerModel getDataExplorerModel();
}
