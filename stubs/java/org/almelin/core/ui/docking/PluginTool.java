/*
 * Plain stand-in for the host platform's dockable tool panel (PluginTool), written so the plug-in
 * can run and be tested. The panel is the content of a DockingFrames dockable; the host docks it
 * at its position and default mode.
 */
package org.almelin.core.ui.docking;

import java.awt.Dimension;

import javax.swing.JPanel;

import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.mode.ExtendedMode;
import org.almelin.core.api.gui.Insertable;

public class PluginTool extends JPanel {

  public enum POSITION {
    NORTH,
    EAST,
    SOUTH,
    WEST
  }

  /** The dockable showing this panel: id = toolName, title = buttonName. */
  protected final DefaultSingleCDockable dockable;

  private final POSITION position;
  private final ExtendedMode defaultMode;
  private int dockableWidth = -1;

  /**
   * @param defaultMode the mode the tool is first shown in; null means normalized
   * @param type the kind of panel (not used by the stand-in)
   * @param order the place among the tools (not used by the stand-in)
   */
  public PluginTool(String buttonName, String toolName, POSITION position, ExtendedMode defaultMode,
      Insertable.Type type, int order) {
    this.position = position;
    this.defaultMode = defaultMode;
    this.dockable = new DefaultSingleCDockable(toolName, buttonName, this);
    dockable.addCDockableLocationListener(event -> {
      CLocation location = event.getNewLocation();
      if (event.isLocationChanged() && location != null) {
        changeToolWindowAnchor(location);
      }
    });
  }

  public DefaultSingleCDockable getDockable() {
    return dockable;
  }

  /** The width the tool asks for when docked. */
  public void setDockableWidth(int width) {
    this.dockableWidth = width;
    revalidate();
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    return dockableWidth > 0 ? new Dimension(dockableWidth, size.height) : size;
  }

  public POSITION getPosition() {
    return position;
  }

  /** The mode the tool is first shown in (normalized when none was given). */
  public ExtendedMode getDefaultMode() {
    return defaultMode == null ? ExtendedMode.NORMALIZED : defaultMode;
  }

  /** Called whenever the dockable's location changes; nothing to do here. */
  protected void changeToolWindowAnchor(CLocation location) {}
}
