/*
 * Plain stand-in for the host platform's graphic model (the drawings of one image), written so the
 * plug-in can run and be tested.
 */
package org.almelin.core.ui.model;

import java.util.List;

import org.almelin.core.ui.model.graphic.Graphic;

public interface GraphicModel {

  /** The graphics, in drawing order (a read-only view). */
  List<Graphic> getModels();

  void addGraphic(Graphic g);

  void removeGraphic(Graphic g);

  /** True when there is a graphic that can be saved. */
  boolean hasSerializableGraphics();
}
