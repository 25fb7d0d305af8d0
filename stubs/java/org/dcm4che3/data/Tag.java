/*
 * Stand-in for the DICOM toolkit (not served by the registries here): the tags in use.
 */
package org.dcm4che3.data;

/**
 * Only the tags this code uses are defined here, unlike dcm4che's Tag, which covers the whole data
 * dictionary.
 */
public final class Tag {
  private Tag() {}

  public static final int FileMetaInformationGroupLength = 0x00020000;
  public static final int FileMetaInformationVersion = 0x00020001;
  public static final int MediaStorageSOPClassUID = 0x00020002;
  public static final int MediaStorageSOPInstanceUID = 0x00020003;
  public static final int TransferSyntaxUID = 0x00020010;
  public static final int ImplementationClassUID = 0x00020012;
  public static final int SpecificCharacterSet = 0x00080005;
  public static final int SOPClassUID = 0x00080016;
  public static final int SOPInstanceUID = 0x00080018;
  public static final int StudyDate = 0x00080020;
  public static final int SeriesDate = 0x00080021;
  public static final int StudyTime = 0x00080030;
  public static final int AccessionNumber = 0x00080050;
  public static final int Modality = 0x00080060;
  public static final int ReferencedSeriesSequence = 0x00081115;
  public static final int ReferencedImageSequence = 0x00081140;
  public static final int ReferencedSOPClassUID = 0x00081150;
  public static final int ReferencedSOPInstanceUID = 0x00081155;
  public static final int StudyDescription = 0x00081030;
  public static final int SeriesDescription = 0x0008103E;
  public static final int PatientName = 0x00100010;
  public static final int PatientID = 0x00100020;
  public static final int PatientBirthDate = 0x00100030;
  public static final int PatientSex = 0x00100040;
  public static final int SliceThickness = 0x00180050;
  public static final int StudyInstanceUID = 0x0020000D;
  public static final int SeriesInstanceUID = 0x0020000E;
  public static final int StudyID = 0x00200010;
  public static final int SeriesNumber = 0x00200011;
  public static final int InstanceNumber = 0x00200013;
  public static final int ImagePositionPatient = 0x00200032;
  public static final int SliceLocation = 0x00201041;
  public static final int SamplesPerPixel = 0x00280002;
  public static final int PhotometricInterpretation = 0x00280004;
  public static final int Rows = 0x00280010;
  public static final int Columns = 0x00280011;
  public static final int PixelSpacing = 0x00280030;
  public static final int BitsAllocated = 0x00280100;
  public static final int BitsStored = 0x00280101;
  public static final int HighBit = 0x00280102;
  public static final int PixelRepresentation = 0x00280103;
  public static final int WindowCenter = 0x00281050;
  public static final int WindowWidth = 0x00281051;
  public static final int RescaleIntercept = 0x00281052;
  public static final int RescaleSlope = 0x00281053;
  public static final int GraphicAnnotationSequence = 0x00700001;
  public static final int GraphicLayer = 0x00700002;
  public static final int GraphicObjectSequence = 0x00700009;
  public static final int GraphicAnnotationUnits = 0x00700005;
  public static final int GraphicDimensions = 0x00700020;
  public static final int NumberOfGraphicPoints = 0x00700021;
  public static final int GraphicData = 0x00700022;
  public static final int GraphicType = 0x00700023;
  public static final int GraphicFilled = 0x00700024;
  public static final int ContentLabel = 0x00700080;
  public static final int ContentDescription = 0x00700081;
  public static final int PresentationCreationDate = 0x00700082;
  public static final int PresentationCreationTime = 0x00700083;
  public static final int ContentCreatorName = 0x00700084;
  public static final int GraphicLayerSequence = 0x00700060;
  public static final int GraphicLayerOrder = 0x00700062;
  public static final int PixelData = 0x7FE00010;
  public static final int Item = 0xFFFEE000;
  public static final int ItemDelimitationItem = 0xFFFEE00D;
  public static final int SequenceDelimitationItem = 0xFFFEE0DD;
}
