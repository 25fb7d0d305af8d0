/*
 * Launches the viewer once per JVM against a local PACS server on the sample studies, and provides
 * helpers the tests share. These helpers run code on the Swing event thread, poll a condition
 * there and search a component tree. start() is synchronized and decides by the static pacs field,
 * so only the first caller launches anything. Every caller then gets the same first viewer plugin
 * back. Every helper that reads Swing state goes through onEdt, and waitFor builds on it.
 */
package org.almelin.dicom.viewer2d;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.almelin.core.Launcher;
import org.almelin.core.ui.docking.UIManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer2d.dockable.WorklistTool;

import pacs.PacsServer;

/** The viewer as the program starts it, on the sample studies, with the PACS stand-in: once a run. */
public final class TestViewer {

  public static final Path STUDIES = Path.of("stubs/data/studies");
  /**
   * Set only by start(); a non-null value means the server and viewer were already launched in
   * this JVM, and it is never cleared.
   */
  private static PacsServer pacs;

  private TestViewer() {}

  /** Starts the PACS stand-in and the viewer unless they run; answers the viewer's container. */
  @SuppressWarnings("unchecked")
  public static synchronized ImageViewerPlugin<DicomImageElement> start() throws Exception {
    if (pacs == null) {
      // Port 0 leaves the choice of port to the server, so the URL below is built from port()
      // afterwards.
      pacs = PacsServer.start(0, Path.of("stubs/data"));
      // These properties are set before Launcher.main, so anything the launch reads from them
      // already finds them.
      System.setProperty("pacsURL", "http://localhost:" + pacs.port());
      System.setProperty("arg1", "test");
      System.setProperty("pacsPackage", "viewerPackage");
      Launcher.main(new String[] {STUDIES.toString()});
      // The worklist tool builds its screen a second after it is docked.
      waitFor(() -> EventManager.getInstance().getSelectedViewPane() != null
          && EventManager.getInstance().getSelectedViewPane().getImage() != null
          && WorklistTool.currentScreen.getComponentCount() > 0);
    }
    // Returned on every call, so all tests in the JVM work in the one container the first launch
    // built.
    return (ImageViewerPlugin<DicomImageElement>) UIManager.VIEWER_PLUGINS.get(0);
  }

  public static ViewCanvas<DicomImageElement> selectedView() throws Exception {
    return onEdt(() -> EventManager.getInstance().getSelectedViewPane());
  }

  /**
   * Runs the call on the event dispatch thread and hands back its value; on that thread it runs
   * inline, since invokeAndWait from the event thread would throw.
   */
  public static <T> T onEdt(Callable<T> call) throws Exception {
    if (SwingUtilities.isEventDispatchThread()) {
      return call.call();
    }
    AtomicReference<T> result = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    // Checked exceptions cannot leave the Runnable, so they are caught, carried out in failure and
    // rethrown on the caller's thread; errors such as failed assertions reach the caller wrapped
    // by invokeAndWait instead.
    SwingUtilities.invokeAndWait(() -> {
      try {
        result.set(call.call());
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    return result.get();
  }

  /** Polls the condition on the EDT for up to 20 seconds. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20_000;
    // A null answer counts as false and keeps the loop polling every 100 ms; after 20 000 ms it
    // fails rather than letting the test hang.
    while (!Boolean.TRUE.equals(onEdt(condition))) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("Timed out waiting");
      }
      Thread.sleep(100);
    }
  }

  /** The components of that type below root that pass the test, in order. */
  public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
    // Depth-first in component order; a matching container is listed before anything found inside
    // it, and it is still searched.
    List<T> found = new ArrayList<>();
    for (Component c : root.getComponents()) {
      if (type.isInstance(c) && test.test(type.cast(c))) {
        found.add(type.cast(c));
      }
      if (c instanceof Container inner) {
        found.addAll(all(inner, type, test));
      }
    }
    return found;
  }
}
