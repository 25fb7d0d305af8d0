/*
 * Builds the two modal settings forms, one for a slice walk and one for a rotation, and turns the
 * user's answers into a settings record plus a target file. Each form only reads its widgets after
 * OK. It then saves the chosen format and frame rate and opens a save dialog. Cancelling either
 * the form or the file chooser gives an empty Optional. The format and frame rate are still
 * remembered when only the file chooser is cancelled. The format and frame rate preferences
 * preselect the widgets of the next form. The folder preference opens the next file chooser where
 * the last file went.
 */
package org.almelin.dicom.viewer2d.video;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.dicom.viewer2d.Messages;

/** The settings of both exports; the format, frame rate and folder are remembered. */
public final class VideoExportDialog {

  /**
   * Preference key for the folder of the last chosen file. It is written only when that file's
   * absolute path has a parent.
   */
  public static final String P_LAST_DIR = "video.export.last.dir";

  /**
   * The format preference holds the enum constant's name, not its title.
   */
  private static final String P_FORMAT = "video.export.format";
  private static final String P_FPS = "video.export.fps";

  /**
   * The axis offered for a rotation export; the combo box shows each constant through its
   * localized toString.
   */
  public enum RotationAxis {
    VERTICAL("video.axis.vertical"),
    HORIZONTAL("video.axis.horizontal"),
    VIEW("video.axis.view");

    private final String key;

    RotationAxis(String key) {
      this.key = key;
    }

    @Override
    public String toString() {
      return Messages.getString(key);
    }
  }

  /**
   * first and last are 1-based positions within the series, bounded 1 to the slice count by the
   * spinners. They are not ordered against each other, and a first above last gives a reversed
   * walk in sliceIndices.
   */
  public record SliceSettings(
      Path file, VideoFormat format, int fps, boolean anonymize, int first, int last, int step) {}

  /**
   * degrees comes from an integer spinner of -3600 to 3600. frames starts at 2, so rotationAngles
   * always gets a real step.
   */
  public record RotationSettings(
      Path file,
      VideoFormat format,
      int fps,
      RotationAxis axis,
      double degrees,
      int frames) {}

  private VideoExportDialog() {}

  public static Optional<SliceSettings> askSlices(
      Component parent, int sliceCount, int current) {
    // SpinnerNumberModel rejects an initial value outside its bounds, so a slice count of zero or
    // less is raised to 1 to keep every model below valid.
    int max = Math.max(1, sliceCount);
    JComboBox<VideoFormat> format = formatBox();
    JSpinner fps = fpsSpinner(10);
    JSpinner first = new JSpinner(new SpinnerNumberModel(1, 1, max, 1));
    JSpinner last = new JSpinner(new SpinnerNumberModel(max, 1, max, 1));
    // The stride stops one below the slice count, so 50 slices allow steps 1 to 49. A single slice
    // still allows step 1. A stride that overshoots the range is harmless because sliceIndices
    // adds the last slice.
    JSpinner step = new JSpinner(new SpinnerNumberModel(1, 1, Math.max(1, max - 1), 1));
    JCheckBox anonymize = new JCheckBox(Messages.getString("video.anonymize"), true);
    anonymize.setToolTipText(Messages.getString("video.anonymize.tip"));

    JPanel panel = new JPanel(new GridBagLayout());
    int row = 0;
    row = addRow(panel, row, Messages.getString("video.format"), format);
    row = addRow(panel, row, Messages.getString("video.fps"), fps);
    row = addRow(panel, row, Messages.getString("video.first"), first);
    row = addRow(panel, row, Messages.getString("video.last"), last);
    row = addRow(panel, row, Messages.getString("video.step"), step);
    // A null label makes the checkbox span both grid columns.
    row = addRow(panel, row, null, anonymize);
    // The hint shows the slice count and the current position, both already 1-based.
    addRow(
        panel,
        row,
        null,
        new JLabel(
            String.format(Messages.getString("video.slices.hint"), max, current)));

    if (!confirm(parent, panel, Messages.getString("video.slices.title"))) {
      return Optional.empty();
    }
    VideoFormat f = (VideoFormat) format.getSelectedItem();
    int rate = (Integer) fps.getValue();
    // Saved before the file chooser opens, so these choices persist even if no file is then
    // picked.
    remember(f, rate);
    // The record is built only when a file is confirmed; the spinner values are read at that
    // moment.
    return chooseFile(parent, f, "slices")
        .map(file -> new SliceSettings(file, f, rate, anonymize.isSelected(),
            (Integer) first.getValue(), (Integer) last.getValue(), (Integer) step.getValue()));
  }

  public static Optional<RotationSettings> askRotation(Component parent) {
    JComboBox<VideoFormat> format = formatBox();
    JSpinner fps = fpsSpinner(24);
    JComboBox<RotationAxis> axis = new JComboBox<>(RotationAxis.values());
    // The model holds integers, so the value is read as a Number and widened to double when the
    // record is built.
    JSpinner degrees = new JSpinner(new SpinnerNumberModel(360, -3600, 3600, 15));
    JSpinner frames = new JSpinner(new SpinnerNumberModel(72, 2, FrameSequence.MAX_FRAMES, 1));
    JLabel duration = new JLabel();
    // Recomputes the duration label from the live spinner values, for example 72 frames at 24 fps
    // shows 3.0 seconds. It runs once immediately so the label is filled before any change.
    Runnable showDuration =
        () ->
            duration.setText(
                String.format(
                    Messages.getString("video.duration"),
                    FrameSequence.durationSeconds((Integer) frames.getValue(),
                        (Integer) fps.getValue())));
    fps.addChangeListener(event -> showDuration.run());
    frames.addChangeListener(event -> showDuration.run());
    showDuration.run();

    JPanel panel = new JPanel(new GridBagLayout());
    int row = 0;
    row = addRow(panel, row, Messages.getString("video.format"), format);
    row = addRow(panel, row, Messages.getString("video.axis"), axis);
    row = addRow(panel, row, Messages.getString("video.degrees"), degrees);
    row = addRow(panel, row, Messages.getString("video.frames"), frames);
    row = addRow(panel, row, Messages.getString("video.fps"), fps);
    row = addRow(panel, row, null, duration);
    addRow(panel, row, null, new JLabel(Messages.getString("video.rotation.hint")));

    if (!confirm(parent, panel, Messages.getString("video.rotation.title"))) {
      return Optional.empty();
    }
    VideoFormat f = (VideoFormat) format.getSelectedItem();
    int rate = (Integer) fps.getValue();
    remember(f, rate);
    return chooseFile(parent, f, "3d-rotation")
        .map(file -> new RotationSettings(file, f, rate, (RotationAxis) axis.getSelectedItem(),
            ((Number) degrees.getValue()).doubleValue(), (Integer) frames.getValue()));
  }

  /**
   * An absent preference falls back to MP4. An unknown stored name matches no constant, which
   * leaves the combo box on its first entry.
   */
  private static JComboBox<VideoFormat> formatBox() {
    JComboBox<VideoFormat> box = new JComboBox<>(VideoFormat.values());
    String saved =
        GuiUtils.getUICore()
            .getLocalPersistence()
            .getProperty(P_FORMAT, VideoFormat.MP4.name());
    for (VideoFormat f : VideoFormat.values()) {
      if (f.name().equals(saved)) {
        box.setSelectedItem(f);
      }
    }
    return box;
  }

  private static JSpinner fpsSpinner(int fallback) {
    // An inconsistent preference file must not break the dialog: the frame rate is
    // confined to the advertised range whatever has been stored.
    int saved = GuiUtils.getUICore().getLocalPersistence().getIntProperty(P_FPS, fallback);
    // A stored 0 or negative value becomes 1, and anything above MAX_FPS becomes MAX_FPS. The
    // spinner's initial value therefore always fits its bounds.
    int value = Math.clamp(saved, 1, VideoWriter.MAX_FPS);
    return new JSpinner(new SpinnerNumberModel(value, 1, VideoWriter.MAX_FPS, 1));
  }

  private static void remember(VideoFormat format, int fps) {
    GuiUtils.getUICore().getLocalPersistence().setProperty(P_FORMAT, format.name());
    GuiUtils.getUICore().getLocalPersistence().putIntProperty(P_FPS, fps);
  }

  /**
   * Puts the label in column 0 and the field in column 1. With a null label the field spans both
   * columns. Returns the next row index so calls can be chained.
   */
  private static int addRow(JPanel panel, int row, String label, JComponent field) {
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(3, 3, 3, 3);
    c.gridy = row;
    c.anchor = GridBagConstraints.LINE_START;
    if (label != null) {
      c.gridx = 0;
      panel.add(new JLabel(label), c);
      c.gridx = 1;
    } else {
      c.gridx = 0;
      c.gridwidth = 2;
    }
    panel.add(field, c);
    return row + 1;
  }

  /**
   * Only OK counts as acceptance; Cancel and closing the window both return false.
   */
  private static boolean confirm(Component parent, JPanel panel, String title) {
    return JOptionPane.showConfirmDialog(
            parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        == JOptionPane.OK_OPTION;
  }

  private static Optional<Path> chooseFile(Component parent, VideoFormat format, String name) {
    String dir = GuiUtils.getUICore().getLocalPersistence().getProperty(P_LAST_DIR, "");
    // An empty stored folder leaves the chooser on its default directory.
    JFileChooser chooser = dir.isEmpty() ? new JFileChooser() : new JFileChooser(dir);
    chooser.setFileFilter(new FileNameExtensionFilter(format.title(), format.extension()));
    // Proposes a name such as "slices.mp4" in the directory the chooser opened on.
    chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name + "." + format.extension()));
    if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION
        || chooser.getSelectedFile() == null) {
      return Optional.empty();
    }
    // The extension is applied before the overwrite check, so a typed "scan" is checked and
    // written as "scan.mp4".
    Path file = format.withExtension(chooser.getSelectedFile().toPath());
    if (Files.exists(file)
        && JOptionPane.showConfirmDialog(
                parent,
                String.format(Messages.getString("video.overwrite"), file.getFileName()),
                Messages.getString("video.title"),
                JOptionPane.YES_NO_OPTION)
            != JOptionPane.YES_OPTION) {
      return Optional.empty();
    }
    // Made absolute first so that a bare relative name still yields a folder to remember.
    Path parentDir = file.toAbsolutePath().getParent();
    if (parentDir != null) {
      GuiUtils.getUICore()
          .getLocalPersistence()
          .setProperty(P_LAST_DIR, parentDir.toString());
    }
    return Optional.of(file);
  }
}
