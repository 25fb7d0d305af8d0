/*
 * Checks the viewer as launched: the three sample studies load into the DICOM model, and one
 * mouse-wheel notch steps the selected view to the next frame. It also checks that switching to
 * the second layout lets a series go into the new view while the first view keeps its own. The
 * steps run in order inside one test on the shared viewer, and each relies on the state the step
 * before it left.
 */
package org.almelin.dicom.viewer2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.ui.docking.UIManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomExplorer;
import org.almelin.dicom.explorer.DicomModel;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.Test;

class ViewerStartTest {

  @Test
  @SuppressWarnings("unchecked")
  void startShowsTheSampleStudiesScrollsAndLaysOutTwoSeries() throws Exception {
    ImageViewerPlugin<DicomImageElement> container = TestViewer.start();
    DicomModel model = (DicomModel) UIManager.getExplorerplugin(DicomExplorer.NAME)
        .getDataExplorerModel();
    // The two-series study may still be loading after start() returns, so the test waits until
    // both of its series are in the model.
    TestViewer.waitFor(() -> model.getStudyNode("2.25.200001") != null
        && model.getChildren(model.getStudyNode("2.25.200001")).size() == 2);
    List<String> studies = new ArrayList<>();
    for (MediaSeriesGroup patient : model.getChildren(model.getRoot())) {
      for (MediaSeriesGroup study : model.getChildren(patient)) {
        studies.add(study.getTagValue(TagD.get(Tag.StudyInstanceUID)) + " "
            + study.getTagValue(TagD.get(Tag.Modality)));
      }
    }
    // Sorted, so the order of patients and studies in the model does not matter; the third study
    // reports both of its modalities in one value.
    assertEquals(List.of("2.25.100001 CT", "2.25.100002 CT", "2.25.200001 CT/PT"),
        studies.stream().sorted().toList());

    ViewCanvas<DicomImageElement> view = TestViewer.selectedView();
    TestViewer.onEdt(() -> {
      view.setFrameIndex(0);
      DicomImageElement first = view.getImage();
      // Dispatched synchronously on the event thread with one wheel unit of rotation 1, which
      // should move the view from frame 0 to frame 1 and to a different image object.
      view.getJComponent().dispatchEvent(new MouseWheelEvent(view.getJComponent(),
          MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 10, 10, 0, false,
          MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
      assertEquals(1, view.getFrameIndex());
      assertNotSame(first, view.getImage());
      return null;
    });

    MediaSeries<DicomImageElement> coronal = (MediaSeries<DicomImageElement>) model
        .getChildren(model.getStudyNode("2.25.100001")).stream()
        .filter(s -> "CORONAL REFORMAT".equals(s.getTagValue(TagD.get(Tag.SeriesDescription))))
        .findFirst().orElseThrow();
    TestViewer.onEdt(() -> {
      // The first combo box found in the container is taken as the layout chooser; choosing the
      // second layout yields two views.
      JComboBox<?> chooser = TestViewer.all(container, JComboBox.class, c -> true).get(0);
      chooser.setSelectedItem(ImageViewerPlugin.LAYOUTS.get(1));
      List<ViewCanvas<DicomImageElement>> views = container.getImagePanels();
      assertEquals(2, views.size());
      container.setSelectedImagePane(views.get(1));
      container.addSeries(coronal);
      // The first view still shows the series it had before, and only the selected second view
      // receives the coronal series.
      assertEquals(view.getSeries(), views.get(0).getSeries());
      assertEquals(coronal, views.get(1).getSeries());
      return null;
    });
  }
}
