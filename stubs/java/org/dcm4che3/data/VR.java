/*
 * Stand-in for the DICOM toolkit (not served by the registries here): value representations.
 */
package org.dcm4che3.data;

/** Value representations; the long ones carry a 4-byte length in explicit VR encoding. */
public enum VR {
  /**
   * Lacks OV, SV and UV, which DICOM and dcm4che define, so VR.valueOf throws on those codes here.
   */
  AE, AS, AT, CS, DA, DS, DT, FD, FL, IS, LO, LT, OB, OD, OF, OL, OW, PN, SH, SL, SQ, SS, ST, TM,
  UC, UI, UL, UN, UR, US, UT;

  public boolean longLength() {
    return switch (this) {
      case OB, OD, OF, OL, OW, SQ, UC, UN, UR, UT -> true;
      default -> false;
    };
  }

  /** Values kept as text; the others are little-endian bytes or a sequence. */
  public boolean isText() {
    return switch (this) {
      case AT, FD, FL, OB, OD, OF, OL, OW, SL, SQ, SS, UL, UN, US -> false;
      default -> true;
    };
  }
}
