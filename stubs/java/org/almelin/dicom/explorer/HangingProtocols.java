/*
 * Plain stand-in for the host platform's hanging protocols (how loaded series are opened), written
 * so the plug-in can run and be tested.
 */
package org.almelin.dicom.explorer;

public final class HangingProtocols {

  private HangingProtocols() {}

  /** NONE: only load; ONE_PATIENT: also open the first series read in the viewer. */
  public enum OpeningViewer {
    NONE,
    ONE_PATIENT
  }
}
