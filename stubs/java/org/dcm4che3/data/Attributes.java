/*
 * Stand-in for the DICOM toolkit (not served by the registries here): a data set, kept as text,
 * little-endian bytes or sequences by tag.
 */
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class Attributes {

  /** One element: its VR and its value (String, byte[] or Sequence). */
  public record Element(VR vr, Object value) {}

  // Unsigned order, so that (FFFE,xxxx) and (7FE0,0010) sort after the others.
  private final Map<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);

  public boolean contains(int tag) {
    return elements.containsKey(tag);
  }

  public VR getVR(int tag) {
    Element e = elements.get(tag);
    return e == null ? null : e.vr();
  }

  public int[] tags() {
    return elements.keySet().stream().mapToInt(Integer::intValue).toArray();
  }

  public Element getElement(int tag) {
    return elements.get(tag);
  }

  public void setElement(int tag, VR vr, Object value) {
    elements.put(tag, new Element(vr, value));
  }

  public void remove(int tag) {
    elements.remove(tag);
  }

  public void addAll(Attributes other) {
    elements.putAll(other.elements);
  }

  public String getString(int tag) {
    String[] values = getStrings(tag);
    return values == null || values.length == 0 ? null : values[0];
  }

  public String getString(int tag, String def) {
    String value = getString(tag);
    return value == null ? def : value;
  }

  public String[] getStrings(int tag) {
    Element e = elements.get(tag);
    if (e == null || e.value() instanceof Sequence) {
      return null;
    }
    if (e.value() instanceof String s) {
      return s.isEmpty() ? new String[0] : s.split("\\\\", -1);
    }
    if (e.vr() == VR.FL || e.vr() == VR.FD) {
      float[] f = getFloats(tag);
      String[] out = new String[f.length];
      for (int i = 0; i < f.length; i++) {
        out[i] = Float.toString(f[i]);
      }
      return out;
    }
    return Arrays.stream(getInts(tag)).mapToObj(Integer::toString).toArray(String[]::new);
  }

  public int getInt(int tag, int def) {
    int[] values = getInts(tag);
    return values == null || values.length == 0 ? def : values[0];
  }

  public int[] getInts(int tag) {
    Element e = elements.get(tag);
    if (e == null || e.value() instanceof Sequence) {
      return null;
    }
    if (e.value() instanceof String s) {
      return Arrays.stream(s.isEmpty() ? new String[0] : s.split("\\\\"))
          .mapToInt(v -> (int) Math.round(Double.parseDouble(v.trim())))
          .toArray();
    }
    ByteBuffer b = ByteBuffer.wrap((byte[]) e.value()).order(ByteOrder.LITTLE_ENDIAN);
    return switch (e.vr()) {
      case US, OW -> {
        int[] out = new int[b.remaining() / 2];
        for (int i = 0; i < out.length; i++) {
          out[i] = b.getShort() & 0xFFFF;
        }
        yield out;
      }
      case SS -> {
        int[] out = new int[b.remaining() / 2];
        for (int i = 0; i < out.length; i++) {
          out[i] = b.getShort();
        }
        yield out;
      }
      case UL, SL, AT -> {
        int[] out = new int[b.remaining() / 4];
        for (int i = 0; i < out.length; i++) {
          out[i] = b.getInt();
        }
        yield out;
      }
      default -> {
        int[] out = new int[b.remaining()];
        for (int i = 0; i < out.length; i++) {
          out[i] = b.get() & 0xFF;
        }
        yield out;
      }
    };
  }

  public float[] getFloats(int tag) {
    Element e = elements.get(tag);
    if (e == null || e.value() instanceof Sequence) {
      return null;
    }
    if (e.value() instanceof String s) {
      String[] parts = s.isEmpty() ? new String[0] : s.split("\\\\");
      float[] out = new float[parts.length];
      for (int i = 0; i < parts.length; i++) {
        out[i] = Float.parseFloat(parts[i].trim());
      }
      return out;
    }
    ByteBuffer b = ByteBuffer.wrap((byte[]) e.value()).order(ByteOrder.LITTLE_ENDIAN);
    if (e.vr() == VR.FD || e.vr() == VR.OD) {
      float[] out = new float[b.remaining() / 8];
      for (int i = 0; i < out.length; i++) {
        out[i] = (float) b.getDouble();
      }
      return out;
    }
    if (e.vr() == VR.FL || e.vr() == VR.OF) {
      float[] out = new float[b.remaining() / 4];
      for (int i = 0; i < out.length; i++) {
        out[i] = b.getFloat();
      }
      return out;
    }
    int[] ints = getInts(tag);
    float[] out = new float[ints.length];
    for (int i = 0; i < ints.length; i++) {
      out[i] = ints[i];
    }
    return out;
  }

  /**
   * A value held as text is turned into bytes with the platform's default charset here, ignoring
   * the data set's SpecificCharacterSet, unlike dcm4che, which encodes it with that character set.
   */
  public byte[] getBytes(int tag) {
    Element e = elements.get(tag);
    if (e == null || e.value() instanceof Sequence) {
      return null;
    }
    return e.value() instanceof byte[] b ? b : ((String) e.value()).getBytes();
  }

  public Sequence getSequence(int tag) {
    Element e = elements.get(tag);
    return e != null && e.value() instanceof Sequence s ? s : null;
  }

  public Attributes setString(int tag, VR vr, String... values) {
    String text = values == null ? "" : String.join("\\", Arrays.stream(values)
        .map(v -> v == null ? "" : v).toArray(String[]::new));
    if (vr.isText()) {
      elements.put(tag, new Element(vr, text));
    } else if (vr == VR.FL || vr == VR.FD) {
      float[] f = new float[values.length];
      for (int i = 0; i < f.length; i++) {
        f[i] = Float.parseFloat(values[i]);
      }
      setFloat(tag, vr, f);
    } else {
      setInt(tag, vr, Arrays.stream(values).mapToInt(Integer::parseInt).toArray());
    }
    return this;
  }

  public Attributes setInt(int tag, VR vr, int... values) {
    if (vr.isText()) {
      return setString(tag, vr, Arrays.stream(values).mapToObj(Integer::toString)
          .toArray(String[]::new));
    }
    int size = vr == VR.US || vr == VR.SS || vr == VR.OW ? 2 : vr == VR.OB ? 1 : 4;
    ByteBuffer b = ByteBuffer.allocate(values.length * size).order(ByteOrder.LITTLE_ENDIAN);
    for (int v : values) {
      switch (size) {
        case 1 -> b.put((byte) v);
        case 2 -> b.putShort((short) v);
        default -> b.putInt(v);
      }
    }
    elements.put(tag, new Element(vr, b.array()));
    return this;
  }

  public Attributes setFloat(int tag, VR vr, float... values) {
    if (vr.isText()) {
      String[] text = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        text[i] = Float.toString(values[i]);
      }
      return setString(tag, vr, text);
    }
    boolean dbl = vr == VR.FD || vr == VR.OD;
    ByteBuffer b = ByteBuffer.allocate(values.length * (dbl ? 8 : 4)).order(ByteOrder.LITTLE_ENDIAN);
    for (float v : values) {
      if (dbl) {
        b.putDouble(v);
      } else {
        b.putFloat(v);
      }
    }
    elements.put(tag, new Element(vr, b.array()));
    return this;
  }

  public Attributes setBytes(int tag, VR vr, byte[] value) {
    elements.put(tag, new Element(vr, value));
    return this;
  }

  public Sequence newSequence(int tag, int initialCapacity) {
    Sequence seq = new Sequence();
    elements.put(tag, new Element(VR.SQ, seq));
    return seq;
  }

  public int size() {
    return elements.size();
  }

  /** The file meta information of a Part 10 file holding one instance. */
  public static Attributes createFileMetaInformation(String iuid, String cuid, String tsuid) {
    Attributes fmi = new Attributes();
    fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] {0, 1});
    fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
    fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
    fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
    // The implementation class UID is a fixed value and no ImplementationVersionName is set here,
    // unlike dcm4che, which fills both from its Implementation class.
    fmi.setString(Tag.ImplementationClassUID, VR.UI, "2.25.1");
    return fmi;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    elements.forEach((tag, e) -> sb.append(String.format("(%04X,%04X) %s %s%n", tag >>> 16,
        tag & 0xFFFF, e.vr(), e.value() instanceof byte[] b ? "[" + b.length + " bytes]" : e.value())));
    return sb.toString();
  }
}
