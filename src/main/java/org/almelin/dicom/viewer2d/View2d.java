/*
 * A 2D view pane that brings back saved marks whenever an image is shown and adds the saved-marks
 * items to its context menu. It also paints a patient line over the image. The line is a
 * PatientContext built from the shown image's DICOM attributes and the number of distinct patients
 * in the enclosing container. wrap breaks the details into rows that fit the pane, and the rows
 * move down while the hidden-drawings note takes the top.
 */
package org.almelin.dicom.viewer2d;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.dcm4che3.data.Tag;
import org.almelin.core.api.gui.util.GuiUtils;
import org.almelin.core.ui.editor.image.DefaultView2d;
import org.almelin.core.ui.editor.image.ImageViewerEventManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ReviewToolRow;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;

/** One view pane of the 2D viewer. */
public class View2d extends DefaultView2d<DicomImageElement> {

  /** What the patient line's details are joined with. */
  private static final String SEPARATOR = "  |  ";

  public View2d(ImageViewerEventManager<DicomImageElement> eventManager) {
    super(eventManager);
  }

  /** Every image shown gets its saved marks back. */
  @Override
  protected void imageShown(DicomImageElement image) {
    SavedMarks.restore(this, getSeries());
  }

  @Override
  protected void fillPopupMenu(JPopupMenu menu) {
    SavedMarks.addMenuItems(menu, EventManager.getInstance());
  }

  /**
   * The patient line at the top left, its details wrapped to the view, then the note of hidden
   * drawings.
   */
  @Override
  protected void paintOverlay(Graphics2D g2d) {
    // The anonymize flag follows isAnonymizedRendering, so the same paint path draws both the
    // normal and the anonymized line.
    PatientContext line = patientLine(isAnonymizedRendering());
    FontMetrics fm = g2d.getFontMetrics();
    List<String> rows = new ArrayList<>();
    rows.add(line.name());
    // The wrap width is the pane width less 12: the 6-pixel left margin and the same margin on the
    // right.
    rows.addAll(wrap(line.details(), fm, getWidth() - 12));
    int y = 6;
    // While the note shows (y 28, its height the font's and one pad), the line goes below it.
    if (!ReviewToolRow.drawingsShown(this) && !ReviewToolRow.allHidden(this)) {
      y = GuiUtils.getScaleLength(28) + fm.getHeight() + GuiUtils.getScaleLength(6) + 4;
    }
    g2d.setColor(Color.WHITE);
    for (String row : rows) {
      // drawString takes the baseline, so adding the ascent makes y the top of each row.
      g2d.drawString(row, 6, y + fm.getAscent());
      y += fm.getHeight();
    }
    SavedMarks.paintHiddenNote(this, g2d);
  }

  /** The details in rows no wider than width, broken at their separators. */
  private static List<String> wrap(String details, FontMetrics fm, int width) {
    List<String> rows = new ArrayList<>();
    String row = "";
    // Pattern.quote is needed because the separator contains '|', which split would otherwise read
    // as regex alternation.
    for (String part : details.split(Pattern.quote(SEPARATOR))) {
      String longer = row.isEmpty() ? part : row + SEPARATOR + part;
      // A part starts a new row only when the current row already holds something, so a part wider
      // than the width still gets a row of its own and no empty row is added. Example: for parts
      // A, B and C where "A | B" fits and "A | B | C" does not, the rows are "A | B" and "C".
      if (!row.isEmpty() && fm.stringWidth(longer) > width) {
        rows.add(row);
        row = part;
      } else {
        row = longer;
      }
    }
    // The last row is always added, so empty details still give one empty row.
    rows.add(row);
    return rows;
  }

  /** What the patient line says of the image shown, counting the patients of the container. */
  PatientContext patientLine(boolean anonymize) {
    DicomImageElement image = getImage();
    // With no image shown, PatientContext gets null in place of the DICOM object.
    return PatientContext.of(image == null ? null : image.getMediaReader().getDicomObject(),
        anonymize, patientsOnScreen());
  }

  private int patientsOnScreen() {
    // The set folds duplicates, so two panes showing one patient count as 1, and an image without
    // a PatientID adds a single null entry.
    Set<String> patients = new HashSet<>();
    // Outside an ImageViewerPlugin no pane is visited and the count is 0.
    if (SwingUtilities.getAncestorOfClass(ImageViewerPlugin.class, this)
        instanceof ImageViewerPlugin<?> container) {
      for (ViewCanvas<?> view : container.getImagePanels()) {
        if (view.getImage() != null) {
          patients.add(view.getImage().getMediaReader().getDicomObject().getString(Tag.PatientID));
        }
      }
    }
    return patients.size();
  }
}
