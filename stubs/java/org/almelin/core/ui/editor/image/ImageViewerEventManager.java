/*
 * Plain stand-in for the host platform's viewer event manager (ImageViewerEventManager), written so
 * the plug-in can run and be tested: the selected container, its actions and the viewer listeners.
 */
package org.almelin.core.ui.editor.image;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.SliderCineListener;
import org.almelin.core.ui.editor.SeriesViewerEvent;
import org.almelin.core.ui.editor.SeriesViewerListener;
import org.almelin.dicom.codec.DicomImageElement;

public class ImageViewerEventManager<E extends DicomImageElement> {

  private final List<SeriesViewerListener> listeners = new CopyOnWriteArrayList<>();
  private volatile ImageViewerPlugin<E> selectedContainer;

  /** The selected view of the selected container, or null. */
  public ViewCanvas<E> getSelectedViewPane() {
    ImageViewerPlugin<E> container = selectedContainer;
    return container == null ? null : container.getSelectedViewCanvas();
  }

  public ImageViewerPlugin<E> getSelectedView2dContainer() {
    return selectedContainer;
  }

  public void setSelectedView2dContainer(ImageViewerPlugin<E> container) {
    this.selectedContainer = container;
  }

  /**
   * The object behind an action, for the selected view: SCROLL_SERIES answers a
   * SliderCineListener bound to it. Empty without selected view or for other actions.
   */
  @SuppressWarnings("unchecked")
  public <T> Optional<T> getAction(ActionW action) {
    ViewCanvas<E> view = getSelectedViewPane();
    if (view != null && action == ActionW.SCROLL_SERIES) {
      return Optional.of((T) new SliderCineListener(view));
    }
    return Optional.empty();
  }

  public void addSeriesViewerListener(SeriesViewerListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void fireSeriesViewerListeners(SeriesViewerEvent event) {
    for (SeriesViewerListener listener : listeners) {
      listener.changingViewContentEvent(event);
    }
  }
}
