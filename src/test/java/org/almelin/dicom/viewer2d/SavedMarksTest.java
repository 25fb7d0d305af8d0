/*
 * Tests saving, restoring and hiding marks on a new copy of a prior study. Each test rewrites the
 * study's files under a new Study Instance UID and points the study.library property at a
 * temporary folder, so no earlier library entry or loaded study can match. open loads the copy
 * into a new DicomModel as a new run would, and draw adds a line on a frame. The assertions read
 * back the library's files, the session's presentation states and the graphics on each frame.
 * Saved files come back into the session asynchronously, so those counts are awaited with waitFor
 * and not checked at once.
 */
package org.almelin.dicom.viewer2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.core.ui.editor.image.ViewTransferHandler;
import org.almelin.core.ui.model.AbstractGraphicModel;
import org.almelin.core.ui.model.graphic.LineGraphic;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.PRSpecialElement;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.HangingProtocols;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.library.StudyLibrary;
import org.almelin.dicom.explorer.library.StudyStore;
import org.almelin.dicom.explorer.pr.DicomPrSerializer;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved marks on a copy of the prior study under a new study UID: a study no run has seen. */
class SavedMarksTest {

  @TempDir
  Path temp;
  ImageViewerPlugin<DicomImageElement> container;
  ViewCanvas<DicomImageElement> view;
  /**
   * JUnit makes a new instance for every test, so each test gets a study UID of its own.
   */
  String study = UIDUtils.createUID();
  File[] copy;

  @BeforeEach
  void start() throws Exception {
    container = TestViewer.start();
    // Set before anything is saved, so the library writes under the temporary folder; stop clears
    // it after each test.
    System.setProperty("study.library", temp.resolve("library").toString());
    List<File> files = new ArrayList<>();
    try (Stream<Path> prior = Files.list(TestViewer.STUDIES.resolve("2.25.100002/1"))) {
      for (Path file : prior.sorted().toList()) {
        Attributes fmi;
        Attributes data;
        // The file meta information is read and written back unchanged; only the dataset's Study
        // Instance UID changes.
        try (DicomInputStream in = new DicomInputStream(file.toFile())) {
          fmi = in.readFileMetaInformation();
          data = in.readDataset();
        }
        data.setString(Tag.StudyInstanceUID, VR.UI, study);
        File out = temp.resolve(file.getFileName()).toFile();
        // Each copy keeps its file name in the temporary folder, so the copies sort in the same
        // order as the prior study's files.
        try (DicomOutputStream dos = new DicomOutputStream(out)) {
          dos.writeDataset(fmi, data);
        }
        files.add(out);
      }
    }
    copy = files.toArray(File[]::new);
    view = TestViewer.onEdt(() -> {
      // One selected pane, which open later gives the copy.
      container.setLayoutModel(ImageViewerPlugin.LAYOUTS.get(0));
      container.setSelectedImagePane(container.getImagePanels().get(0));
      return container.getImagePanels().get(0);
    });
  }

  @AfterEach
  void stop() {
    System.clearProperty("study.library");
  }

  /** A new model with the copy, shown in the view: as a new run opening the study. */
  @SuppressWarnings("unchecked")
  DicomModel open() throws Exception {
    DicomModel model = new DicomModel();
    // The loader runs on the calling thread, so the model holds the study once run returns.
    new LoadLocalDicom(copy, false, model, HangingProtocols.OpeningViewer.NONE).run();
    // Takes the study's first series.
    MediaSeriesGroup series = model.getChildren(model.getStudyNode(study)).iterator().next();
    TestViewer.onEdt(() -> {
      view.setSeries((MediaSeries<DicomImageElement>) series);
      return null;
    });
    return model;
  }

  void draw(int frame, double x) throws Exception {
    TestViewer.onEdt(() -> {
      view.setFrameIndex(frame);
      // The line goes on the frame just selected and runs from (x, 10) to (x + 20, 40), so
      // different x values give different lines.
      AbstractGraphicModel.addGraphicToModel(view, null,
          new LineGraphic(new Point2D.Double(x, 10), new Point2D.Double(x + 20, 40)));
      return null;
    });
  }

  int linesOn(int frame) throws Exception {
    return TestViewer.onEdt(() -> {
      view.setFrameIndex(frame);
      // Counts the graphic models after moving to the frame, which shows what restore put on that
      // image.
      return view.getGraphicManager().getModels().size();
    });
  }

  List<Path> library() throws Exception {
    // Lists the files in the study's folder in the library, sorted by path; Files.list throws if
    // nothing has been saved yet.
    try (Stream<Path> files = Files.list(temp.resolve("library").resolve(study))) {
      return files.sorted().toList();
    }
  }

  /** Presentation states in the session for that image; the view is left as it is. */
  int prs(DicomModel model, int frame) throws Exception {
    return TestViewer.onEdt(() -> DicomModel.getPrSpecialElements(view.getSeries(),
        view.getSeries().getMedia(frame)).size());
  }

  @Test
  void saveWritesLabelledStatesIntoTheLibraryAndReusesTheirSeries() throws Exception {
    DicomModel model = open();
    draw(0, 5);
    draw(3, 30);
    // Lines on frames 0 and 3 give two saved states and no failure.
    SavedMarks.Outcome first = TestViewer.onEdt(() -> SavedMarks.save(container));
    assertEquals(new SavedMarks.Outcome(2, 0, null), first);
    // The library holds one file per image that has marks.
    assertEquals(2, library().size(), library().toString());
    for (Path file : library()) {
      Attributes pr = StudyStore.readHeader(file);
      assertTrue(SavedMarks.isOurs(pr));
      assertEquals("PR", pr.getString(Tag.Modality));
      // The external dcmdump program must read each file with exit code 0. Its output must contain
      // a polyline and the AO_MARKS label, and must not contain "W:".
      Process dump = new ProcessBuilder("dcmdump", file.toString()).redirectErrorStream(true)
          .start();
      String text = new String(dump.getInputStream().readAllBytes());
      assertEquals(0, dump.waitFor(), text);
      assertTrue(text.contains("POLYLINE") && text.contains("AO_MARKS") && !text.contains("W:"),
          text);
    }
    // the written files come back into the session
    TestViewer.waitFor(() -> prs(model, 3) == 1);
    draw(3, 50);
    TestViewer.onEdt(() -> SavedMarks.save(container));
    TestViewer.waitFor(() -> prs(model, 3) == 2);
    List<PRSpecialElement> saved = TestViewer.onEdt(() ->
        DicomModel.getPrSpecialElements(view.getSeries(), view.getImage()));
    // The second save on frame 3 reuses the first one's series, so both states of that image share
    // one Series Instance UID.
    assertEquals(series(saved.get(0)), series(saved.get(1)));
    // Frame 3 shows both lines, the earlier one and the new one.
    assertEquals(2, linesOn(3));
  }

  static String series(PRSpecialElement pr) {
    return pr.getMediaReader().getDicomObject().getString(Tag.SeriesInstanceUID);
  }

  @Test
  void nothingDrawnSavesNothingAndAnUnwritableImageFails() throws Exception {
    open();
    // With nothing drawn, the outcome is 0 saved, 0 failed and no problem.
    assertEquals(new SavedMarks.Outcome(0, 0, null),
        TestViewer.onEdt(() -> SavedMarks.save(container)));
    draw(1, 5);
    // A regular file in the library path means the folder cannot be created, so the one image with
    // a line fails and the outcome carries a problem.
    Path notAFolder = Files.writeString(temp.resolve("file"), "x");
    System.setProperty("study.library", notAFolder.resolve("library").toString());
    SavedMarks.Outcome outcome = TestViewer.onEdt(() -> SavedMarks.save(container));
    assertEquals(0, outcome.saved());
    assertEquals(1, outcome.failed());
    assertNotNull(outcome.problem());
  }

  @Test
  void restoreTakesOurNewestSaveFromTheLibraryOnceAndNeverPilesUp() throws Exception {
    // a save of an earlier run: ours with one line, then a newer state of somebody else's
    DicomImageElement image = earlier(2);
    AbstractGraphicModelHolder ours = new AbstractGraphicModelHolder(1);
    // Labelled with SavedMarks.label, this state counts as ours.
    writeToLibrary(ours, image, SavedMarks::label);
    // The pause gives the other state a later time than ours, so going by time alone would pick
    // the other one.
    Thread.sleep(5);
    Path other = writeToLibrary(new AbstractGraphicModelHolder(3), image,
        pr -> pr.setString(Tag.ContentLabel, VR.CS, "OTHER"));

    // the library gives ours; the newer one of somebody else's is in the session too
    DicomModel model = open();
    // Opening loads our state for frame 2 from the library.
    TestViewer.waitFor(() -> prs(model, 2) == 1);
    // The other state is then loaded straight into the session, so frame 2 has two states.
    new LoadLocalDicom(new File[] {other.toFile()}, false, model,
        HangingProtocols.OpeningViewer.NONE).run();
    assertEquals(2, prs(model, 2));
    assertEquals(0, linesOn(0));
    // Frame 2 shows our one line and not the other state's three, though the other state is newer.
    assertEquals(1, linesOn(2));
    TestViewer.onEdt(() -> {
      SavedMarks.restore(view, view.getSeries());
      // Restoring twice still leaves one line, because restore does not add the same state a
      // second time.
      SavedMarks.restore(view, view.getSeries());
      return null;
    });
    assertEquals(1, view.getGraphicManager().getModels().size());

    // removing the line and saving writes the emptied state, which wins from now on
    TestViewer.onEdt(() -> {
      view.setFrameIndex(2);
      view.getGraphicManager().removeGraphic(view.getGraphicManager().getModels().get(0));
      // The save comes after the removal, so it writes a state with an empty graphic list.
      return SavedMarks.save(container);
    });
    // Frame 2 now has three states: ours, the other one and the emptied one.
    TestViewer.waitFor(() -> prs(model, 2) == 3);
    PRSpecialElement newest = TestViewer.onEdt(() -> SavedMarks.newest(
        DicomModel.getPrSpecialElements(view.getSeries(), view.getImage())).orElseThrow());
    // The newest state's first annotation holds an empty graphic object sequence.
    assertTrue(newest.getMediaReader().getDicomObject().getSequence(Tag.GraphicAnnotationSequence)
        .get(0).getSequence(Tag.GraphicObjectSequence).isEmpty());
    // Frame 2 now shows nothing, because the emptied save is the newest of ours.
    assertEquals(0, linesOn(2));
  }

  @Test
  void marksOfAnEarlierRunShowOnOpeningAndANewSaveKeepsThem() throws Exception {
    writeToLibrary(new AbstractGraphicModelHolder(2), earlier(0), SavedMarks::label);
    DicomModel model = open();
    // the first image shows them once the library's files are loaded, with no scrolling
    TestViewer.waitFor(() -> view.getGraphicManager().getModels().size() == 2);
    draw(0, 60);
    // A line added to the two restored ones is saved, so the newest state must hold all three.
    TestViewer.onEdt(() -> SavedMarks.save(container));
    TestViewer.waitFor(() -> prs(model, 0) == 2);
    PRSpecialElement newest = TestViewer.onEdt(() -> SavedMarks.newest(
        DicomModel.getPrSpecialElements(view.getSeries(), view.getImage())).orElseThrow());
    assertEquals(3, newest.getMediaReader().getDicomObject()
        .getSequence(Tag.GraphicAnnotationSequence).get(0).getSequence(Tag.GraphicObjectSequence)
        .size());
  }

  /** Image n of the copy in a model of its own, as an earlier run had it. */
  DicomImageElement earlier(int frame) {
    DicomModel earlier = new DicomModel();
    new LoadLocalDicom(copy, false, earlier, HangingProtocols.OpeningViewer.NONE).run();
    // A separate model gives an image object other than the one in the model the view uses.
    return (DicomImageElement) ((MediaSeries<?>) earlier.getChildren(earlier.getStudyNode(study))
        .iterator().next()).getMedia(frame);
  }

  /** A graphic model with n lines. */
  static class AbstractGraphicModelHolder extends org.almelin.core.ui.model.imp.XmlGraphicModel {
    AbstractGraphicModelHolder(int lines) {
      super(null);
      for (int i = 0; i < lines; i++) {
        addGraphic(new LineGraphic(new Point2D.Double(i, i), new Point2D.Double(i + 9, 9)));
      }
    }
  }

  Path writeToLibrary(AbstractGraphicModelHolder model, DicomImageElement image,
      java.util.function.Consumer<Attributes> labeller) throws Exception {
    // saveDerived gives the writer a file in the library, and the stored instance's file is
    // returned. Each state gets two fresh UIDs, and labeller may change its attributes, as the
    // OTHER content label shows.
    return StudyLibrary.getInstance().store().saveDerived(file -> DicomPrSerializer.writeLabelled(
        model, image, file.toFile(), UIDUtils.createUID(), UIDUtils.createUID(), labeller))
        .instance().file();
  }

  @Test
  void hidingDrawingsSwitchesEveryViewAndShowsTheNote() throws Exception {
    open();
    draw(0, 5);
    BufferedImage shown = TestViewer.onEdt(() -> {
      // The image with drawings shown is taken after switching to layout 1, so both renderings
      // have the same pane size.
      container.setLayoutModel(ImageViewerPlugin.LAYOUTS.get(1));
      return ViewTransferHandler.createComponentImage(view, false);
    });
    TestViewer.onEdt(() -> {
      JPopupMenu menu = new JPopupMenu();
      SavedMarks.addMenuItems(menu, EventManager.getInstance());
      // The third menu item is the show-drawings checkbox, which starts selected.
      JCheckBoxMenuItem show = (JCheckBoxMenuItem) menu.getComponent(2);
      assertTrue(show.isSelected());
      // One click hides drawings in every pane of the container and sets each pane's drawings
      // action to false.
      show.doClick();
      for (ViewCanvas<DicomImageElement> v : container.getImagePanels()) {
        assertEquals(Boolean.FALSE, v.getActionValue("drawings"));
      }
      JPopupMenu again = new JPopupMenu();
      SavedMarks.addMenuItems(again, EventManager.getInstance());
      // A new menu shows the new state, so its checkbox is unchecked.
      assertFalse(((JCheckBoxMenuItem) again.getComponent(2)).isSelected());
      return null;
    });
    BufferedImage hidden = TestViewer.onEdt(() -> ViewTransferHandler.createComponentImage(view,
        false));
    int x = hidden.getWidth() / 2;
    // Row 29 is just below the note's top at 28. Its middle pixel shows the note while drawings
    // are hidden, and not before.
    int y = 29;
    assertTrue(darkGreen(hidden.getRGB(x, y)), Integer.toHexString(hidden.getRGB(x, y)));
    assertFalse(darkGreen(shown.getRGB(x, y)));
    TestViewer.onEdt(() -> {
      // Drawings are shown again because the event manager is shared, so the hidden state would
      // otherwise carry into later tests.
      SavedMarks.setShown(container, true);
      return null;
    });
  }

  static boolean darkGreen(int rgb) {
    // Green above 40 and red below 20 count as dark green, and blue is not checked. For example,
    // 0xFF0A6414 has red 10 and green 100 and passes.
    return ((rgb >> 8) & 0xFF) > 40 && ((rgb >> 16) & 0xFF) < 20;
  }
}
