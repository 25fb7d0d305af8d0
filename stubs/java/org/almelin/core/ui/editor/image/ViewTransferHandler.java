/*
 * Plain stand-in for the host platform's view export helper (ViewTransferHandler), written so the
 * plug-in can run and be tested: paints a view into an image.
 */
package org.almelin.core.ui.editor.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public final class ViewTransferHandler {

  private ViewTransferHandler() {}

  /** An image of the view's size with the view painted in it, anonymized when asked. */
  public static BufferedImage createComponentImage(ViewCanvas<?> view, boolean anonymize) {
    JComponent c = view.getJComponent();
    BufferedImage image = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()),
        BufferedImage.TYPE_INT_RGB);
    DefaultView2d<?> pane = c instanceof DefaultView2d<?> d ? d : null;
    boolean before = pane != null && pane.isAnonymizedRendering();
    Graphics2D g = image.createGraphics();
    try {
      if (pane != null) {
        pane.setAnonymizedRendering(anonymize);
      }
      c.print(g);
    } finally {
      g.dispose();
      if (pane != null) {
        pane.setAnonymizedRendering(before);
      }
    }
    return image;
  }
}
