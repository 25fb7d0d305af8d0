/*
 * Plain stand-in for the host platform's viewer actions (ActionW), written so the plug-in can run
 * and be tested: a named action with the command string that views keep their values under.
 */
package org.almelin.core.api.gui.util;

public final class ActionW {

  /** Scrolling through the slices of the selected view (a SliderCineListener). */
  public static final ActionW SCROLL_SERIES = new ActionW("Scroll", "scroll");
  /** Whether a view paints the graphics of its images (a Boolean, null = shown). */
  public static final ActionW DRAWINGS = new ActionW("Drawings", "drawings");

  private final String title;
  private final String cmd;

  private ActionW(String title, String cmd) {
    this.title = title;
    this.cmd = cmd;
  }

  public String cmd() {
    return cmd;
  }

  @Override
  public String toString() {
    return title;
  }
}
