/*
 * A dockable tool window that creates a ProtocolStore and an empty panel, currentScreen, and hands
 * both to an ancestor listener and a component listener that work with them. It also records the
 * side on which the window was minimized in the system preferences.
 */
package org.almelin.dicom.viewer2d.dockable;

import bibliothek.gui.dock.common.CLocation;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.almelin.core.api.gui.Insertable;
import org.almelin.core.api.service.BundleTools;
import org.almelin.core.ui.docking.PluginTool;


public class ProtocolTool  extends PluginTool {


/**
 * ProtocolTool sets up the tool window and its refresh listeners. The ProtocolStore contains
 * 1. The reusable logic
 * 2. The permanent states of the system
 * To populate the store, the store runs the queryAPI() operation
 * */
	public static final String BUTTON_NAME = " Protocol Tool";


    public ProtocolStore protocolStore;
    public JPanel currentScreen;

	public ProtocolTool(String pluginName, POSITION p) {
		super(BUTTON_NAME, pluginName, p,null, Insertable.Type.TOOL, 20);
		dockable.setTitleIcon(new ImageIcon(ImageTool.class.getResource("/icon/16x16/smallsave.png")));
		setDockableWidth(290);


	    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Creating the store here runs the protocol GET, so building the tool waits on the
		// network.
		protocolStore = new ProtocolStore();


		// All screens are shown inside this panel, which both refreshers receive.
		currentScreen = new JPanel();
		getDockable().setExternalizable(true);
		
		AncestorRefresher ancRefresher = new AncestorRefresher(protocolStore, currentScreen);


		ComponentRefresher compRefresher = new ComponentRefresher(protocolStore, currentScreen);



		addComponentListener(compRefresher);
		addAncestorListener(ancRefresher);

		add(currentScreen);

	}

	  /**
	   * A location string containing "minimized EAST" stores "EAST". Any other location leaves the
	   * property unchanged, but the preferences are saved in every case.
	   */
	  protected void changeToolWindowAnchor(CLocation clocation)
	  {
	    String location = clocation.toString();
	    if (location.contains("minimized NORTH")) {
	      BundleTools.SYSTEM_PREFERENCES.setProperty("protocol.tool.location", "NORTH");
	    } else if (location.contains("minimized EAST")) {
	      BundleTools.SYSTEM_PREFERENCES.setProperty("protocol.tool.location", "EAST");
	    } else if (location.contains("minimized SOUTH")) {
	      BundleTools.SYSTEM_PREFERENCES.setProperty("protocol.tool.location", "SOUTH");
	    } else if (location.contains("minimized WEST")) {
	      BundleTools.SYSTEM_PREFERENCES.setProperty("protocol.tool.location", "WEST");
	    }
	    BundleTools.saveSystemPreferences();
	  }


}
