/*
 * Plain stand-in for the host platform's study library (a folder per study on disk, listed in a
 * small catalogue file), written so the plug-in can run and be tested.
 */
package org.almelin.dicom.explorer.library;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.almelin.core.api.gui.util.AppProperties;

/**
 * The library folder: system property {@code study.library}, else {@code <home>/library}. It
 * holds {@code <studyUid>/<sopInstanceUid>.dcm} files and the catalogue {@value #CATALOGUE}, one
 * line a study: {@code <studyUid>=<modality>,<modality>}.
 */
public final class StudyLibrary {

  static final String CATALOGUE = "catalogue.txt";

  /** Guards the catalogue file of every library of this process. */
  private static final Object CATALOGUE_LOCK = new Object();

  private static StudyLibrary instance;

  private final Path folder;
  private final StudyStore store;

  private StudyLibrary(Path folder) {
    this.folder = folder;
    this.store = new StudyStore(this);
  }

  /** The library of the folder configured now (a new one when the configuration changed). */
  public static synchronized StudyLibrary getInstance() {
    Path folder = location();
    if (instance == null || !instance.folder.equals(folder)) {
      instance = new StudyLibrary(folder);
    }
    return instance;
  }

  private static Path location() {
    String path = System.getProperty("study.library");
    File dir = path == null || path.isBlank() ? new File(AppProperties.home(), "library")
        : new File(path);
    return dir.toPath().toAbsolutePath().normalize();
  }

  Path folder() {
    return folder;
  }

  /** The studies of the catalogue whose folder is there, by study UID. */
  public List<CatalogStudy> studies() {
    try {
      List<CatalogStudy> rows = new ArrayList<>();
      synchronized (CATALOGUE_LOCK) {
        readCatalogue().forEach((uid, modalities) -> rows.add(new CatalogStudy(uid, modalities)));
      }
      rows.removeIf(row -> !Files.isDirectory(folderOf(row)));
      return rows;
    } catch (IOException e) {
      throw new UncheckedIOException("The study library catalogue could not be read", e);
    }
  }

  public Path folderOf(CatalogStudy row) {
    return folder.resolve(row.studyUid());
  }

  public StudyStore store() {
    return store;
  }

  /** Adds the modality (if any) to the catalogue row of the study, creating the row if needed. */
  void addModality(String studyUid, String modality) throws IOException {
    synchronized (CATALOGUE_LOCK) {
      Map<String, Set<String>> rows = readCatalogue();
      boolean changed = !rows.containsKey(studyUid);
      Set<String> modalities = rows.computeIfAbsent(studyUid, uid -> new LinkedHashSet<>());
      if (modality != null && !modality.isBlank()) {
        changed |= modalities.add(modality.trim());
      }
      if (!changed) {
        return; // already listed
      }
      StringBuilder text = new StringBuilder("# study library catalogue: studyUid=modalities\n");
      rows.forEach((uid, mods) -> text.append(uid).append('=')
          .append(String.join(",", mods)).append('\n'));
      Files.createDirectories(folder);
      Path temp = Files.createTempFile(folder, "catalogue-", ".tmp");
      try {
        Files.writeString(temp, text, StandardCharsets.UTF_8);
        try {
          Files.move(temp, folder.resolve(CATALOGUE), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
          Files.move(temp, folder.resolve(CATALOGUE), StandardCopyOption.REPLACE_EXISTING);
        }
      } finally {
        Files.deleteIfExists(temp);
      }
    }
  }

  /** Study UID -> modalities, sorted by UID; empty without a catalogue file. */
  private Map<String, Set<String>> readCatalogue() throws IOException {
    Map<String, Set<String>> rows = new TreeMap<>();
    Path file = folder.resolve(CATALOGUE);
    if (!Files.isRegularFile(file)) {
      return rows;
    }
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      int eq = line.indexOf('=');
      String uid = eq < 0 ? line.trim() : line.substring(0, eq).trim();
      if (line.startsWith("#") || !StudyStore.isUid(uid)) {
        continue;
      }
      Set<String> modalities = rows.computeIfAbsent(uid, u -> new LinkedHashSet<>());
      if (eq >= 0) {
        Arrays.stream(line.substring(eq + 1).split(","))
            .map(String::trim)
            .filter(m -> !m.isEmpty())
            .forEach(modalities::add);
      }
    }
    return rows;
  }
}
