/*
 * Stand-in for the DICOM toolkit (not served by the registries here): reads a DICOM Part 10 file
 * in explicit VR little endian.
 */
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Reads only explicit VR little endian Part 10 files that carry the 128-byte preamble and DICM
 * prefix, throwing IOException otherwise, while dcm4che also reads other transfer syntaxes and
 * files without a preamble. Undefined-length values other than sequences, such as encapsulated
 * pixel data, raise IOException here, whereas dcm4che reads their fragments. Text is always
 * decoded as ISO 8859-1, whatever Specific Character Set says, unlike dcm4che, which honours that
 * attribute.
 */
public class DicomInputStream implements Closeable {

  private static final long UNDEFINED = 0xFFFFFFFFL;

  private final DataInputStream in;
  private Attributes fmi;

  public DicomInputStream(File file) throws IOException {
    this(Files.newInputStream(file.toPath()));
  }

  public DicomInputStream(InputStream stream) throws IOException {
    in = new DataInputStream(new BufferedInputStream(stream));
    try {
      in.skipNBytes(128);
      byte[] magic = in.readNBytes(4);
      if (!"DICM".equals(new String(magic, StandardCharsets.US_ASCII))) {
        throw new IOException("Not a DICOM Part 10 file");
      }
    } catch (IOException e) {
      in.close();
      throw e instanceof EOFException ? new IOException("Not a DICOM Part 10 file", e) : e;
    }
  }

  public Attributes readFileMetaInformation() throws IOException {
    if (fmi == null) {
      fmi = new Attributes();
      readElement(fmi);
      long end = fmi.getInt(Tag.FileMetaInformationGroupLength, 0) & 0xFFFFFFFFL;
      readItems(fmi, end);
      String ts = fmi.getString(Tag.TransferSyntaxUID);
      if (!UID.ExplicitVRLittleEndian.equals(ts)) {
        throw new IOException("Unsupported transfer syntax " + ts);
      }
    }
    return fmi;
  }

  /** Reads the data set to the end of the file. */
  public Attributes readDataset() throws IOException {
    readFileMetaInformation();
    Attributes attrs = new Attributes();
    while (readElement(attrs) != -1) {
      // one element per round
    }
    return attrs;
  }

  private void readItems(Attributes attrs, long length) throws IOException {
    long read = 0;
    while (read < length) {
      int n = readElement(attrs);
      if (n < 0) {
        throw new EOFException();
      }
      read += n;
    }
  }

  /** Reads one element into attrs; answers its size in bytes, -1 at the end, -2 at a delimiter. */
  private int readElement(Attributes attrs) throws IOException {
    int group = in.read();
    if (group < 0) {
      return -1;
    }
    int tag = ((group | in.readUnsignedByte() << 8) << 16) | readUShort();
    if (tag == Tag.ItemDelimitationItem || tag == Tag.SequenceDelimitationItem) {
      in.readInt();
      return -2;
    }
    VR vr = VR.valueOf(new String(in.readNBytes(2), StandardCharsets.US_ASCII));
    long length;
    int header;
    if (vr.longLength()) {
      in.skipNBytes(2);
      length = readUInt();
      header = 12;
    } else {
      length = readUShort();
      header = 8;
    }
    if (vr == VR.SQ) {
      Sequence seq = attrs.newSequence(tag, 0);
      return header + readSequence(seq, length);
    }
    if (length == UNDEFINED) {
      throw new IOException("Encapsulated data is not supported");
    }
    byte[] value = in.readNBytes((int) length);
    if (value.length < length) {
      throw new EOFException();
    }
    if (vr.isText()) {
      String text = new String(value, StandardCharsets.ISO_8859_1);
      int end = text.length();
      while (end > 0 && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == 0)) {
        end--;
      }
      attrs.setElement(tag, vr, text.substring(0, end));
    } else {
      attrs.setElement(tag, vr, value);
    }
    return header + (int) length;
  }

  private int readSequence(Sequence seq, long length) throws IOException {
    int read = 0;
    while (length == UNDEFINED || read < length) {
      int tag = (readUShort() << 16) | readUShort();
      long itemLength = readUInt();
      read += 8;
      if (tag == Tag.SequenceDelimitationItem) {
        break;
      }
      Attributes item = new Attributes();
      seq.add(item);
      if (itemLength == UNDEFINED) {
        int n;
        while ((n = readElement(item)) != -2) {
          if (n == -1) {
            throw new EOFException();
          }
          read += n;
        }
        read += 8;
      } else {
        readItems(item, itemLength);
        read += (int) itemLength;
      }
    }
    return read;
  }

  private int readUShort() throws IOException {
    return in.readUnsignedByte() | in.readUnsignedByte() << 8;
  }

  private long readUInt() throws IOException {
    return (readUShort() | (long) readUShort() << 16) & 0xFFFFFFFFL;
  }

  @Override
  public void close() throws IOException {
    in.close();
  }
}
