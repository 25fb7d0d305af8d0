/*
 * Plain stand-in for the host platform's study library catalogue row (one study folder and the
 * modalities stored in it), written so the plug-in can run and be tested.
 */
package org.almelin.dicom.explorer.library;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** One study of the library: its UID and the modalities of the files kept for it. */
public record CatalogStudy(String studyUid, Set<String> modalities) {

  public CatalogStudy {
    modalities = Collections.unmodifiableSet(new LinkedHashSet<>(modalities));
  }
}
