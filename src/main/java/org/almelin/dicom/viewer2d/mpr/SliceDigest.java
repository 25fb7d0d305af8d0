package org.almelin.dicom.viewer2d.mpr;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.almelin.opencv.data.PlanarImage;

/**
 * SHA-256 fingerprint of a slice's pixel values. The values are compared exactly, at the resolution
 * they are supplied at: two slices only match when every value is identical.
 */
public final class SliceDigest {

  /**
   * Not instantiable: only static helpers.
   */
  private SliceDigest() {}

  /** Compares at the resolution the values are supplied at; no resampling happens here. */
  public static byte[] of(double[] values) {
    MessageDigest sha = sha();
    // 8192 bytes hold exactly 1024 doubles, so the block fills only after a whole value and the
    // slice is hashed in pieces instead of as one array.
    ByteBuffer block = ByteBuffer.allocate(8192);
    for (double value : values) {
      // Raw bits are compared, so 0.0 and -0.0 give different digests.
      block.putLong(Double.doubleToLongBits(value));
      if (!block.hasRemaining()) {
        sha.update(block.array());
        block.clear();
      }
    }
    // Flushes the partly filled tail; an empty array hashes zero bytes.
    sha.update(block.array(), 0, block.position());
    return sha.digest();
  }

  /** The image is read at its own size, converted to double values. */
  public static byte[] of(PlanarImage image) {
    Mat asDouble = new Mat();
    try {
      image.toMat().convertTo(asDouble, CvType.CV_64F);
      double[] values = new double[(int) asDouble.total() * asDouble.channels()];
      asDouble.get(0, 0, values);
      return of(values);
    } finally {
      asDouble.release();
    }
  }

  private static MessageDigest sha() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
