/*
 * Plain stand-in for the host platform's media group (a patient, study or series node), written so
 * the plug-in can run and be tested.
 */
package org.almelin.core.api.media.data;

public interface MediaSeriesGroup {

  Object getTagValue(TagW tag);

  /** Sets a value; null removes it. */
  void setTag(TagW tag, Object value);
}
