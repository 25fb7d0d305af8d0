/*
 * Plain stand-in for the host platform's view pane interface (ViewCanvas), written so the plug-in
 * can run and be tested: a pane showing one image of a series, with its graphics.
 */
package org.almelin.core.ui.editor.image;

import javax.swing.JComponent;

import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.ui.model.GraphicModel;
import org.almelin.dicom.codec.DicomImageElement;

public interface ViewCanvas<E extends DicomImageElement> {

  /** The image shown, or null. */
  E getImage();

  MediaSeries<E> getSeries();

  /** Shows the series, from its first image (null shows nothing). */
  void setSeries(MediaSeries<E> series);

  /**
   * The graphics of the image shown: its TagW.PresentationModel value, created (an
   * XmlGraphicModel) and set on the image when missing; null without image.
   */
  GraphicModel getGraphicManager();

  JComponent getJComponent();

  Object getActionValue(String cmd);

  void setActionValue(String cmd, Object value);

  /** Sets ActionW.DRAWINGS and repaints. */
  void setDrawingsVisibility(boolean visible);

  ImageViewerEventManager<E> getEventManager();

  /** The index of the image shown in the series. */
  int getFrameIndex();

  /** Shows image index of the series (kept within the series). */
  void setFrameIndex(int index);
}
