/*
 * Plain stand-in for the host platform's viewer listener (SeriesViewerListener), written so the
 * plug-in can run and be tested.
 */
package org.almelin.core.ui.editor;

public interface SeriesViewerListener {

  void changingViewContentEvent(SeriesViewerEvent event);
}
