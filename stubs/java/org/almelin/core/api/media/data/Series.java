/*
 * Plain stand-in for the host platform's series (media kept sorted by InstanceNumber), written so
 * the plug-in can run and be tested.
 */
package org.almelin.core.api.media.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.almelin.dicom.codec.TagD;
import org.dcm4che3.data.Tag;

public class Series<E> extends MediaSeriesGroupNode implements MediaSeries<E> {

  private final List<E> medias = new ArrayList<>();

  @Override
  @SuppressWarnings("unchecked")
  public synchronized List<E> copyOfMedias(Object filter, Comparator<E> sort) {
    List<E> copy = new ArrayList<>(medias);
    if (filter instanceof Predicate<?> p) {
      copy.removeIf(((Predicate<Object>) p).negate());
    }
    if (sort != null) {
      copy.sort(sort);
    }
    return copy;
  }

  @Override
  public synchronized int size() {
    return medias.size();
  }

  @Override
  public synchronized E getMedia(int index) {
    return index < 0 || index >= medias.size() ? null : medias.get(index);
  }

  /** Inserts after every media whose InstanceNumber is not greater; media without one go last. */
  @Override
  public synchronized void addMedia(E e) {
    Integer number = instanceNumber(e);
    int at = medias.size();
    if (number != null) {
      while (at > 0) {
        Integer before = instanceNumber(medias.get(at - 1));
        if (before != null && before <= number) {
          break;
        }
        at--;
      }
    }
    medias.add(at, e);
  }

  private static Integer instanceNumber(Object media) {
    Object value = TagD.getTagValue(media, Tag.InstanceNumber, Integer.class);
    return value instanceof Integer i ? i : null;
  }
}
