/*
 * Plain stand-in for the host platform's DICOM image (a header and its pixels), written so the
 * plug-in can run and be tested.
 */
package org.almelin.dicom.codec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.almelin.core.api.media.data.TagW;
import org.almelin.opencv.data.PlanarImage;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class DicomImageElement {

  private final DicomMediaIO reader;
  private final Map<TagW, Object> tags = new ConcurrentHashMap<>();
  private PlanarImage image;

  public DicomImageElement(DicomMediaIO reader) {
    this.reader = reader;
  }

  public DicomMediaIO getMediaReader() {
    return reader;
  }

  public File getFile() {
    return reader.getFile();
  }

  /** A value set here, else for a TagD the header's string. */
  public Object getTagValue(TagW tag) {
    Object value = tag == null ? null : tags.get(tag);
    if (value == null && tag instanceof TagD d) {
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

  /**
   * The stored values of the first frame (no rescale: slope and intercept stay in the header for
   * painting): CV_16U or CV_16S for 16 bits, CV_8U for 8; null without usable pixel data.
   */
  public synchronized PlanarImage getImage() {
    if (image == null) {
      Mat mat = readPixels(reader.getDicomObject());
      image = mat == null ? null : new PlanarImage(mat);
    }
    return image;
  }

  private static Mat readPixels(Attributes h) {
    int rows = h.getInt(Tag.Rows, 0);
    int cols = h.getInt(Tag.Columns, 0);
    int samples = h.getInt(Tag.SamplesPerPixel, 1);
    int allocated = h.getInt(Tag.BitsAllocated, 16);
    int stored = h.getInt(Tag.BitsStored, allocated);
    boolean signed = h.getInt(Tag.PixelRepresentation, 0) == 1;
    byte[] data = h.getBytes(Tag.PixelData);
    int count = rows * cols * samples;
    if (rows <= 0 || cols <= 0 || data == null || (allocated != 8 && allocated != 16)
        || data.length < count * (allocated / 8)) {
      return null;
    }
    PlanarImage.loadNatives();
    if (allocated == 8) {
      Mat mat = new Mat(rows, cols, CvType.makeType(CvType.CV_8U, samples));
      mat.put(0, 0, Arrays.copyOf(data, count));
      return mat;
    }
    short[] values = new short[count];
    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(values);
    if (stored > 0 && stored < 16) {
      // Only the stored bits hold the value: mask them, and extend the sign of signed values.
      int shift = 32 - stored;
      for (int i = 0; i < count; i++) {
        int v = values[i] << shift;
        values[i] = (short) (signed ? v >> shift : v >>> shift);
      }
    }
    Mat mat = new Mat(rows, cols, CvType.makeType(signed ? CvType.CV_16S : CvType.CV_16U, samples));
    mat.put(0, 0, values);
    return mat;
  }
}
