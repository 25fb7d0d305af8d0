/*
 * Plain stand-in for the host platform's line graphic (a segment between two image points),
 * written so the plug-in can run and be tested.
 */
package org.almelin.core.ui.model.graphic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

public class LineGraphic implements Graphic {

  private final Point2D a;
  private final Point2D b;

  public LineGraphic(Point2D a, Point2D b) {
    this.a = (Point2D) a.clone();
    this.b = (Point2D) b.clone();
  }

  @Override
  public List<Point2D> getPts() {
    return List.of((Point2D) a.clone(), (Point2D) b.clone());
  }

  @Override
  public void paint(Graphics2D g, AffineTransform imageToView) {
    Point2D p = imageToView == null ? a : imageToView.transform(a, null);
    Point2D q = imageToView == null ? b : imageToView.transform(b, null);
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(Color.YELLOW);
      g2.setStroke(new BasicStroke(1.5f));
      g2.draw(new Line2D.Double(p, q));
    } finally {
      g2.dispose();
    }
  }
}
