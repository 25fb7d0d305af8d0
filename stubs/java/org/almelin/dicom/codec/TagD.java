/*
 * Plain stand-in for the host platform's DICOM tag key (a TagW named by a DICOM tag number),
 * written so the plug-in can run and be tested.
 */
package org.almelin.dicom.codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.TagW;

public class TagD extends TagW {

  private static final Map<Integer, TagD> TAGS = new ConcurrentHashMap<>();

  private final int id;

  private TagD(int id) {
    super(String.format("(%04X,%04X)", id >>> 16, id & 0xFFFF));
    this.id = id;
  }

  /** The one key of this tag number. */
  public static TagD get(int tag) {
    return TAGS.computeIfAbsent(tag, TagD::new);
  }

  public int getId() {
    return id;
  }

  /**
   * The value of tag on an image (its header string unless set otherwise) or on a
   * group, as type (String, Integer, Long, Float or Double; else as it is); null when missing
   * or not convertible.
   */
  public static Object getTagValue(Object elementOrGroup, int tag, Class<?> type) {
    TagD key = get(tag);
    Object value = switch (elementOrGroup) {
      case DicomImageElement e -> e.getTagValue(key);
      case MediaSeriesGroup g -> g.getTagValue(key);
      case null, default -> null;
    };
    if (value == null || type == null || type.isInstance(value)) {
      return value;
    }
    String text = value.toString().trim();
    try {
      if (type == String.class) {
        return text;
      } else if (type == Integer.class) {
        return (int) Math.round(Double.parseDouble(text));
      } else if (type == Long.class) {
        return Math.round(Double.parseDouble(text));
      } else if (type == Float.class) {
        return Float.parseFloat(text);
      } else if (type == Double.class) {
        return Double.parseDouble(text);
      }
    } catch (NumberFormatException ex) {
      return null;
    }
    return value;
  }
}
