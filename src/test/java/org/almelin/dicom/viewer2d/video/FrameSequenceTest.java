/*
 * Checks that VideoRecorder.encode leaves no output file when a recording is cancelled or a frame
 * fails, and checks the FrameSequence and VideoFormat rules for angles, slice strides, limits and
 * extensions.
 */
package org.almelin.dicom.viewer2d.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FrameSequenceTest {

  @TempDir
  Path temp;

  @Test
  void aCancelledOrFailedRecordingLeavesNoFile() throws Exception {
    Path file = temp.resolve("cancelled.mov");
    AtomicBoolean cancelled = new AtomicBoolean();
    BufferedImage frame = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    // The frame source sets the shared flag when asked for index 2, so the cancel arrives mid-run;
    // encode then returns null and no file may remain.
    assertNull(VideoRecorder.encode(file, VideoFormat.MOV, 10, 5, i -> {
      if (i == 2) {
        cancelled.set(true);
      }
      return frame;
    }, cancelled, null));
    assertFalse(Files.exists(file));
    Exception failed = assertThrows(Exception.class, () -> VideoRecorder.encode(file,
        VideoFormat.MOV, 10, 5, i -> i == 1 ? null : frame, new AtomicBoolean(), null));
    // The source gives null for index 1, yet the message names Frame 2, so the error counts frames
    // from one.
    assertTrue(failed.getMessage().contains("Frame 2"), failed.getMessage());
    assertFalse(Files.exists(file));
  }

  /** The rules of the frame maths: whole turns loop, strides keep both ends, limits hold. */
  @Test
  void frameSequenceRules() {
    double[] loop = FrameSequence.rotationAngles(-720, 8);
    // -720 over 8 frames is -90 per frame; the last angle is -630, not -720, because a whole turn
    // would repeat the first frame.
    assertEquals(-90, loop[1], 1e-9);
    assertEquals(-630, loop[7], 1e-9);
    assertArrayEquals(new double[] {0, 0, 0}, FrameSequence.rotationSteps(0, 3), 1e-9);
    // Going from 10 down to 1 in steps of 4 gives 10, 6, 2, and the end 1 is still added though it
    // is off the stride.
    assertArrayEquals(new int[] {10, 6, 2, 1}, FrameSequence.sliceIndices(10, 1, 4));
    assertArrayEquals(new int[] {3}, FrameSequence.sliceIndices(3, 3, 2));
    assertThrows(IllegalArgumentException.class, () -> FrameSequence.sliceIndices(1, 2, 0));
    assertThrows(IllegalArgumentException.class,
        () -> FrameSequence.sliceIndices(1, FrameSequence.MAX_FRAMES + 1, 1));
    assertThrows(IllegalArgumentException.class, () -> FrameSequence.durationSeconds(3, 0));
    // A different extension is kept and .mp4 appended; a matching one in another case stays
    // unchanged.
    assertEquals(Path.of("scan.mov.mp4"), VideoFormat.MP4.withExtension(Path.of("scan.mov")));
    assertEquals(Path.of("scan.MP4"), VideoFormat.MP4.withExtension(Path.of("scan.MP4")));
  }
}
