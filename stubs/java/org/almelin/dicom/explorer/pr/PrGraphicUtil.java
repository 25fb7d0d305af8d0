/*
 * Plain stand-in for the host platform's presentation state reader (the graphics of a DICOM
 * presentation state turned into a graphic model), written so the plug-in can run and be tested.
 */
package org.almelin.dicom.explorer.pr;

import java.awt.geom.Point2D;

import org.almelin.core.ui.model.GraphicModel;
import org.almelin.core.ui.model.graphic.LineGraphic;
import org.almelin.core.ui.model.imp.XmlGraphicModel;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

public final class PrGraphicUtil {

  private PrGraphicUtil() {}

  /**
   * The graphics of the presentation state: each two-dimensional POLYLINE in PIXEL units becomes
   * its successive lines (one line for two points). Other graphics are left out. Null when pr has
   * no GraphicAnnotationSequence.
   */
  public static GraphicModel getPresentationModel(Attributes pr) {
    Sequence annotations = pr == null ? null : pr.getSequence(Tag.GraphicAnnotationSequence);
    if (annotations == null) {
      return null;
    }
    GraphicModel model = new XmlGraphicModel(null);
    for (Attributes annotation : annotations) {
      Sequence objects = annotation.getSequence(Tag.GraphicObjectSequence);
      if (objects == null) {
        continue;
      }
      for (Attributes object : objects) {
        if (!"POLYLINE".equals(object.getString(Tag.GraphicType))
            || !"PIXEL".equals(object.getString(Tag.GraphicAnnotationUnits))
            || object.getInt(Tag.GraphicDimensions, 2) != 2) {
          continue;
        }
        float[] data = object.getFloats(Tag.GraphicData);
        if (data == null) {
          continue;
        }
        int n = Math.min(object.getInt(Tag.NumberOfGraphicPoints, data.length / 2), data.length / 2);
        for (int i = 0; i + 1 < n; i++) {
          model.addGraphic(new LineGraphic(
              new Point2D.Double(data[2 * i], data[2 * i + 1]),
              new Point2D.Double(data[2 * i + 2], data[2 * i + 3])));
        }
      }
    }
    return model;
  }
}
