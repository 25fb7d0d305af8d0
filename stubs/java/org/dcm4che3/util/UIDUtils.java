/*
 * Stand-in for the DICOM toolkit (not served by the registries here): UID creation.
 */
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Builds UIDs under 2.25 from fresh random UUIDs.
 */
public final class UIDUtils {
  private UIDUtils() {}

  /** A UID under the 2.25 root, built from a random UUID read as an unsigned number. */
  public static String createUID() {
    UUID uuid = UUID.randomUUID();
    byte[] b = ByteBuffer.allocate(16)
        .putLong(uuid.getMostSignificantBits())
        .putLong(uuid.getLeastSignificantBits())
        .array();
    return "2.25." + new BigInteger(1, b);
  }
}
