/*
 * Plain stand-in for the host platform's media group node (a map of tag values), written so the
 * plug-in can run and be tested.
 */
package org.almelin.core.api.media.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaSeriesGroupNode implements MediaSeriesGroup {

  private final Map<TagW, Object> tags = new ConcurrentHashMap<>();

  @Override
  public Object getTagValue(TagW tag) {
    return tag == null ? null : tags.get(tag);
  }

  @Override
  public void setTag(TagW tag, Object value) {
    if (value == null) {
      tags.remove(tag);
    } else {
      tags.put(tag, value);
    }
  }
}
