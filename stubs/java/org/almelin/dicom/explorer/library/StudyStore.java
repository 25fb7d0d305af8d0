/*
 * Plain stand-in for the host platform's study store (reads headers and files derived instances
 * into the study library), written so the plug-in can run and be tested.
 */
package org.almelin.dicom.explorer.library;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StudyStore {

  private static final Logger LOGGER = LoggerFactory.getLogger(StudyStore.class);

  /** Writes one DICOM file at the given path. */
  @FunctionalInterface
  public interface Writer {
    void write(Path file) throws IOException;
  }

  /** An instance kept in the library. */
  public record StoredInstance(String studyUid, String sopInstanceUid, Path file) {}

  /** The outcome of a save. */
  public record Saved(StoredInstance instance) {}

  private final StudyLibrary library;

  StudyStore(StudyLibrary library) {
    this.library = library;
  }

  /** The data set of the file, or null when it is not DICOM or cannot be read. */
  public static Attributes readHeader(Path file) {
    if (file == null || !Files.isRegularFile(file)) {
      return null;
    }
    try (DicomInputStream in = new DicomInputStream(file.toFile())) {
      return in.readDataset();
    } catch (IOException | RuntimeException e) {
      LOGGER.debug("Not a readable DICOM file: {} ({})", file, e.getMessage());
      return null;
    }
  }

  /**
   * Lets writer write a file into the library, then files it as
   * {@code <library>/<studyUid>/<sopInstanceUid>.dcm} and adds its modality to the catalogue. On
   * failure nothing is left behind and the exception goes to the caller.
   */
  public Saved saveDerived(Writer writer) throws IOException {
    Path root = library.folder();
    Files.createDirectories(root);
    Path temp = Files.createTempFile(root, "derived-", ".tmp");
    Path moved = null;
    try {
      writer.write(temp);
      Attributes header = readHeader(temp);
      if (header == null) {
        throw new IOException("The written file is not readable DICOM");
      }
      String study = header.getString(Tag.StudyInstanceUID);
      String sop = header.getString(Tag.SOPInstanceUID);
      if (!isUid(study) || !isUid(sop)) {
        throw new IOException("The written file has no valid study or SOP instance UID");
      }
      Path dir = Files.createDirectories(root.resolve(study));
      Path target = dir.resolve(sop + ".dcm");
      try {
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
      }
      moved = target;
      library.addModality(study, header.getString(Tag.Modality));
      return new Saved(new StoredInstance(study, sop, target));
    } catch (IOException | RuntimeException e) {
      try {
        Files.deleteIfExists(temp);
        if (moved != null) {
          Files.deleteIfExists(moved);
        }
      } catch (IOException suppressed) {
        e.addSuppressed(suppressed);
      }
      throw e;
    }
  }

  /** A DICOM UID (digits and dots), safe as a file name. */
  static boolean isUid(String uid) {
    return uid != null && uid.length() <= 64 && uid.matches("[0-9]+(\\.[0-9]+)*");
  }
}
