/*
 * Plain stand-in for the host platform's base graphic model (a list of graphics), written so the
 * plug-in can run and be tested.
 */
package org.almelin.core.ui.model;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.core.ui.model.graphic.Graphic;

public abstract class AbstractGraphicModel implements GraphicModel {

  // Painted on the event thread while loaders may add: a list safe to iterate meanwhile.
  private final List<Graphic> graphics = new CopyOnWriteArrayList<>();

  @Override
  public List<Graphic> getModels() {
    return Collections.unmodifiableList(graphics);
  }

  @Override
  public void addGraphic(Graphic g) {
    if (g != null) {
      graphics.add(g);
    }
  }

  @Override
  public void removeGraphic(Graphic g) {
    graphics.remove(g);
  }

  /** Every graphic here can be saved. */
  @Override
  public boolean hasSerializableGraphics() {
    return !graphics.isEmpty();
  }

  /** Adds graphic to the model of the image the view shows (layer is not used) and repaints. */
  public static void addGraphicToModel(ViewCanvas<?> view, Object layer, Graphic graphic) {
    GraphicModel model = view.getGraphicManager();
    if (model != null) {
      model.addGraphic(graphic);
    }
    view.getJComponent().repaint();
  }
}
