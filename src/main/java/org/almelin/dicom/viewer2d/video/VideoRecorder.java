/*
 * Drives an export: record shows a modal progress dialog and starts a SwingWorker whose background
 * step, encode, requests each frame in order. drawOnEdt runs the frame source on the event thread
 * and hands the image back, and the writer is created lazily from the first frame's size. A cancel
 * flag shared by the button, the window close and the worker is checked before each frame. Any
 * unfinished run deletes the output file. When the worker ends, done closes the dialog, runs the
 * restore callback and reports the saved frame count or the deepest error message.
 */
package org.almelin.dicom.viewer2d.video;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.dicom.viewer2d.Messages;

/**
 * Runs an export off the EDT: reading the frames and writing the file block the interface. Each
 * frame is drawn on the EDT, where Swing owns the components; the worker only encodes. The progress
 * dialog is modal and cancellable, and the view is restored when the export ends.
 */
public final class VideoRecorder {

  private static final Logger LOGGER = LoggerFactory.getLogger(VideoRecorder.class);

  private VideoRecorder() {}

  /** Draws frame number i; null means the frame could not be drawn, which fails the export. */
  @FunctionalInterface
  public interface FrameSource {
    /**
     * A thrown exception fails the export. drawOnEdt wraps it, and its message becomes the one
     * reported to the user.
     */
    BufferedImage frame(int index) throws Exception;
  }

  public static void record(
      Component parent,
      Path file,
      VideoFormat format,
      int fps,
      int frames,
      FrameSource source,
      Runnable restore) {
    // Without a parent, or a parent outside any window, the dialog has no owner.
    Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
    JDialog dialog =
        new JDialog(owner, Messages.getString("video.title"), Dialog.ModalityType.APPLICATION_MODAL);
    // The bar counts finished frames from 0 up to the total.
    JProgressBar bar = new JProgressBar(0, frames);
    bar.setStringPainted(true);
    JButton cancel = new JButton(Messages.getString("video.cancel"));
    // Written on the event thread and read by the worker, hence atomic. It is only checked between
    // frames, so a frame in progress still completes.
    AtomicBoolean cancelled = new AtomicBoolean();
    cancel.addActionListener(event -> cancelled.set(true));
    // Closing the window only raises the cancel flag; the dialog stays up until done disposes it.
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosing(WindowEvent e) {
            cancelled.set(true);
          }
        });

    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    panel.add(new JLabel(String.format(Messages.getString("video.recording"), file.getFileName())),
        BorderLayout.NORTH);
    panel.add(bar, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 0));
    buttons.add(cancel);
    panel.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(panel);
    dialog.pack();
    dialog.setLocationRelativeTo(parent);

    SwingWorker<Integer, Void> worker =
        new SwingWorker<>() {
          @Override
          protected Integer doInBackground() throws Exception {
            // Returns null after a cancel; an exception here surfaces from get in done.
            return encode(file, format, fps, frames, source, cancelled, bar);
          }

          @Override
          protected void done() {
            // done runs on the event thread, so the dialog and the view can be touched directly.
            dialog.dispose();
            // Runs whatever happens after this point: a restore that throws must not
            // prevent the result from being reported.
            try {
              // Runs on every outcome, including cancel and failure.
              restore.run();
            } catch (RuntimeException e) {
              LOGGER.warn("Cannot restore the view after the video", e);
            }
            try {
              // A cancelled export yields null and is not presented as written.
              Integer written = get();
              if (written != null) {
                JOptionPane.showMessageDialog(
                    parent,
                    String.format(
                        Messages.getString("video.saved"),
                        file.getFileName(),
                        written,
                        FrameSequence.durationSeconds(written, fps)),
                    Messages.getString("video.title"),
                    JOptionPane.INFORMATION_MESSAGE);
              }
            } catch (InterruptedException e) {
              // Restores the interrupt flag that get cleared.
              Thread.currentThread().interrupt();
            } catch (Exception e) {
              LOGGER.error("Video export to {}", file, e);
              JOptionPane.showMessageDialog(
                  parent,
                  String.format(Messages.getString("video.failed"), rootMessage(e)),
                  Messages.getString("video.title"),
                  JOptionPane.ERROR_MESSAGE);
            }
          }
        };
    // Started before the dialog is shown because setVisible blocks on a modal dialog. That blocked
    // call keeps dispatching events, so the worker's invokeAndWait requests for frames still run.
    worker.execute();
    dialog.setVisible(true);
  }

  /** Returns the number of frames written, or null when cancelled. */
  static Integer encode(
      Path file,
      VideoFormat format,
      int fps,
      int frames,
      FrameSource source,
      AtomicBoolean cancelled,
      JProgressBar bar)
      throws Exception {
    // Stays null until the first frame, because the video size is known only from that image. With
    // zero frames no writer is made, and 0 is returned without a file.
    VideoWriter writer = null;
    boolean complete = false;
    try {
      for (int i = 0; i < frames; i++) {
        if (cancelled.get()) {
          return null;
        }
        BufferedImage image = drawOnEdt(source, i);
        if (image == null) {
          // The reported number is 1-based: index 0 reads "Frame 1".
          throw new IllegalStateException("Frame " + (i + 1) + " could not be drawn");
        }
        if (writer == null) {
          // Width and height come from the first frame.
          writer = new VideoWriter(file, format, fps, image.getWidth(), image.getHeight());
        }
        writer.addFrame(image);
        if (bar != null) {
          // A final copy of the count for the lambda; the bar is updated on the event thread.
          int done = i + 1;
          SwingUtilities.invokeLater(() -> bar.setValue(done));
        }
      }
      // The writer is detached before closing so that the finally block does not close it again.
      // If this close throws, complete stays false and the file is deleted.
      VideoWriter finished = writer;
      writer = null;
      if (finished != null) {
        finished.close();
      }
      complete = true;
      return frames;
    } finally {
      // Reached with a writer only after an exception or a cancel mid-run. A close failure is only
      // logged so that it does not replace the original exception.
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          LOGGER.debug("Closing the unfinished video", e);
        }
      }
      // Also runs after a cancel, so a cancelled export leaves no file.
      if (!complete) {
        // A broken container is never left behind: it would be mistaken for a finished
        // movie.
        Files.deleteIfExists(file);
      }
    }
  }

  private static BufferedImage drawOnEdt(FrameSource source, int i)
      throws InterruptedException, InvocationTargetException {
    // invokeAndWait cannot be called from the event thread itself, so the frame is drawn directly
    // there.
    if (SwingUtilities.isEventDispatchThread()) {
      try {
        return source.frame(i);
      } catch (Exception e) {
        throw new InvocationTargetException(e);
      }
    }
    AtomicReference<BufferedImage> image = new AtomicReference<>();
    AtomicReference<Exception> failure = new AtomicReference<>();
    // The source is called inside the event-thread task and any exception is caught there, because
    // a Runnable cannot throw checked exceptions. Both the image and the failure travel back
    // through atomic references.
    SwingUtilities.invokeAndWait(
        () -> {
          try {
            image.set(source.frame(i));
          } catch (Exception e) {
            failure.set(e);
          }
        });
    if (failure.get() != null) {
      // Wrapped the same way as on the direct path, so callers see one exception type either way.
      throw new InvocationTargetException(failure.get());
    }
    return image.get();
  }

  private static String rootMessage(Throwable e) {
    Throwable t = e;
    // Follows the cause chain to its deepest link, stopping on a self-cause. An ExecutionException
    // around an InvocationTargetException around the frame source's IllegalStateException yields
    // the latter's message.
    while (t.getCause() != null && t.getCause() != t) {
      t = t.getCause();
    }
    // Falls back to the class's simple name when the deepest exception has no message.
    return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
  }
}
