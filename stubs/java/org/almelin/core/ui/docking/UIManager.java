/*
 * Plain stand-in for the host platform's UIManager (the explorers and the open viewers), written
 * so the plug-in can run and be tested.
 */
package org.almelin.core.ui.docking;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.almelin.core.api.explorer.DataExplorerView;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;

public final class UIManager {

  /** The open viewers; series are opened in the first one. */
  public static final List<ImageViewerPlugin<?>> VIEWER_PLUGINS = new CopyOnWriteArrayList<>();

  private static final Map<String, DataExplorerView> EXPLORERS = new ConcurrentHashMap<>();

  private UIManager() {}

  /** The explorer registered under this name, or null. */
  public static DataExplorerView getExplorerplugin(String name) {
    return name == null ? null : EXPLORERS.get(name);
  }

  public static void registerExplorer(String name, DataExplorerView view) {
    EXPLORERS.put(name, view);
  }
}
