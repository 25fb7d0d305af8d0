/*
 * Plain stand-in for the host platform's local DICOM loader (files and folders read into the
 * model), written so the plug-in can run and be tested.
 */
package org.almelin.dicom.explorer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.ui.docking.UIManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.DicomMediaIO;
import org.almelin.dicom.codec.PRSpecialElement;
import org.almelin.dicom.explorer.HangingProtocols.OpeningViewer;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the files (folders: their files, and with recursive their sub-folders too) into the model;
 * files that are not DICOM are skipped. Then, unless NONE, opens on the EDT the series of the first
 * image read, and shows again the images that the presentation states read refer to.
 */
public class LoadLocalDicom implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoadLocalDicom.class);

  private final File[] files;
  private final boolean recursive;
  private final DicomModel model;
  private final OpeningViewer opening;

  public LoadLocalDicom(File[] files, boolean recursive, DicomModel model) {
    this(files, recursive, model, OpeningViewer.ONE_PATIENT);
  }

  public LoadLocalDicom(File[] files, boolean recursive, DicomModel model, OpeningViewer opening) {
    this.files = files == null ? new File[0] : files.clone();
    this.recursive = recursive;
    this.model = model;
    this.opening = opening == null ? OpeningViewer.ONE_PATIENT : opening;
  }

  @Override
  public void run() {
    List<File> all = new ArrayList<>();
    for (File f : files) {
      if (f != null) {
        collect(f, true, all);
      }
    }
    MediaSeries<?> first = null;
    List<PRSpecialElement> prs = new ArrayList<>();
    for (File f : all) {
      MediaSeries<?> series = load(f, prs);
      if (first == null) {
        first = series;
      }
    }
    if (first != null && opening != OpeningViewer.NONE) {
      MediaSeries<?> toOpen = first;
      SwingUtilities.invokeLater(() -> DicomExplorer.openSeries(toOpen));
    }
    if (!prs.isEmpty()) {
      SwingUtilities.invokeLater(() -> showAgain(prs));
    }
  }

  /**
   * As a platform refreshes its views when the model changes: each view showing an image that one
   * of the presentation states references shows that image again.
   */
  private static void showAgain(List<PRSpecialElement> prs) {
    for (ImageViewerPlugin<?> container : UIManager.VIEWER_PLUGINS) {
      for (ViewCanvas<?> view : container.getImagePanels()) {
        if (view.getImage() != null && DicomModel.getPrSpecialElements(view.getSeries(),
            view.getImage()).stream().anyMatch(prs::contains)) {
          view.setFrameIndex(view.getFrameIndex());
        }
      }
    }
  }

  private void collect(File f, boolean given, List<File> out) {
    if (f.isDirectory()) {
      if (given || recursive) {
        File[] entries = f.listFiles();
        if (entries != null) {
          Arrays.sort(entries, Comparator.comparing(File::getName));
          for (File entry : entries) {
            collect(entry, false, out);
          }
        }
      }
    } else if (f.isFile()) {
      out.add(f);
    }
  }

  /** Adds the file to the model; answers the series of an image, else null (a PR joins prs). */
  private MediaSeries<?> load(File f, List<PRSpecialElement> prs) {
    DicomMediaIO io;
    try {
      io = new DicomMediaIO(f);
    } catch (IOException | RuntimeException e) {
      LOGGER.debug("Not read as DICOM: {} ({})", f, e.getMessage());
      return null;
    }
    Attributes h = io.getDicomObject();
    // Presentation states: the SOP classes 1.2.840.10008.5.1.4.1.1.11.x, or Modality PR.
    String sopClass = h.getString(Tag.SOPClassUID, "");
    if (sopClass.startsWith("1.2.840.10008.5.1.4.1.1.11.")
        || "PR".equals(h.getString(Tag.Modality))) {
      PRSpecialElement pr = new PRSpecialElement(io);
      model.addElement(pr);
      prs.add(pr);
      return null;
    }
    if (!h.contains(Tag.PixelData)) {
      LOGGER.debug("Neither image nor presentation state, skipped: {}", f);
      return null;
    }
    model.addElement(new DicomImageElement(io));
    return model.getSeriesNode(h.getString(Tag.SeriesInstanceUID));
  }
}
