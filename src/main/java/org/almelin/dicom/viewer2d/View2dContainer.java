/*
 * The 2D viewer container. Every view it creates is a View2d bound to the shared EventManager. Its
 * two dockable tools, a protocol tool and a worklist tool, are built on the first request and then
 * reused. Each tool's docking side is read from the system preferences, with a default when no
 * value is stored.
 */
package org.almelin.dicom.viewer2d;

import java.util.ArrayList;
import java.util.List;

import org.almelin.core.api.service.BundleTools;
import org.almelin.core.ui.docking.PluginTool;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer2d.dockable.ProtocolTool;
import org.almelin.dicom.viewer2d.dockable.WorklistTool;

/** The plug-in's start: the 2D viewer container that the platform shows, with the tools it docks. */
public class View2dContainer extends ImageViewerPlugin<DicomImageElement> {

  public static final String NAME = "2D Viewer";

  private List<PluginTool> tools;

  public View2dContainer() {
    super(EventManager.getInstance(), NAME);
  }

  @Override
  protected ViewCanvas<DicomImageElement> createDefaultView(String classType) {
    return new View2d(EventManager.getInstance());
  }

  /** Made when the platform first docks them: the tools reach the PACS as they are built. */
  @Override
  public synchronized List<PluginTool> getToolPanel() {
    // The synchronized method and the null check build the list once, so every later call returns
    // the same tool instances.
    if (tools == null) {
      tools = new ArrayList<>();
      tools.add(new ProtocolTool("Protocol Tool", side("protocol.tool.location", PluginTool.POSITION.EAST)));
      tools.add(new WorklistTool(NAME, side("worklist.tool.location", PluginTool.POSITION.WEST)));
    }
    return tools;
  }

  /** The side a tool was last minimized to, which the tool saves when it moves. */
  private static PluginTool.POSITION side(String key, PluginTool.POSITION def) {
    // The default is passed by name, for example "EAST"; a stored text that is not a POSITION name
    // makes valueOf throw IllegalArgumentException.
    return PluginTool.POSITION.valueOf(
        BundleTools.SYSTEM_PREFERENCES.getProperty(key, def.name()));
  }
}
