package org.almelin.dicom.viewer2d;

import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;

/** The plug-in's start: the 2D viewer container that the platform shows and docks. */
public class View2dContainer extends ImageViewerPlugin<DicomImageElement> {

  public static final String NAME = "2D Viewer";

  public View2dContainer() {
    super(EventManager.getInstance(), NAME);
  }

  @Override
  protected ViewCanvas<DicomImageElement> createDefaultView(String classType) {
    return new View2d(EventManager.getInstance());
  }
}
