/*
 * Plain stand-in for the host platform's presentation state writer (the drawings of one image
 * saved as a DICOM Grayscale Softcopy Presentation State), written so the plug-in can run and be
 * tested.
 */
package org.almelin.dicom.explorer.pr;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.almelin.core.ui.model.GraphicModel;
import org.almelin.core.ui.model.graphic.Graphic;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomMediaIO;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DicomPrSerializer {

  private static final Logger LOGGER = LoggerFactory.getLogger(DicomPrSerializer.class);

  /** The one graphic layer every graphic goes into. */
  static final String LAYER = "MARKS";

  /** Patient and study attributes copied from the image, with their VR. */
  private static final int[] COPIED = {
    Tag.SpecificCharacterSet, Tag.StudyDate, Tag.StudyTime, Tag.AccessionNumber,
    Tag.StudyDescription, Tag.PatientName, Tag.PatientID, Tag.PatientBirthDate, Tag.PatientSex,
    Tag.StudyInstanceUID, Tag.StudyID
  };

  private DicomPrSerializer() {}

  /**
   * Writes the graphics of model, drawn on img, as a presentation state into file; labeller may
   * set more attributes before it is written. Answers the written data set, or null when it could
   * not be written.
   */
  public static Attributes writeLabelled(GraphicModel model, DicomImageElement img, File file,
      String seriesUid, String sopUid, Consumer<Attributes> labeller) {
    DicomMediaIO reader = img == null ? null : img.getMediaReader();
    Attributes header = reader == null ? null : reader.getDicomObject();
    if (header == null || file == null || seriesUid == null || sopUid == null) {
      LOGGER.error("Presentation state not written: no image header, file or UID");
      return null;
    }
    String imageClass = header.getString(Tag.SOPClassUID);
    String imageSop = header.getString(Tag.SOPInstanceUID);
    if (imageClass == null || imageSop == null) {
      LOGGER.error("Presentation state not written: the image has no SOP class or instance UID");
      return null;
    }
    try {
      Attributes pr = new Attributes();
      for (int tag : COPIED) {
        if (header.contains(tag)) {
          Attributes.Element e = header.getElement(tag);
          pr.setElement(tag, e.vr(), e.value());
        }
      }
      LocalDateTime now = LocalDateTime.now();
      pr.setString(Tag.SOPClassUID, VR.UI, UID.GrayscaleSoftcopyPresentationStateStorage);
      pr.setString(Tag.SOPInstanceUID, VR.UI, sopUid);
      pr.setString(Tag.Modality, VR.CS, "PR");
      pr.setString(Tag.SeriesInstanceUID, VR.UI, seriesUid);
      pr.setInt(Tag.InstanceNumber, VR.IS, 1);
      pr.setString(Tag.PresentationCreationDate, VR.DA,
          now.format(DateTimeFormatter.BASIC_ISO_DATE));
      pr.setString(Tag.PresentationCreationTime, VR.TM,
          now.format(DateTimeFormatter.ofPattern("HHmmss.SSS")));
      pr.setString(Tag.ContentCreatorName, VR.PN, System.getProperty("user.name", ""));

      Attributes refSeries = new Attributes();
      refSeries.setString(Tag.SeriesInstanceUID, VR.UI, header.getString(Tag.SeriesInstanceUID));
      refSeries.newSequence(Tag.ReferencedImageSequence, 1).add(imageRef(imageClass, imageSop));
      pr.newSequence(Tag.ReferencedSeriesSequence, 1).add(refSeries);

      Attributes layer = new Attributes();
      layer.setString(Tag.GraphicLayer, VR.CS, LAYER);
      layer.setInt(Tag.GraphicLayerOrder, VR.IS, 1);
      pr.newSequence(Tag.GraphicLayerSequence, 1).add(layer);

      Attributes annotation = new Attributes();
      annotation.newSequence(Tag.ReferencedImageSequence, 1).add(imageRef(imageClass, imageSop));
      annotation.setString(Tag.GraphicLayer, VR.CS, LAYER);
      // Left empty for an empty model: read back, it gives an empty model.
      Sequence objects = annotation.newSequence(Tag.GraphicObjectSequence, 4);
      if (model != null) {
        for (Graphic graphic : model.getModels()) {
          Attributes object = graphicObject(graphic);
          if (object != null) {
            objects.add(object);
          }
        }
      }
      pr.newSequence(Tag.GraphicAnnotationSequence, 1).add(annotation);

      if (labeller != null) {
        labeller.accept(pr);
      }
      Attributes fmi = Attributes.createFileMetaInformation(
          sopUid, UID.GrayscaleSoftcopyPresentationStateStorage, UID.ExplicitVRLittleEndian);
      try (DicomOutputStream out = new DicomOutputStream(file)) {
        out.writeDataset(fmi, pr);
      }
      return pr;
    } catch (IOException | RuntimeException e) {
      LOGGER.error("Presentation state not written to {}", file, e);
      return null;
    }
  }

  private static Attributes imageRef(String sopClass, String sop) {
    Attributes ref = new Attributes();
    ref.setString(Tag.ReferencedSOPClassUID, VR.UI, sopClass);
    ref.setString(Tag.ReferencedSOPInstanceUID, VR.UI, sop);
    return ref;
  }

  /** A POLYLINE through the graphic's points (image pixels), or null with fewer than two. */
  private static Attributes graphicObject(Graphic graphic) {
    List<Point2D> pts = graphic == null ? null : graphic.getPts();
    if (pts == null || pts.size() < 2 || pts.stream().anyMatch(Objects::isNull)) {
      LOGGER.debug("Graphic left out of the presentation state: fewer than two points");
      return null;
    }
    float[] data = new float[pts.size() * 2];
    for (int i = 0; i < pts.size(); i++) {
      data[2 * i] = (float) pts.get(i).getX();
      data[2 * i + 1] = (float) pts.get(i).getY();
    }
    Attributes object = new Attributes();
    object.setString(Tag.GraphicAnnotationUnits, VR.CS, "PIXEL");
    object.setInt(Tag.GraphicDimensions, VR.US, 2);
    object.setInt(Tag.NumberOfGraphicPoints, VR.US, pts.size());
    object.setFloat(Tag.GraphicData, VR.FL, data);
    object.setString(Tag.GraphicType, VR.CS, "POLYLINE");
    object.setString(Tag.GraphicFilled, VR.CS, "N");
    return object;
  }
}
