/*
 * On the first resize event only, fetches protocols through the store and shows a fresh
 * ProtocolScreen in currentScreen. The start flag then stays false, so later resizes, moves, shows
 * and hides do nothing.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

public class ComponentRefresher implements ComponentListener {

    ProtocolStore protocolStore;
    JPanel currentScreen;
    /**
     * True until the first resize has run the refresh; nothing sets it back to true.
     */
    boolean start;

    public ComponentRefresher(ProtocolStore protocolStore, JPanel currentScreen){
        this.protocolStore = protocolStore;
        this.currentScreen = currentScreen;
        this.start = true;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        if(start){
            // updateProtocols runs before ProtocolScreen is constructed, so the new screen is
            // built after the refresh.
            protocolStore.updateProtocols();
            ProtocolScreen protocolScreen = new ProtocolScreen(protocolStore, currentScreen);
            JPanel newScreen = protocolScreen.getScreen();
            currentScreen.removeAll();
            currentScreen.add(newScreen);
            currentScreen.repaint();
            currentScreen.revalidate();
            this.start = false;
        }

    }

    @Override
    public void componentMoved(ComponentEvent e) {
        
    }

    @Override
    public void componentShown(ComponentEvent e) {
        
    }

    @Override
    public void componentHidden(ComponentEvent e) {
        
    }

}
