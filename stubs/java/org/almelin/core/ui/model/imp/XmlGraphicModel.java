/*
 * Plain stand-in for the host platform's graphic model of one image, written so the plug-in can
 * run and be tested.
 */
package org.almelin.core.ui.model.imp;

import org.almelin.core.ui.model.AbstractGraphicModel;
import org.almelin.dicom.codec.DicomImageElement;

/** The drawings of one image; it starts empty (the caller sets it on the image if it wants). */
public class XmlGraphicModel extends AbstractGraphicModel {

  public XmlGraphicModel(DicomImageElement img) {
    // The model keeps no state of the image: its graphics are in image coordinates.
  }
}
