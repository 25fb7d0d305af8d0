package org.almelin.dicom.viewer2d;

import org.almelin.core.ui.editor.image.DefaultView2d;
import org.almelin.core.ui.editor.image.ImageViewerEventManager;
import org.almelin.dicom.codec.DicomImageElement;

/** One view pane of the 2D viewer. */
public class View2d extends DefaultView2d<DicomImageElement> {

  public View2d(ImageViewerEventManager<DicomImageElement> eventManager) {
    super(eventManager);
  }
}
