package org.almelin.dicom.viewer2d;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.dcm4che3.data.Tag;
import org.almelin.core.ui.editor.image.DefaultView2d;
import org.almelin.core.ui.editor.image.ImageViewerEventManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;

/** One view pane of the 2D viewer. */
public class View2d extends DefaultView2d<DicomImageElement> {

  public View2d(ImageViewerEventManager<DicomImageElement> eventManager) {
    super(eventManager);
  }

  /** Every image shown gets its saved marks back. */
  @Override
  protected void imageShown(DicomImageElement image) {
    SavedMarks.restore(this, getSeries());
  }

  @Override
  protected void fillPopupMenu(JPopupMenu menu) {
    SavedMarks.addMenuItems(menu, EventManager.getInstance());
  }

  /** The patient line at the top left, then the note of hidden drawings. */
  @Override
  protected void paintOverlay(Graphics2D g2d) {
    PatientContext line = patientLine(isAnonymizedRendering());
    FontMetrics fm = g2d.getFontMetrics();
    g2d.setColor(Color.WHITE);
    g2d.drawString(line.name(), 6, 6 + fm.getAscent());
    g2d.drawString(line.details(), 6, 6 + fm.getAscent() + fm.getHeight());
    SavedMarks.paintHiddenNote(this, g2d);
  }

  /** What the patient line says of the image shown, counting the patients of the container. */
  PatientContext patientLine(boolean anonymize) {
    DicomImageElement image = getImage();
    return PatientContext.of(image == null ? null : image.getMediaReader().getDicomObject(),
        anonymize, patientsOnScreen());
  }

  private int patientsOnScreen() {
    Set<String> patients = new HashSet<>();
    if (SwingUtilities.getAncestorOfClass(ImageViewerPlugin.class, this)
        instanceof ImageViewerPlugin<?> container) {
      for (ViewCanvas<?> view : container.getImagePanels()) {
        if (view.getImage() != null) {
          patients.add(view.getImage().getMediaReader().getDicomObject().getString(Tag.PatientID));
        }
      }
    }
    return patients.size();
  }
}
