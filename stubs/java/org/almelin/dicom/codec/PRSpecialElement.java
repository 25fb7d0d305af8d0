/*
 * Plain stand-in for the host platform's presentation state element (a DICOM PR file, not an
 * image), written so the plug-in can run and be tested.
 */
package org.almelin.dicom.codec;

public class PRSpecialElement {

  private final DicomMediaIO reader;

  public PRSpecialElement(DicomMediaIO reader) {
    this.reader = reader;
  }

  public DicomMediaIO getMediaReader() {
    return reader;
  }
}
