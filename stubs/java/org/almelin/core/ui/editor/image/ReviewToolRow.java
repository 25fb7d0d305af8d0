/*
 * Plain stand-in for the host platform's review tool row (its show/hide switches), written so the
 * plug-in can run and be tested.
 */
package org.almelin.core.ui.editor.image;

import org.almelin.core.api.gui.util.ActionW;

public final class ReviewToolRow {

  private static volatile boolean allHidden;

  private ReviewToolRow() {}

  /** The view shows its drawings unless its DRAWINGS value is Boolean.FALSE. */
  public static boolean drawingsShown(ViewCanvas<?> view) {
    return !Boolean.FALSE.equals(view.getActionValue(ActionW.DRAWINGS.cmd()));
  }

  /** The row's global "hide everything" switch (the same for every view). */
  public static boolean allHidden(ViewCanvas<?> view) {
    return allHidden;
  }

  public static void setAllHidden(boolean hidden) {
    allHidden = hidden;
  }
}
