package org.almelin.dicom.viewer2d;

import java.awt.Graphics2D;

import javax.swing.JPopupMenu;

import org.almelin.core.ui.editor.image.DefaultView2d;
import org.almelin.core.ui.editor.image.ImageViewerEventManager;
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

  @Override
  protected void paintOverlay(Graphics2D g2d) {
    SavedMarks.paintHiddenNote(this, g2d);
  }
}
