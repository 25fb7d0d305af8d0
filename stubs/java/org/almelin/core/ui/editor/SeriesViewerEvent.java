/*
 * Plain stand-in for the host platform's viewer event (SeriesViewerEvent), written so the plug-in
 * can run and be tested: what changed in a viewer container, and with which series and image.
 */
package org.almelin.core.ui.editor;

import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;

public class SeriesViewerEvent {

  public enum EVENT {
    SELECT_VIEW,
    LAYOUT,
    ADD
  }

  private final ImageViewerPlugin<?> container;
  private final MediaSeries<?> series;
  private final Object image;
  private final EVENT event;

  public SeriesViewerEvent(ImageViewerPlugin<?> container, MediaSeries<?> series, Object image,
      EVENT event) {
    this.container = container;
    this.series = series;
    this.image = image;
    this.event = event;
  }

  public ImageViewerPlugin<?> getContainer() {
    return container;
  }

  public MediaSeries<?> getSeries() {
    return series;
  }

  public Object getImage() {
    return image;
  }

  public EVENT getEvent() {
    return event;
  }
}
