/*
 * Refreshes the worklist screen's table whenever Swing reports that the watched component or one
 * of its ancestors was removed or made invisible; added and moved events do nothing.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class WorklistAncestorRefresher  implements AncestorListener{


	private static final Logger LOGGER = Logger.getLogger(WorklistAncestorRefresher.class.getName());

	WorklistStore store;
	WorklistScreen screen;
	
	
	public WorklistAncestorRefresher(WorklistStore store) {

		this.store = store;

	}
	/**
	 * This must be called before any ancestorRemoved event, since that handler calls the screen
	 * directly.
	 */
	public void setScreen(WorklistScreen screen){

		LOGGER.log(Level.SEVERE, "setScreen() ");
		
		this.screen = screen;
	}
	
	
	
	@Override
	public void ancestorRemoved(AncestorEvent event) {
		
		LOGGER.log(Level.SEVERE, "anncestor removed, refreshing table");
		screen.refreshTable();
		
		LOGGER.log(Level.SEVERE, "post refresh");

		
	}

	@Override
	public void ancestorAdded(AncestorEvent event) {

	}

	@Override
	public void ancestorMoved(AncestorEvent event) {

	}

}
