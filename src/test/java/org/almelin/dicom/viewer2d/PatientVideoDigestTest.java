/*
 * Tests the patient line, the slice video export, the rotation dialog and the slice digest against
 * a viewer started by TestViewer. Each test starts with one selected pane that shows the first
 * study's axial series. Swing work runs on the event thread through TestViewer.onEdt. Dialogs
 * opened with invokeLater are answered from the test thread by answer, which polls the windows
 * that are showing. The answer calls must follow the order in which the code under test opens its
 * dialogs, because each call waits for its own dialog before the next one is handled.
 */
package org.almelin.dicom.viewer2d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.ui.docking.UIManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewTransferHandler;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomExplorer;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.viewer2d.mpr.SliceDigest;
import org.almelin.dicom.viewer2d.video.FrameSequence;
import org.almelin.dicom.viewer2d.video.VideoExportDialog;
import org.almelin.dicom.viewer2d.video.VideoFormat;
import org.almelin.dicom.viewer2d.video.SliceVideoExport;
import org.dcm4che3.data.Tag;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The patient line, the slice video export and the slice digest on the running viewer. */
class PatientVideoDigestTest {

  @TempDir
  Path temp;
  ImageViewerPlugin<DicomImageElement> container;
  View2d view;

  @BeforeEach
  void start() throws Exception {
    container = TestViewer.start();
    // Layout 0 is set first so that pane 0 exists and is selected before it gets its series.
    view = TestViewer.onEdt(() -> {
      container.setLayoutModel(ImageViewerPlugin.LAYOUTS.get(0));
      View2d first = (View2d) container.getImagePanels().get(0);
      container.setSelectedImagePane(first);
      first.setSeries(series("2.25.100001", "AXIAL 5mm"));
      return first;
    });
  }

  @SuppressWarnings("unchecked")
  static MediaSeries<DicomImageElement> series(String study, String description) {
    DicomModel model = (DicomModel) UIManager.getExplorerplugin(DicomExplorer.NAME)
        .getDataExplorerModel();
    // Looks the series up by description among the study's series in the explorer's model; an
    // unknown description fails the test with that description as the message.
    for (MediaSeriesGroup s : model.getChildren(model.getStudyNode(study))) {
      if (description.equals(s.getTagValue(TagD.get(Tag.SeriesDescription)))) {
        return (MediaSeries<DicomImageElement>) s;
      }
    }
    throw new AssertionError(description);
  }

  @Test
  void patientLineNamesThePatientCountsPatientsAndHidesThemWhenAnonymized() throws Exception {
    PatientContext line = TestViewer.onEdt(() -> view.patientLine(false));
    assertEquals("JANE DOE", line.name());
    // With one patient on screen, the line names the patient and its details carry the patient ID.
    assertTrue(line.namesPatient());
    assertTrue(line.details().contains("PA001"), line.details());

    TestViewer.onEdt(() -> {
      // Layout 1 adds a second pane, which shows a series from another study; counted across the
      // panes, the patients reach 2.
      container.setLayoutModel(ImageViewerPlugin.LAYOUTS.get(1));
      container.getImagePanels().get(1).setSeries(series("2.25.200001", "PET AC"));
      return null;
    });
    PatientContext two = TestViewer.onEdt(() -> view.patientLine(false));
    assertTrue(two.details().endsWith("2 patients on screen"), two.details());
    // With two patients shown, the line no longer names a single patient.
    assertFalse(two.namesPatient());

    PatientContext hidden = TestViewer.onEdt(() -> view.patientLine(true));
    // When anonymized, the name is the bundle's hidden text and the patient ID is left out.
    assertEquals(Messages.getString("PatientContext.hidden"), hidden.name());
    assertFalse(hidden.details().contains("PA001"));
    // the anonymized rendering differs from the one on screen only in the patient line's rows
    BufferedImage plain = TestViewer.onEdt(() -> ViewTransferHandler.createComponentImage(view,
        false));
    BufferedImage anonymized = TestViewer.onEdt(() -> ViewTransferHandler.createComponentImage(
        view, true));
    int height = plain.getHeight();
    // Rows 0 to 69 hold the patient line and must differ. Every row from 70 down must match pixel
    // for pixel, which shows that anonymizing changes nothing else.
    assertFalse(same(plain, anonymized, 0, 70));
    assertTrue(same(plain, anonymized, 70, height));
  }

  static boolean same(BufferedImage a, BufferedImage b, int fromY, int toY) {
    // Compares the ARGB value of every pixel from row fromY up to, but not including, toY, across
    // a's width; the first difference ends the search.
    for (int y = fromY; y < toY; y++) {
      for (int x = 0; x < a.getWidth(); x++) {
        if (a.getRGB(x, y) != b.getRGB(x, y)) {
          return false;
        }
      }
    }
    return true;
  }

  /** Waits for a dialog holding a component of that type, and answers it on the EDT. */
  static <T extends Component> void answer(Class<T> type, Predicate<T> which,
      java.util.function.Consumer<T> action) throws Exception {
    // waitFor repeats the check until it returns true. Each pass scans every window for a showing
    // JDialog whose tree holds a matching component.
    TestViewer.waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog d && d.isShowing()) {
          // find returns only the first component of the type, so which is tested against that one
          // alone; a later match in the same dialog is not seen.
          Optional<T> found = find(d, type).filter(which);
          if (found.isPresent()) {
            // The action runs once, on the first dialog that matches, and that pass ends the wait.
            action.accept(found.get());
            return true;
          }
        }
      }
      return false;
    });
  }

  static <T extends Component> Optional<T> find(Container root, Class<T> type) {
    // Searches depth first in component order, so a match is returned before its own children or
    // later siblings are searched.
    for (Component c : root.getComponents()) {
      if (type.isInstance(c)) {
        return Optional.of(type.cast(c));
      }
      if (c instanceof Container inner) {
        Optional<T> found = find(inner, type);
        if (found.isPresent()) {
          return found;
        }
      }
    }
    return Optional.empty();
  }

  static String text(JOptionPane pane) {
    // Concatenation turns any message into a string, and a null message into "null".
    return pane.getMessage() + "";
  }

  @Test
  void exportWritesOneFramePerChosenSliceAndReturnsTheViewToItsSlice() throws Exception {
    TestViewer.onEdt(() -> {
      // The view is put on frame 4 so the test can check that the export returns it there.
      view.setFrameIndex(4);
      return null;
    });
    // export opens modal dialogs, so it is queued on the event thread and the test thread answers
    // them.
    SwingUtilities.invokeLater(() -> SliceVideoExport.export(view));
    // slices 2 to 12 at step 3: 2, 5, 8, 11 and the last, 12
    answer(JOptionPane.class, pane -> find(pane, JSpinner.class).isPresent(), pane -> {
      java.util.List<JSpinner> spinners =
          TestViewer.all(pane, JSpinner.class, s -> true);
      // The dialog's spinners are set by their order in the dialog; spinner 2 keeps its default.
      spinners.get(0).setValue(10);
      spinners.get(1).setValue(2);
      spinners.get(3).setValue(3);
      find(pane, javax.swing.JComboBox.class).orElseThrow().setSelectedItem(VideoFormat.MP4);
      pane.setValue(JOptionPane.OK_OPTION);
    });
    // The chosen name has no extension; the file that is checked later ends in .mp4.
    Path chosen = temp.resolve("axial");
    answer(JFileChooser.class, c -> true, chooser -> {
      chooser.setSelectedFile(chosen.toFile());
      chooser.approveSelection();
    });
    AtomicReference<String> message = new AtomicReference<>();
    answer(JOptionPane.class, pane -> text(pane).contains("frames"), pane -> {
      message.set(text(pane));
      pane.setValue(JOptionPane.OK_OPTION);
    });
    Path file = temp.resolve("axial.mp4");
    // 5 frames in 0.5 seconds means 10 frames per second.
    assertEquals("axial.mp4 written: 5 frames, 0.5 seconds.", message.get());
    // The frame count is read back from the written MP4 with jcodec's demuxer, not only from the
    // message.
    assertEquals(5, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file.toFile()))
        .getVideoTrack().getMeta().getTotalFrames());
    // After the export the view is back on frame 4, the frame it showed before.
    assertEquals(4, TestViewer.onEdt(() -> view.getFrameIndex()));
    // The chosen file's folder is kept as the last export directory in local persistence.
    assertEquals(temp.toString(), GuiUtils.getUICore().getLocalPersistence()
        .getProperty(VideoExportDialog.P_LAST_DIR, ""));
  }

  @Test
  void aViewThatIsNotSelectedGetsTheWarning() throws Exception {
    // The second pane gets a series but is not selected, and exporting from it must give the
    // bundle's video.noSeries warning.
    View2d other = TestViewer.onEdt(() -> {
      container.setLayoutModel(ImageViewerPlugin.LAYOUTS.get(1));
      View2d second = (View2d) container.getImagePanels().get(1);
      second.setSeries(series("2.25.100001", "CORONAL REFORMAT"));
      return second;
    });
    SwingUtilities.invokeLater(() -> SliceVideoExport.export(other));
    AtomicReference<String> warning = new AtomicReference<>();
    answer(JOptionPane.class, pane -> true, pane -> {
      warning.set(text(pane));
      pane.setValue(JOptionPane.OK_OPTION);
    });
    assertEquals(Messages.getString("video.noSeries"), warning.get());
  }

  @Test
  void rotationSettingsGiveTheirAngles() throws Exception {
    AtomicReference<Optional<VideoExportDialog.RotationSettings>> asked = new AtomicReference<>();
    // askRotation blocks on its dialogs, so it runs on the event thread and stores its answer for
    // the test thread.
    SwingUtilities.invokeLater(() -> asked.set(VideoExportDialog.askRotation(view)));
    answer(JOptionPane.class, pane -> find(pane, JSpinner.class).isPresent(), pane -> {
      java.util.List<JSpinner> spinners =
          TestViewer.all(pane, JSpinner.class, s -> true);
      // 90 degrees over 10 frames gives ten angles with both ends included, so the step is 90 /
      // (10 − 1) = 10.
      spinners.get(0).setValue(90);
      spinners.get(1).setValue(10);
      pane.setValue(JOptionPane.OK_OPTION);
    });
    answer(JFileChooser.class, c -> true, chooser -> {
      chooser.setSelectedFile(temp.resolve("turn.mov").toFile());
      chooser.approveSelection();
    });
    // The answer is stored only after the file chooser closes; waiting for it avoids reading null.
    TestViewer.waitFor(() -> asked.get() != null);
    VideoExportDialog.RotationSettings settings = asked.get().orElseThrow();
    assertEquals(90.0, settings.degrees());
    assertArrayEquals(new double[] {0, 10, 20, 30, 40, 50, 60, 70, 80, 90},
        FrameSequence.rotationAngles(settings.degrees(), settings.frames()), 1e-9);
  }

  @Test
  void digestTellsSlicesApartAndKnowsTheSameSlice() throws Exception {
    MediaSeries<DicomImageElement> axial = series("2.25.100001", "AXIAL 5mm");
    // Hashing one image twice must give equal digests, and two different images must give
    // different ones.
    byte[] first = SliceDigest.of(axial.getMedia(0).getImage());
    assertArrayEquals(first, SliceDigest.of(axial.getMedia(0).getImage()));
    assertFalse(java.util.Arrays.equals(first, SliceDigest.of(axial.getMedia(1).getImage())));
    // raw bits count: 0.0 and -0.0 differ
    assertFalse(java.util.Arrays.equals(SliceDigest.of(new double[] {0.0}),
        SliceDigest.of(new double[] {-0.0})));
  }
}
