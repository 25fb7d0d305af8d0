/*
 * Plain stand-in for the host platform's media series (an ordered list of media with group tags),
 * written so the plug-in can run and be tested.
 */
package org.almelin.core.api.media.data;

import java.util.Comparator;
import java.util.List;

public interface MediaSeries<E> extends MediaSeriesGroup {

  /**
   * A copy of the media: filter (a java.util.function.Predicate, or null for all) and sort (null
   * keeps the series order).
   */
  List<E> copyOfMedias(Object filter, Comparator<E> sort);

  int size();

  E getMedia(int index);

  void addMedia(E e);
}
