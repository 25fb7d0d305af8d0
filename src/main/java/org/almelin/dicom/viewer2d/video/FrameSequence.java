package org.almelin.dicom.viewer2d.video;

/**
 * The timing maths of the export, free of any GUI so as to stay testable.
 *
 * <p>A rotation by a whole number of turns loops back to its start, so its amplitude is divided by
 * n and the frame back at the start angle is left out: a repeated frame would make the loop
 * stutter once per period. Any other rotation is divided by n-1, so its last frame sits at the
 * requested angle. 0° is the degenerate case and is divided by n-1.
 */
public final class FrameSequence {

  public static final int MAX_FRAMES = 6000;

  private FrameSequence() {}

  /** Angle of each frame of a rotation; the first frame is at 0°. */
  public static double[] rotationAngles(double degrees, int frames) {
    checkFrames(frames);
    if (!Double.isFinite(degrees)) {
      throw new IllegalArgumentException("Invalid rotation angle");
    }
    double[] angles = new double[frames];
    // A single frame stays at 0°, which also keeps frames - 1 from being a zero divisor.
    if (frames == 1) {
      return angles;
    }
    // Whole turns in either direction, such as 720° or -360°, leave a remainder within 1e-9 of
    // zero.
    boolean loop =
        degrees != 0.0 && Math.abs(Math.IEEEremainder(degrees, 360.0)) < 1e-9;
    // 360° over 72 frames gives 5° steps ending at 355°; 90° over 10 frames gives 10° steps ending
    // at 90°.
    double step = degrees / (loop ? frames : frames - 1);
    for (int i = 0; i < frames; i++) {
      angles[i] = step * i;
    }
    return angles;
  }

  /** Incremental angle to apply before drawing each frame: frame 0 is the reference, worth 0. */
  public static double[] rotationSteps(double degrees, int frames) {
    double[] angles = rotationAngles(degrees, frames);
    double[] steps = new double[frames];
    for (int i = 1; i < frames; i++) {
      steps[i] = angles[i] - angles[i - 1];
    }
    return steps;
  }

  /**
   * The slice positions of a range walked at a stride. The last slice is added when the stride
   * misses it, so the range ends are always exported.
   */
  public static int[] sliceIndices(int first, int last, int step) {
    if (step < 1) {
      throw new IllegalArgumentException("The step must be at least 1");
    }
    int span = Math.abs(last - first);
    // Example: 1 to 10 at stride 4 walks 1, 5, 9, then 10 is added, four frames in all.
    int count = span / step + 1;
    boolean addLast = span % step != 0;
    int total = count + (addLast ? 1 : 0);
    checkFrames(total);
    // A range given from high to low is walked downwards.
    int dir = last >= first ? 1 : -1;
    int[] indices = new int[total];
    for (int i = 0; i < count; i++) {
      indices[i] = first + dir * i * step;
    }
    if (addLast) {
      indices[total - 1] = last;
    }
    return indices;
  }

  public static double durationSeconds(int frames, int fps) {
    if (fps < 1) {
      throw new IllegalArgumentException("Invalid frame rate");
    }
    return (double) frames / fps;
  }

  private static void checkFrames(int frames) {
    if (frames < 1 || frames > MAX_FRAMES) {
      throw new IllegalArgumentException(
          "A video has 1 to " + MAX_FRAMES + " frames, not " + frames);
    }
  }
}
