/*
 * Holds the one event manager that every 2D container and view shares, and lets a caller fill the
 * selected container by layout. triggerLayout sets the container's grid first and then reads its
 * panes, so the panes it fills are those of the new layout.
 */
package org.almelin.dicom.viewer2d;

import java.util.List;

import org.almelin.core.api.image.GridBagLayoutModel;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.Series;
import org.almelin.core.ui.editor.image.ImageViewerEventManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;

/** The plug-in's event manager: one for all its containers. */
public class EventManager extends ImageViewerEventManager<DicomImageElement> {

  /**
   * Built when the class loads, so getInstance never returns null and every caller gets the same
   * object.
   */
  private static final EventManager INSTANCE = new EventManager();

  private EventManager() {}

  public static EventManager getInstance() {
    return INSTANCE;
  }

  /** The selected container takes the grid of model, and view i shows series i. */
  @SuppressWarnings("unchecked")
  public void triggerLayout(String layout, List<Series> series, GridBagLayoutModel model) {
    ImageViewerPlugin<DicomImageElement> container = getSelectedView2dContainer();
    if (container == null) {
      return;
    }
    container.setLayoutModel(model);
    List<ViewCanvas<DicomImageElement>> views = container.getImagePanels();
    // Stops at the shorter list. With 4 panes and 2 series, panes 2 and 3 keep what they showed;
    // with 1 pane and 3 series, the last two series are ignored.
    for (int i = 0; i < views.size() && i < series.size(); i++) {
      views.get(i).setSeries((MediaSeries<DicomImageElement>) series.get(i));
    }
  }
}
