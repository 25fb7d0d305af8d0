/*
 * Stand-in for the DICOM toolkit (not served by the registries here): writes a DICOM Part 10 file
 * in explicit VR little endian.
 */
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * Always writes explicit VR little endian, with undefined-length sequences and items and text
 * encoded as ISO 8859-1, whatever TransferSyntaxUID the meta information names, whereas dcm4che
 * writes the data set in the transfer syntax given there.
 */
public class DicomOutputStream implements Closeable {

  private final OutputStream out;

  public DicomOutputStream(File file) throws IOException {
    out = new BufferedOutputStream(Files.newOutputStream(file.toPath()));
  }

  /** Writes the preamble, the meta information with its group length, then the data set. */
  public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
    out.write(new byte[128]);
    out.write("DICM".getBytes(StandardCharsets.US_ASCII));
    ByteArrayOutputStream meta = new ByteArrayOutputStream();
    writeAll(meta, fmi, true);
    Attributes length = new Attributes();
    length.setInt(Tag.FileMetaInformationGroupLength, VR.UL, meta.size());
    write(out, Tag.FileMetaInformationGroupLength, length.getElement(Tag.FileMetaInformationGroupLength));
    meta.writeTo(out);
    writeAll(out, dataset, false);
  }

  private static void writeAll(OutputStream o, Attributes attrs, boolean meta) throws IOException {
    for (int tag : attrs.tags()) {
      boolean metaTag = tag >>> 16 == 2;
      if (metaTag == meta && tag != Tag.FileMetaInformationGroupLength) {
        write(o, tag, attrs.getElement(tag));
      }
    }
  }

  private static void write(OutputStream o, int tag, Attributes.Element e) throws IOException {
    writeTag(o, tag);
    VR vr = e.vr();
    o.write(vr.name().getBytes(StandardCharsets.US_ASCII));
    if (e.value() instanceof Sequence seq) {
      o.write(new byte[2]);
      writeInt(o, -1);
      for (Attributes item : seq) {
        writeTag(o, Tag.Item);
        writeInt(o, -1);
        writeAll(o, item, false);
        writeTag(o, Tag.ItemDelimitationItem);
        writeInt(o, 0);
      }
      writeTag(o, Tag.SequenceDelimitationItem);
      writeInt(o, 0);
      return;
    }
    byte[] value = e.value() instanceof byte[] b ? b
        : ((String) e.value()).getBytes(StandardCharsets.ISO_8859_1);
    int padded = value.length + (value.length & 1);
    if (vr.longLength()) {
      o.write(new byte[2]);
      writeInt(o, padded);
    } else {
      writeShort(o, padded);
    }
    o.write(value);
    if (padded > value.length) {
      o.write(vr == VR.UI || !vr.isText() ? 0 : ' ');
    }
  }

  private static void writeTag(OutputStream o, int tag) throws IOException {
    writeShort(o, tag >>> 16);
    writeShort(o, tag);
  }

  private static void writeShort(OutputStream o, int v) throws IOException {
    o.write(v);
    o.write(v >>> 8);
  }

  private static void writeInt(OutputStream o, int v) throws IOException {
    writeShort(o, v);
    writeShort(o, v >>> 16);
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
