/*
 * Stand-in for the DICOM toolkit (not served by the registries here): the UIDs in use.
 */
package org.dcm4che3.data;

/**
 * Defines only four UID constants, unlike dcm4che's full UID registry.
 */
public final class UID {
  private UID() {}

  public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
  public static final String CTImageStorage = "1.2.840.10008.5.1.4.1.1.2";
  public static final String PositronEmissionTomographyImageStorage = "1.2.840.10008.5.1.4.1.1.128";
  public static final String GrayscaleSoftcopyPresentationStateStorage = "1.2.840.10008.5.1.4.1.1.11.1";
}
