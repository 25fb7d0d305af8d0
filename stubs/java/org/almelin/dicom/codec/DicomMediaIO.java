/*
 * Plain stand-in for the host platform's DICOM file reader (one Part 10 file and its header),
 * written so the plug-in can run and be tested.
 */
package org.almelin.dicom.codec;

import java.io.File;
import java.io.IOException;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomInputStream;

public class DicomMediaIO {

  private final File file;
  private final Attributes dicomObject;

  /** Reads the whole data set (pixel data included); IOException when it is not DICOM Part 10. */
  public DicomMediaIO(File file) throws IOException {
    this.file = file;
    try (DicomInputStream in = new DicomInputStream(file)) {
      in.readFileMetaInformation();
      this.dicomObject = in.readDataset();
    }
  }

  public Attributes getDicomObject() {
    return dicomObject;
  }

  public File getFile() {
    return file;
  }
}
