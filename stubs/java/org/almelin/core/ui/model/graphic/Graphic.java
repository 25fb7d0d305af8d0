/*
 * Plain stand-in for the host platform's graphic (a drawing on an image), written so the plug-in
 * can run and be tested.
 */
package org.almelin.core.ui.model.graphic;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;

public interface Graphic {

  /** Its points, in image coordinates. */
  List<Point2D> getPts();

  /** Paints it, imageToView mapping image coordinates to the component's. */
  void paint(Graphics2D g, AffineTransform imageToView);
}
