/*
 * Plain stand-in for the host platform's DICOM labels (patient name and details for display),
 * written so the plug-in can run and be tested.
 */
package org.almelin.dicom.codec.utils;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

public final class DicomFileLabel {

  private static final String SEPARATOR = "  |  ";

  private DicomFileLabel() {}

  /**
   * The patient name in reading order: "Family^Given^Middle^Prefix^Suffix" -> "Prefix Given
   * Middle Family Suffix" (empty parts left out; "" without a name).
   */
  public static String contextName(Attributes h) {
    String name = h == null ? null : h.getString(Tag.PatientName);
    if (name == null) {
      return "";
    }
    String[] p = name.split("\\^", -1);
    List<String> parts = new ArrayList<>();
    for (int i : new int[] {3, 1, 2, 0, 4}) {
      if (i < p.length && !p[i].isBlank()) {
        parts.add(p[i].trim());
      }
    }
    return String.join(" ", parts);
  }

  public static String contextDetails(Attributes h) {
    return contextDetails(h, true);
  }

  /**
   * "ID x  |  born YYYY-MM-DD  |  sex  |  study YYYY-MM-DD  |  modality"; without identify only
   * sex, study date and modality. Missing values are left out.
   */
  public static String contextDetails(Attributes h, boolean identify) {
    if (h == null) {
      return "";
    }
    List<String> parts = new ArrayList<>();
    if (identify) {
      add(parts, "ID ", h.getString(Tag.PatientID));
      add(parts, "born ", date(h.getString(Tag.PatientBirthDate)));
    }
    add(parts, "", h.getString(Tag.PatientSex));
    add(parts, "study ", date(h.getString(Tag.StudyDate)));
    add(parts, "", h.getString(Tag.Modality));
    return String.join(SEPARATOR, parts);
  }

  private static void add(List<String> parts, String label, String value) {
    if (value != null && !value.isBlank()) {
      parts.add(label + value.trim());
    }
  }

  /** YYYYMMDD -> YYYY-MM-DD; other text is kept. */
  private static String date(String da) {
    if (da == null) {
      return null;
    }
    String d = da.trim();
    return d.length() == 8 && d.chars().allMatch(Character::isDigit)
        ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6) : d;
  }
}
