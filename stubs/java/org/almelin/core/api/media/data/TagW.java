/*
 * Plain stand-in for the host platform's tag key (a named key of a media or group value), written
 * so the plug-in can run and be tested.
 */
package org.almelin.core.api.media.data;

/** A key of tag values; two tags are equal only when they are the same object. */
public class TagW {

  /** On a series: the explorer model that holds it. */
  public static final TagW ExplorerModel = new TagW("ExplorerModel");
  /** On an image: the model of its drawings. */
  public static final TagW PresentationModel = new TagW("PresentationModel");

  private final String name;

  public TagW(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
