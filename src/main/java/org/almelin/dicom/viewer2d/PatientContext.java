/*
 * Builds the patient line from a DICOM header: no header gives the empty NONE, anonymity shows the
 * hidden text without a name, and otherwise the name and details are shown, with a count appended
 * when several patients are on screen.
 */
package org.almelin.dicom.viewer2d;

import org.dcm4che3.data.Attributes;
import org.almelin.dicom.codec.utils.DicomFileLabel;

/**
 * What the compact patient line beside the view should say — the name, or the generic
 * text once anonymity is switched on.
 */
record PatientContext(String name, String details, boolean namesPatient) {

  static final PatientContext NONE = new PatientContext("", "", false);

  static PatientContext of(Attributes header, boolean anonymize, int patientsOnScreen) {
    if (header == null) {
      return NONE;
    }
    if (anonymize) {
      return new PatientContext(
          Messages.getString("PatientContext.hidden"),
          DicomFileLabel.contextDetails(header, false),
          false);
    }
    String name = DicomFileLabel.contextName(header);
    String details = DicomFileLabel.contextDetails(header);
    // With 3 patients on screen, "  |  " and the several-patients text formatted with 3 are
    // appended to the details.
    if (patientsOnScreen > 1) {
      details += "  |  " + Messages.getString("PatientContext.several").formatted(patientsOnScreen);
    }
    if (name.isBlank()) {
      return new PatientContext(Messages.getString("PatientContext.noName"), details, false);
    }
    // namesPatient is true only when a non-blank name is shown and at most one patient is on
    // screen.
    return new PatientContext(name, details, patientsOnScreen <= 1);
  }
}
