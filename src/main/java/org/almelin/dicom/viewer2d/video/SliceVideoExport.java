package org.almelin.dicom.viewer2d.video;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.Optional;

import javax.swing.JOptionPane;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.SliderCineListener;
import org.almelin.core.ui.editor.image.DefaultView2d;
import org.almelin.core.ui.editor.image.ImageViewerEventManager;
import org.almelin.core.ui.editor.image.ViewTransferHandler;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer2d.Messages;

/** Exports the current series as a video, stepping through the slices one by one. */
public final class SliceVideoExport {

  private SliceVideoExport() {}

  public static void export(DefaultView2d<DicomImageElement> view) {
    ImageViewerEventManager<DicomImageElement> manager = view.getEventManager();
    Optional<SliderCineListener> scroll =
        manager.getAction(ActionW.SCROLL_SERIES);
    // The slider drives the selected pane, so the export only starts from it; the same check is
    // repeated before every frame.
    if (scroll.isEmpty() || view.getSeries() == null || manager.getSelectedViewPane() != view) {
      JOptionPane.showMessageDialog(
          view,
          Messages.getString("video.noSeries"),
          Messages.getString("video.title"),
          JOptionPane.WARNING_MESSAGE);
      return;
    }
    SliderCineListener cine = scroll.get();
    // A running CINE would replace the current renderings between the frames.
    cine.stop();
    int min = cine.getSliderMin();
    int max = cine.getSliderMax();
    int current = cine.getSliderValue();
    Optional<VideoExportDialog.SliceSettings> asked =
        VideoExportDialog.askSlices(view, max - min + 1, current - min + 1);
    if (asked.isEmpty()) {
      return;
    }
    VideoExportDialog.SliceSettings s = asked.get();
    int[] slices = FrameSequence.sliceIndices(s.first(), s.last(), s.step());
    VideoRecorder.record(
        view,
        s.file(),
        s.format(),
        s.fps(),
        slices.length,
        i -> {
          if (manager.getSelectedViewPane() != view) {
            // The rendering must come from the selected pane: anything else exports
            // whatever the user is currently looking at.
            throw new IllegalStateException(Messages.getString("video.viewChanged"));
          }
          // Maps a 1-based position back to a slider value: with a slider minimum of 0, position 1
          // is value 0.
          int target = min + slices[i] - 1;
          cine.setSliderValue(target);
          if (cine.getSliderValue() != target) {
            // The slider did not move: the drawn image would belong to another slice.
            throw new IllegalStateException(Messages.getString("video.viewChanged"));
          }
          RenderedImage image = ViewTransferHandler.createComponentImage(view, s.anonymize());
          // Any other image type gives null, which fails the export.
          return image instanceof BufferedImage b ? b : null;
        },
        () -> cine.setSliderValue(current));
  }
}
