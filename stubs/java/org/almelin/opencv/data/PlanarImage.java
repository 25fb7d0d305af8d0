/*
 * Plain stand-in for the host platform's planar image (an image held in an OpenCV Mat), written so
 * the plug-in can run and be tested.
 */
package org.almelin.opencv.data;

import org.opencv.core.Mat;

public class PlanarImage {

  private static boolean nativesLoaded;

  private final Mat mat;

  public PlanarImage(Mat mat) {
    this.mat = mat;
  }

  /** Loads the OpenCV natives of this machine once; call it before any Mat is made. */
  public static synchronized void loadNatives() {
    if (!nativesLoaded) {
      nu.pattern.OpenCV.loadLocally();
      nativesLoaded = true;
    }
  }

  public Mat toMat() {
    return mat;
  }

  public int width() {
    return mat.cols();
  }

  public int height() {
    return mat.rows();
  }
}
