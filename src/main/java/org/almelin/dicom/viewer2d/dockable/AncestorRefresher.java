/*
 * Rebuilds the protocol screen inside currentScreen whenever the listened component is removed
 * from its ancestor chain; the added and moved events do nothing. Unlike ComponentRefresher, it
 * does not call updateProtocols first.
 */
package org.almelin.dicom.viewer2d.dockable;

import javax.swing.JPanel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class AncestorRefresher implements AncestorListener {

    ProtocolStore protocolStore;
    JPanel currentScreen;

    public AncestorRefresher(ProtocolStore protocolStore, JPanel currentScreen){
        this.protocolStore = protocolStore;
        this.currentScreen = currentScreen;
    }


    @Override
    public void ancestorAdded(AncestorEvent event) {

    }

    @Override
    public void ancestorRemoved(AncestorEvent event) {
        // The new screen is built before currentScreen is cleared, then swapped in and laid out
        // again.
        ProtocolScreen protocolScreen = new ProtocolScreen(protocolStore, currentScreen);
        JPanel newScreen = protocolScreen.getScreen();
        currentScreen.removeAll();
        currentScreen.add(newScreen);
        currentScreen.repaint();
        currentScreen.revalidate();
        
    }

    @Override
    public void ancestorMoved(AncestorEvent event) {
        
    }

}
