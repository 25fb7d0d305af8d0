/*
 * Lists the offered containers with the file extension of each and the title that combo boxes and
 * file filters show.
 */
package org.almelin.dicom.viewer2d.video;

import java.nio.file.Path;
import java.util.Locale;

/** Containers written with H.264 video. */
public enum VideoFormat {
  MP4("mp4", "MP4 video (H.264)"),
  MOV("mov", "QuickTime movie (H.264)");

  private final String extension;
  private final String title;

  VideoFormat(String extension, String title) {
    this.extension = extension;
    this.title = title;
  }

  public String extension() {
    return extension;
  }

  public String title() {
    return title;
  }

  /**
   * Case-insensitive, so "clip.MP4" is kept under MP4, while "clip.mov" becomes "clip.mov.mp4".
   */
  public Path withExtension(Path file) {
    String name = file.getFileName().toString();
    if (name.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
      return file;
    }
    return file.resolveSibling(name + "." + extension);
  }

  @Override
  public String toString() {
    return title;
  }
}
