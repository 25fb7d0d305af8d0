/*
 * Plain stand-in for the host platform's presentation state element (a DICOM PR file, not an
 * image), written so the plug-in can run and be tested.
 */
package org.almelin.dicom.codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.almelin.core.api.media.data.TagW;

public class PRSpecialElement {

  private final DicomMediaIO reader;
  private final Map<TagW, Object> tags = new ConcurrentHashMap<>();

  public PRSpecialElement(DicomMediaIO reader) {
    this.reader = reader;
  }

  public DicomMediaIO getMediaReader() {
    return reader;
  }

  /** A value set here, else for a TagD the header's string. */
  public Object getTagValue(TagW tag) {
    Object value = tag == null ? null : tags.get(tag);
    if (value == null && tag instanceof TagD d && reader != null) {
      value = reader.getDicomObject().getString(d.getId());
    }
    return value;
  }

  /** Sets a value; null removes it. */
  public void setTag(TagW tag, Object value) {
    if (value == null) {
      tags.remove(tag);
    } else {
      tags.put(tag, value);
    }
  }
}
