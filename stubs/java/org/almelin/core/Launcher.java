/*
 * Plain stand-in for the host platform's start (Launcher), written so the plug-in can run and be
 * tested: a window with docking, the DICOM explorer on the west, the 2D viewer in the centre and
 * its tools docked once the DICOM files or folders named on the command line are loaded.
 */
package org.almelin.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.location.CBaseLocation;
import bibliothek.gui.dock.common.mode.ExtendedMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.ui.docking.PluginTool;
import org.almelin.core.ui.docking.UIManager;
import org.almelin.dicom.explorer.DicomExplorer;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.viewer2d.View2dContainer;

public final class Launcher {

  private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);

  private Launcher() {}

  public static void main(String[] args) {
    List<File> files = new ArrayList<>();
    for (String arg : args) {
      File file = new File(arg);
      if (file.exists()) {
        files.add(file);
      } else {
        LOGGER.warn("No such file or folder: {}", arg);
      }
    }
    SwingUtilities.invokeLater(() -> start(files));
  }

  private static void start(List<File> files) {
    JFrame frame = new JFrame("DICOM Viewer");
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    CControl control = new CControl(frame);
    frame.add(control.getContentArea());

    DicomModel model = new DicomModel();
    DicomExplorer explorer = new DicomExplorer(model);
    UIManager.registerExplorer(DicomExplorer.NAME, explorer);
    View2dContainer viewer = new View2dContainer();
    UIManager.VIEWER_PLUGINS.add(viewer);
    viewer.getEventManager().setSelectedView2dContainer(viewer);

    DefaultSingleCDockable explorerDock =
        new DefaultSingleCDockable(DicomExplorer.NAME, DicomExplorer.NAME, explorer);
    DefaultSingleCDockable viewerDock =
        new DefaultSingleCDockable(viewer.getPluginName(), viewer.getPluginName(), viewer);
    explorerDock.setCloseable(false);
    viewerDock.setCloseable(false);
    CGrid grid = new CGrid(control);
    grid.add(0, 0, 1, 1, explorerDock);
    grid.add(1, 0, 3, 1, viewerDock);
    control.getContentArea().deploy(grid);

    frame.setSize(1280, 800);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);

    // As a platform opens the viewer on a series and then shows its tools: the files are read and
    // the first series shown (queued on the EDT by the loader) before the tools are docked.
    DicomModel.LOADING_EXECUTOR.execute(() -> {
      new LoadLocalDicom(files.toArray(File[]::new), true, model).run();
      SwingUtilities.invokeLater(() -> dockTools(control, viewer));
    });
  }

  private static void dockTools(CControl control, View2dContainer viewer) {
    for (PluginTool tool : viewer.getToolPanel()) {
      DefaultSingleCDockable dock = tool.getDockable();
      control.addDockable(dock);
      dock.setLocation(location(tool.getPosition(), tool.getDefaultMode()));
      dock.setVisible(true);
    }
  }

  /** Where a tool goes: its side, minimized or beside the centre. */
  private static CLocation location(PluginTool.POSITION position, ExtendedMode mode) {
    CBaseLocation base = CLocation.base();
    boolean minimized = mode == ExtendedMode.MINIMIZED;
    return switch (position == null ? PluginTool.POSITION.EAST : position) {
      case NORTH -> minimized ? base.minimalNorth() : base.normalNorth(0.25);
      case SOUTH -> minimized ? base.minimalSouth() : base.normalSouth(0.25);
      case WEST -> minimized ? base.minimalWest() : base.normalWest(0.25);
      case EAST -> minimized ? base.minimalEast() : base.normalEast(0.25);
    };
  }
}
