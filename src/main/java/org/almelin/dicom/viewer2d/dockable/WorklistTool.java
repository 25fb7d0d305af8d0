/*
 * A dockable panel that hosts the worklist screen and keeps it refreshed. The constructor creates
 * the shared WorklistStore, wraps a placeholder panel in a scroll pane and starts a five-minute
 * refresh timer. It then schedules buildInitial, which one second later creates the WorklistScreen
 * and releases the download manager. rebuild swaps the screen shown in the placeholder, and
 * because the store is static, refreshList works without an instance.
 */
package org.almelin.dicom.viewer2d.dockable;

import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.mode.ExtendedMode;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import org.almelin.core.api.gui.Insertable;
import org.almelin.core.api.service.BundleTools;
import org.almelin.core.ui.docking.PluginTool;

public class WorklistTool extends PluginTool {

  public static final String BUTTON_NAME = "Worklist Tool";
  public static final String TOOL_NAME = "Worklist Tool";

  public static JPanel currentScreen;
  public static boolean refresh=true;
  public static WorklistStore worklistStore;
  WorklistScreen worklistScreen;
  private static final Logger LOGGER = Logger.getLogger(WorklistTool.class.getName());
  Timer timer;
  protected WorklistAncestorRefresher ancRefresher;


/** Builds the worklist dockable and starts the auto-refresh timer. **/
  public WorklistTool(String pluginName, PluginTool.POSITION position) {
    super(BUTTON_NAME, TOOL_NAME, position, ExtendedMode.MINIMIZED, Insertable.Type.EXPLORER, 20);
    dockable.setTitleIcon(new ImageIcon(ImageTool.class.getResource("/icon/16x16/list.png")));
    Dimension size=Toolkit.getDefaultToolkit().getScreenSize();
    double width=size.getWidth();
    // The dock takes 55% of the screen width, so a 1920-pixel screen gives 1056.
    int dockableWidth=(int)(width*0.55);

    setDockableWidth(dockableWidth);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    currentScreen=new JPanel();
    worklistStore = new WorklistStore();
    ancRefresher = new WorklistAncestorRefresher(worklistStore);
    addAncestorListener(ancRefresher);
    JScrollPane p=new JScrollPane(currentScreen);
    p.setPreferredSize(new Dimension(dockableWidth,800));
    add(p);
    // Fetches the worklist again, even though the store's constructor has already done one fetch.
    worklistStore.updateWorklist();
    getDockable().setExternalizable(true);
    ActionListener refreshAction=new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // get new list
		  LOGGER.log(Level.SEVERE,"\n");
			LOGGER.log(Level.SEVERE,"Worklist is Auto Refreshing");
        // worklistScreen is set only by buildInitial's one-second timer, which fires long before
        // the first refresh tick.
        worklistScreen.refreshTable();
      }
    };
    // 300000 ms means five minutes between refreshes.
    timer=new Timer(300000,refreshAction);
    startTimer();
    buildInitial(this);
  }


  public void rebuild(JPanel newScreen) {
		LOGGER.log(Level.SEVERE,"inside of rebuild");
    // Expects the placeholder to already hold one screen, as buildInitial ensures; on an empty
    // panel, remove(0) throws.
    currentScreen.remove(0);
    currentScreen.repaint();
    currentScreen.revalidate();
    currentScreen.add(newScreen);
    currentScreen.repaint();
    currentScreen.revalidate();
  }

  /**
   * Builds the screen once, one second later, on the Swing event thread. It then registers that
   * screen with the ancestor refresher and lets the downloads start.
   */
  public void buildInitial(WorklistTool tool) {
    ActionListener buildAction=new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
		    WorklistScreen worklist=new WorklistScreen(worklistStore,currentScreen,tool,
            worklistStore.getDownloadManager());
        worklistScreen = worklist;
        JPanel newScreen=worklist.getScreen();
        currentScreen.add(newScreen);
        currentScreen.repaint();
        currentScreen.revalidate();
        ancRefresher.setScreen(worklist);
        // Downloads are released only after the screen and the ancestor refresher are wired up.
        WorklistDownloadManager.ready();
      }
    };
    Timer timer=new Timer(1000,buildAction);
    timer.setRepeats(false);
    timer.start();
  }

  public static void refreshList() {
    worklistStore.updateWorklist();
  }

  public void startTimer() { timer.start(); }
  public void stopTimer() { timer.stop(); }

	@Override
	protected void changeToolWindowAnchor(CLocation clocation) {
    // Only minimized anchors are recorded under worklist.tool.location; the preferences are saved
    // even when no side matched.
    String location = clocation.toString();
		if(location.contains("minimized NORTH")) {
			BundleTools.SYSTEM_PREFERENCES.setProperty("worklist.tool.location", "NORTH");
		} else if(location.contains("minimized EAST")) {
			BundleTools.SYSTEM_PREFERENCES.setProperty("worklist.tool.location", "EAST");
		} else if(location.contains("minimized SOUTH")) {
			BundleTools.SYSTEM_PREFERENCES.setProperty("worklist.tool.location", "SOUTH");
		} else if(location.contains("minimized WEST")) {
			BundleTools.SYSTEM_PREFERENCES.setProperty("worklist.tool.location", "WEST");
		}
		BundleTools.saveSystemPreferences();
	}

}
