/*
 * Plain stand-in for the host platform's series slider (SliderCineListener), written so the
 * plug-in can run and be tested. It is bound to one view: value v (1..n) shows image v-1 of that
 * view's series at once. The stand-in has no cine player, so there is nothing to stop.
 */
package org.almelin.core.api.gui.util;

import org.almelin.core.ui.editor.image.ViewCanvas;

public class SliderCineListener {

  private final ViewCanvas<?> view;

  public SliderCineListener(ViewCanvas<?> view) {
    this.view = view;
  }

  /** Stops the cine; the stand-in never plays one. */
  public void stop() {
    // no cine in the stand-in
  }

  public int getSliderMin() {
    return 1;
  }

  /** The number of images of the view's series (0 without series). */
  public int getSliderMax() {
    return view.getSeries() == null ? 0 : view.getSeries().size();
  }

  public int getSliderValue() {
    return view.getImage() == null ? getSliderMin() : view.getFrameIndex() + 1;
  }

  /** Shows image value-1 (the value kept within min..max) in the view, synchronously. */
  public void setSliderValue(int value) {
    int max = getSliderMax();
    if (max < 1) {
      return;
    }
    view.setFrameIndex(Math.clamp(value, getSliderMin(), max) - 1);
  }
}
