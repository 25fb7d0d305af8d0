package org.almelin.dicom.viewer2d;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.TagW;
import org.almelin.core.ui.editor.SeriesViewerEvent;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ReviewToolRow;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.core.ui.model.AbstractGraphicModel;
import org.almelin.core.ui.model.GraphicModel;
import org.almelin.core.ui.model.graphic.Graphic;
import org.almelin.core.ui.model.imp.XmlGraphicModel;
import org.almelin.core.util.LangUtil;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.PRSpecialElement;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.HangingProtocols;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.library.CatalogStudy;
import org.almelin.dicom.explorer.library.StudyLibrary;
import org.almelin.dicom.explorer.library.StudyStore;
import org.almelin.dicom.explorer.pr.DicomPrSerializer;
import org.almelin.dicom.explorer.pr.PrGraphicUtil;

/**
 * Keeps the measurements and markings drawn on the images: written as a DICOM Presentation State
 * (the "PR" files on disk) and read back here when the study is reopened.
 *
 * <p>Only presentation states carrying our content label ({@link #isOurs}) are ever restored or
 * reused; any other presentation state is left alone.
 */
public final class SavedMarks {

  private static final Logger LOGGER = LoggerFactory.getLogger(SavedMarks.class);

  /** Content label written on everything we save. */
  public static final String LABEL = "AO_MARKS";

  /** Series description of the marks series — see {@link #label}. */
  static final String SERIES_DESCRIPTION = "Marks (Sample Clinic)";

  /**
   * Written into ContentDescription by label; isOurs never looks at it.
   */
  static final String CONTENT_DESCRIPTION = "Marks saved in Sample Clinic Viewer";

  /** Series number of the marks series. */
  static final int SERIES_NUMBER = 9100;

  /** SOP Instance UID of the marks last restored or saved, per image. */
  private static final Map<DicomImageElement, String> held =
      Collections.synchronizedMap(new WeakHashMap<>());

  /** What we fitted in, so that next time we can take exactly that off again. */
  private static final Map<DicomImageElement, List<Graphic>> restoredGraphics =
      Collections.synchronizedMap(new WeakHashMap<>());

  private SavedMarks() {}

  /** Stamped by us, or not ours. */
  public static boolean isOurs(Attributes pr) {
    // Only ContentLabel decides ownership, so changing LABEL leaves every earlier save
    // unrecognised.
    return pr != null && LABEL.equals(pr.getString(Tag.ContentLabel));
  }

  public static boolean isOurs(PRSpecialElement pr) {
    // An element without a reader counts as not ours.
    return pr != null && pr.getMediaReader() != null && isOurs(pr.getMediaReader().getDicomObject());
  }

  /** The newest of our own presentation states in a newest-first list. */
  static Optional<PRSpecialElement> newest(List<PRSpecialElement> newestFirst) {
    // findFirst relies on the caller passing the list newest first; any other order picks an older
    // save.
    return newestFirst.stream().filter(SavedMarks::isOurs).findFirst();
  }

  /** Stamps the presentation state with our label, descriptions and series number. */
  static void label(Attributes pr) {
    pr.setString(Tag.ContentLabel, VR.CS, LABEL);
    pr.setString(Tag.ContentDescription, VR.LO, CONTENT_DESCRIPTION);
    pr.setString(Tag.SeriesDescription, VR.LO, SERIES_DESCRIPTION);
    pr.setInt(Tag.SeriesNumber, VR.IS, SERIES_NUMBER);
  }

  /**
   * Show the drawings saved for this image again. Replaces what the previous restore of this same
   * image put there, never piles up. When the series has no saved marks, the study library is
   * looked up instead.
   */
  static void restore(ViewCanvas<DicomImageElement> view, MediaSeries<DicomImageElement> series) {
    DicomImageElement img = view.getImage();
    if (img == null || series == null) {
      return;
    }
    // A newer presentation state without our label is passed over in favour of our older one.
    Optional<PRSpecialElement> pr = newest(DicomModel.getPrSpecialElements(series, img));
    if (pr.isEmpty()) {
      // The library lookup runs in the background and is not awaited; a later restore picks up
      // what it loads.
      fetchFromLibrary(series, img);
      return;
    }
    Attributes dcm = pr.get().getMediaReader().getDicomObject();
    String sop = dcm.getString(Tag.SOPInstanceUID);
    // Nothing is done if this SOP was already restored or saved for the image. Repeated restores
    // therefore never stack graphics, and a file just saved is not applied over the live drawings.
    if (sop == null || sop.equals(held.get(img))) {
      return;
    }
    GraphicModel saved = PrGraphicUtil.getPresentationModel(dcm);
    // Recorded before the null check, so a presentation state that yields no model is not tried
    // again for this image.
    held.put(img, sop);
    if (saved == null) {
      return;
    }
    GraphicModel model = view.getGraphicManager();
    // Only graphics from the previous restore are taken off; graphics drawn by hand are not in
    // this list and stay.
    List<Graphic> previous = restoredGraphics.remove(img);
    if (previous != null) {
      previous.forEach(model::removeGraphic);
    }
    List<Graphic> added = new ArrayList<>();
    for (Graphic graphic : saved.getModels()) {
      AbstractGraphicModel.addGraphicToModel(view, null, graphic);
      added.add(graphic);
    }
    restoredGraphics.put(img, added);
    view.getJComponent().repaint();
  }

  /**
   * Studies already looked up in the library. Marks found there are loaded into the session's
   * model, and the next restore picks them up like a fresh save.
   */
  private static final Set<String> lookedUp = ConcurrentHashMap.newKeySet();

  static void fetchFromLibrary(MediaSeries<DicomImageElement> series, DicomImageElement img) {
    // Both a study UID and a DicomModel are needed; otherwise nothing is looked up.
    String study = (String) TagD.getTagValue(img, Tag.StudyInstanceUID, String.class);
    if (study == null || !(series.getTagValue(TagW.ExplorerModel) instanceof DicomModel model)) {
      return;
    }
    // lookedUp is never cleared, so each study is searched at most once per run, even when the
    // search found nothing or failed.
    if (!lookedUp.add(study)) {
      return; // one library lookup per study
    }
    // The folder scan and header reads stay off the calling thread.
    Thread.ofVirtual()
        .name("saved-marks-lookup")
        .start(
            () -> {
              List<File> found = marksInLibrary(study);
              if (!found.isEmpty()) {
                DicomModel.LOADING_EXECUTOR.execute(
                    new LoadLocalDicom(
                        found.toArray(File[]::new),
                        false,
                        model,
                        HangingProtocols.OpeningViewer.NONE));
              }
            });
  }

  /**
   * Scans only the folders of library studies with this UID that contain "PR". Every candidate
   * header is read, but the content label check keeps anybody else's presentation state away.
   */
  private static List<File> marksInLibrary(String study) {
    List<File> found = new ArrayList<>();
    try {
      StudyLibrary library = StudyLibrary.getInstance();
      for (CatalogStudy row : library.studies()) {
        // Rows of other studies, and rows whose modalities do not include PR, are skipped without
        // touching the disk.
        if (!study.equals(row.studyUid()) || !row.modalities().contains("PR")) {
          continue;
        }
        try (Stream<Path> files = Files.list(library.folderOf(row))) {
          for (Path file : files.filter(Files::isRegularFile).toList()) {
            Attributes header = StudyStore.readHeader(file);
            // A header that cannot be read, a file that is not PR, and a presentation state
            // without our label are all left out.
            if (header != null && "PR".equals(header.getString(Tag.Modality)) && isOurs(header)) {
              found.add(file.toFile());
            }
          }
        }
      }
    } catch (IOException | RuntimeException e) {
      // Any failure ends the whole scan; files found before it are still returned.
      LOGGER.warn("Saved marks could not be looked up in the study library", e);
    }
    return found;
  }

  /** Number of images saved and failed, and the last error message. */
  record Outcome(int saved, int failed, String problem) {}

  /**
   * Writes the drawings of every image of the shown series to the study library and loads the
   * written files into the session.
   */
  static Outcome save(ImageViewerPlugin<DicomImageElement> container) {
    // A series shown in several panels is saved once, in panel order.
    Set<MediaSeries<DicomImageElement>> seriesList = new LinkedHashSet<>();
    for (ViewCanvas<DicomImageElement> canvas : container.getImagePanels()) {
      if (canvas.getSeries() != null) {
        seriesList.add(canvas.getSeries());
      }
    }
    // one marks series per study, reusing the series of earlier saved marks
    Map<String, String> seriesOfStudy = new HashMap<>();
    List<File> stored = new ArrayList<>();
    int failed = 0;
    String problem = null;
    DicomModel model = null;
    for (MediaSeries<DicomImageElement> series : seriesList) {
      // Every image of the series is saved, not only the image on screen.
      for (DicomImageElement img : series.copyOfMedias(null, null)) {
        GraphicModel marks = (GraphicModel) img.getTagValue(TagW.PresentationModel);
        boolean has = marks != null && marks.hasSerializableGraphics();
        // An image with a held SOP but no drawings left is still written, so the emptied state
        // replaces the older save.
        if (!has && !held.containsKey(img)) {
          continue; // never marked — nothing to write
        }
        // an image whose earlier marks were removed gets an empty model written
        GraphicModel source = marks != null ? marks : (GraphicModel) new XmlGraphicModel(img);
        String study = (String) TagD.getTagValue(img, Tag.StudyInstanceUID, String.class);
        // One series UID per study, taken from the first image processed. A missing study UID
        // becomes the key "null", so all such images share one series.
        String seriesUid = seriesOfStudy.computeIfAbsent(
            String.valueOf(study), s -> (String) marksSeries(series, img).orElseGet(UIDUtils::createUID));
        // Every save is a new instance, so the newest file is the one restored.
        String sop = UIDUtils.createUID();
        try {
          Path file = write(source, img, seriesUid, sop);
          // Holding the new SOP makes the coming reload leave the live drawings alone. Dropping
          // restoredGraphics stops a later restore from removing graphics the user has now saved.
          held.put(img, sop);
          restoredGraphics.remove(img);
          stored.add(file.toFile());
          // All written files are loaded into the model of the last series saved without error.
          if (series.getTagValue(TagW.ExplorerModel) instanceof DicomModel m) {
            model = m;
          }
        } catch (IOException | RuntimeException e) {
          // One failing image does not stop the others; only the last error message is kept.
          failed++;
          problem = e.getMessage();
          LOGGER.error("Marks not saved on one image", e);
        }
      }
    }
    // Nothing is loaded when no file was written or no DicomModel was found.
    if (model != null && !stored.isEmpty()) {
      DicomModel.LOADING_EXECUTOR.execute(
          new LoadLocalDicom(
              stored.toArray(File[]::new),
              false,
              model,
              HangingProtocols.OpeningViewer.NONE));
    }
    return new Outcome(stored.size(), failed, problem);
  }

  /** Saves and always tells the operator the result (also: nothing saved). */
  static void saveAndTell(ImageViewerPlugin<DicomImageElement> container) {
    if (container == null) {
      return;
    }
    Outcome outcome = save(container);
    String title = Messages.getString("SavedMarks.title");
    Component parent = container.getComponent();
    // Any failure shows the error dialog, even when other images were saved.
    if (outcome.failed() > 0) {
      JOptionPane.showMessageDialog(parent,
          Messages.getString("SavedMarks.failed").formatted(outcome.failed(), outcome.problem()),
          title, JOptionPane.ERROR_MESSAGE);
    } else if (outcome.saved() == 0) {
      JOptionPane.showMessageDialog(parent, Messages.getString("SavedMarks.none"),
          title, JOptionPane.INFORMATION_MESSAGE);
    } else {
      JOptionPane.showMessageDialog(parent,
          Messages.getString("SavedMarks.saved").formatted(outcome.saved()),
          title, JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * The series UID of our newest saved marks for this image, so that a repeated save goes into
   * the same series. Only our own presentation states count.
   */
  private static Optional<String> marksSeries(MediaSeries<DicomImageElement> series,
      DicomImageElement img) {
    return newest(DicomModel.getPrSpecialElements(series, img)).map(
        pr -> pr.getMediaReader().getDicomObject().getString(Tag.SeriesInstanceUID));
  }

  /** Writes one labelled presentation state into the study library and returns its file. */
  private static Path write(GraphicModel marks, DicomImageElement img, String seriesUid,
      String sop) throws IOException {
    return StudyLibrary.getInstance()
        .store()
        .saveDerived(
            file -> {
              // A null result is turned into an IOException, so save counts the image as failed.
              if (DicomPrSerializer.writeLabelled(
                      marks, img, file.toFile(), seriesUid, sop, SavedMarks::label)
                  == null) {
                throw new IOException("The marks could not be written");
              }
            })
        .instance()
        .file();
  }

  /** Two entries in the image's right-click menu: save (Ctrl+S) and hide/show drawings (D). */
  static void addMenuItems(JPopupMenu menu, EventManager eventManager) {
    // The container at menu-build time only sets enablement and the tick; both actions look up the
    // selected container again when clicked.
    ImageViewerPlugin<DicomImageElement> container = eventManager.getSelectedView2dContainer();
    menu.addSeparator();
    JMenuItem save = new JMenuItem(Messages.getString("SavedMarks.save"));
    save.setAccelerator(
        KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
    save.addActionListener(e -> saveAndTell(eventManager.getSelectedView2dContainer()));
    save.setEnabled(container != null);
    menu.add(save);
    JCheckBoxMenuItem show = new JCheckBoxMenuItem(Messages.getString("SavedMarks.show"), shown(container));
    // Plain D, no modifier key.
    show.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, 0));
    show.addActionListener(e -> setShown(eventManager.getSelectedView2dContainer(), show.isSelected()));
    show.setEnabled(container != null);
    menu.add(show);
  }

  /** Only the selected image's setting is asked; shown when there is none. */
  static boolean shown(ImageViewerPlugin<DicomImageElement> container) {
    ViewCanvas<DicomImageElement> view = container == null ? null : container.getSelectedViewCanvas();
    // A view with no DRAWINGS value counts as showing its drawings.
    return view == null || LangUtil.nullToTrue((Boolean) view.getActionValue(ActionW.DRAWINGS.cmd()));
  }

  /** Hide or show drawings for every image of the container at once. */
  static void setShown(ImageViewerPlugin<DicomImageElement> container, boolean visible) {
    if (container == null) {
      return;
    }
    for (ViewCanvas<DicomImageElement> canvas : container.getImagePanels()) {
      // Every panel of the container is switched, not only the selected one.
      canvas.setDrawingsVisibility(visible);
    }
    // let the listeners follow what has just been switched
    ViewCanvas<DicomImageElement> view = container.getSelectedViewCanvas();
    if (view != null) {
      // The event is fired only when a view is selected.
      EventManager.getInstance()
          .fireSeriesViewerListeners(
              new SeriesViewerEvent(
                  container,
                  view.getSeries(),
                  view.getImage(),
                  SeriesViewerEvent.EVENT.SELECT_VIEW));
    }
  }

  /**
   * A dark-green note at the top of the view while the drawings of this view are hidden, unless
   * everything is hidden.
   */
  static void paintHiddenNote(ViewCanvas<DicomImageElement> view, Graphics2D g2d) {
    // The note is drawn only when this view's drawings are hidden and not everything is hidden.
    if (ReviewToolRow.drawingsShown(view) || ReviewToolRow.allHidden(view)) {
      return;
    }
    String text = Messages.getString("SavedMarks.hidden");
    g2d.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    FontMetrics fm = g2d.getFontMetrics();
    int pad = GuiUtils.getScaleLength(6);
    // Example at scale 1: text 100 wide, pad 6 gives w = 112; in an 800-wide view, x = 344.
    int w = fm.stringWidth(text) + 2 * pad;
    int h = fm.getHeight() + pad;
    int x = (view.getJComponent().getWidth() - w) / 2;
    int y = GuiUtils.getScaleLength(28);
    // Alpha 230 of 255 keeps the note nearly opaque over the image.
    g2d.setColor(new Color(3, 69, 55, 230));
    // Arc size equal to the height gives the note fully rounded ends.
    g2d.fillRoundRect(x, y, w, h, h, h);
    g2d.setColor(Color.WHITE);
    // h adds one pad to the font height, so the text sits pad/2 below the top with pad/2 left
    // under it.
    g2d.drawString(text, x + pad, y + pad / 2 + fm.getAscent());
  }
}
