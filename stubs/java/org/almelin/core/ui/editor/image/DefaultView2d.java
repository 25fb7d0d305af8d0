/*
 * Plain stand-in for the host platform's 2D view pane (DefaultView2d), written so the plug-in can
 * run and be tested: paints one image of a series fitted in the pane with its graphics, scrolls
 * with the wheel, selects on a click, draws lines with a left drag and opens a popup menu.
 */
package org.almelin.core.ui.editor.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.TagW;
import org.almelin.core.ui.model.AbstractGraphicModel;
import org.almelin.core.ui.model.GraphicModel;
import org.almelin.core.ui.model.graphic.Graphic;
import org.almelin.core.ui.model.graphic.LineGraphic;
import org.almelin.core.ui.model.imp.XmlGraphicModel;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.opencv.data.PlanarImage;

/**
 * Shows one image of a series at a time: setSeries and setFrameIndex clamp the index, clear any
 * drag, call imageShown and repaint. Painting scales the image to fit the pane and centres it.
 * Gray pixels are rescaled and windowed to 8 bits, using the header window or else the image's min
 * and max, while three-channel images are drawn as RGB. The last rendering is cached for its
 * image. Graphics from the image's presentation model are drawn when drawings are shown. A left
 * drag of at least 3 pixels adds a line, the wheel steps one image, and a right click opens the
 * popup menu once the hooks add entries.
 */
public class DefaultView2d<E extends DicomImageElement> extends JComponent implements ViewCanvas<E> {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultView2d.class);
  private static final Font COUNTER_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

  /** The 8-bit rendering of one image (null when it has no pixels that can be shown). */
  private record Rendered(Object image, BufferedImage pixels) {}

  private final ImageViewerEventManager<E> eventManager;
  private final Map<String, Object> actions = new ConcurrentHashMap<>();
  private volatile MediaSeries<E> series;
  private volatile E image;
  private volatile int frameIndex;
  private volatile boolean anonymizedRendering;
  private volatile Rendered rendered;
  private Point2D dragStart; // image coordinates
  private Point dragEnd; // view coordinates

  public DefaultView2d(ImageViewerEventManager<E> eventManager) {
    this.eventManager = eventManager;
    setOpaque(true);
    setBackground(Color.BLACK);
    setMinimumSize(new Dimension(32, 32));
    setPreferredSize(new Dimension(512, 512));
    MouseAdapter mouse = new Mouse();
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
    addMouseWheelListener(mouse);
  }

  // ----- ViewCanvas

  @Override
  public E getImage() {
    return image;
  }

  @Override
  public MediaSeries<E> getSeries() {
    return series;
  }

  @Override
  public void setSeries(MediaSeries<E> series) {
    this.series = series;
    setFrameIndex(0);
  }

  @Override
  public int getFrameIndex() {
    return frameIndex;
  }

  /** Shows image index of the series (kept within it), then calls imageShown and repaints. */
  @Override
  public void setFrameIndex(int index) {
    MediaSeries<E> s = series;
    int size = s == null ? 0 : s.size();
    if (size == 0) {
      frameIndex = 0;
      image = null;
    } else {
      frameIndex = Math.clamp(index, 0, size - 1);
      image = s.getMedia(frameIndex);
    }
    dragStart = null;
    dragEnd = null;
    imageShown(image);
    repaint();
  }

  @Override
  public synchronized GraphicModel getGraphicManager() {
    E img = image;
    if (img == null) {
      return null;
    }
    if (img.getTagValue(TagW.PresentationModel) instanceof GraphicModel model) {
      return model;
    }
    GraphicModel model = new XmlGraphicModel(img);
    img.setTag(TagW.PresentationModel, model);
    return model;
  }

  @Override
  public JComponent getJComponent() {
    return this;
  }

  @Override
  public Object getActionValue(String cmd) {
    return cmd == null ? null : actions.get(cmd);
  }

  /** Sets an action value (null removes it). */
  @Override
  public void setActionValue(String cmd, Object value) {
    if (value == null) {
      actions.remove(cmd);
    } else {
      actions.put(cmd, value);
    }
  }

  @Override
  public void setDrawingsVisibility(boolean visible) {
    setActionValue(ActionW.DRAWINGS.cmd(), visible);
    repaint();
  }

  @Override
  public ImageViewerEventManager<E> getEventManager() {
    return eventManager;
  }

  // ----- hooks for the plug-in

  /** Called after every image change (image may be null). */
  protected void imageShown(E image) {}

  /** Paints over the image and its graphics, in view coordinates. */
  protected void paintOverlay(Graphics2D g2d) {}

  /** Fills the right-click menu; the menu is shown when it has entries. */
  protected void fillPopupMenu(JPopupMenu menu) {}

  /** True while ViewTransferHandler paints this view anonymized. */
  public boolean isAnonymizedRendering() {
    return anonymizedRendering;
  }

  void setAnonymizedRendering(boolean anonymized) {
    this.anonymizedRendering = anonymized;
  }

  /** Image to view: the image fitted in the pane and centred (identity without image). */
  public AffineTransform getImageToView() {
    Dimension size = imageSize(image);
    AffineTransform at = new AffineTransform();
    if (size == null) {
      return at;
    }
    double scale = Math.min(getWidth() / (double) size.width, getHeight() / (double) size.height);
    at.translate((getWidth() - size.width * scale) / 2, (getHeight() - size.height * scale) / 2);
    at.scale(scale, scale);
    return at;
  }

  // ----- painting

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2d = (Graphics2D) g.create();
    try {
      g2d.setColor(Color.BLACK);
      g2d.fillRect(0, 0, getWidth(), getHeight());
      E img = image;
      AffineTransform imageToView = getImageToView();
      if (img != null) {
        BufferedImage pixels = rendering(img);
        if (pixels != null) {
          g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
              RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          g2d.drawImage(pixels, imageToView, null);
        }
        if (ReviewToolRow.drawingsShown(this)) {
          paintGraphics(g2d, img, imageToView);
        }
      }
      paintDrag(g2d, imageToView);
      Graphics2D overlay = (Graphics2D) g2d.create();
      try {
        paintOverlay(overlay);
      } finally {
        overlay.dispose();
      }
      if (isSelectedInContainer()) {
        g2d.setColor(Color.YELLOW);
        g2d.setStroke(new BasicStroke(2f));
        g2d.drawRect(1, 1, getWidth() - 2, getHeight() - 2);
      }
      paintCounter(g2d);
    } finally {
      g2d.dispose();
    }
  }

  private void paintGraphics(Graphics2D g2d, E img, AffineTransform imageToView) {
    if (!(img.getTagValue(TagW.PresentationModel) instanceof GraphicModel model)) {
      return;
    }
    List<Graphic> graphics = new ArrayList<>(model.getModels());
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    for (Graphic graphic : graphics) {
      Graphics2D gg = (Graphics2D) g2d.create();
      try {
        gg.setColor(Color.ORANGE);
        graphic.paint(gg, imageToView);
      } finally {
        gg.dispose();
      }
    }
  }

  private void paintDrag(Graphics2D g2d, AffineTransform imageToView) {
    Point2D start = dragStart;
    Point end = dragEnd;
    if (start != null && end != null) {
      Point2D a = imageToView.transform(start, null);
      g2d.setColor(Color.ORANGE);
      g2d.draw(new Line2D.Double(a, end));
    }
  }

  /** "index/size" in the lower right corner. */
  private void paintCounter(Graphics2D g2d) {
    MediaSeries<E> s = series;
    if (s == null || image == null) {
      return;
    }
    String text = (frameIndex + 1) + "/" + s.size();
    g2d.setFont(COUNTER_FONT);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    FontMetrics fm = g2d.getFontMetrics();
    int x = getWidth() - fm.stringWidth(text) - 8;
    int y = getHeight() - fm.getDescent() - 6;
    g2d.setColor(Color.BLACK);
    g2d.drawString(text, x + 1, y + 1);
    g2d.setColor(Color.WHITE);
    g2d.drawString(text, x, y);
  }

  private ImageViewerPlugin<?> container() {
    return (ImageViewerPlugin<?>) SwingUtilities.getAncestorOfClass(ImageViewerPlugin.class, this);
  }

  private boolean isSelectedInContainer() {
    ImageViewerPlugin<?> c = container();
    return c != null && c.getSelectedViewCanvas() == this;
  }

  private BufferedImage rendering(E img) {
    Rendered r = rendered;
    if (r == null || r.image() != img) {
      BufferedImage pixels = null;
      try {
        pixels = toBufferedImage(img);
      } catch (RuntimeException e) {
        LOGGER.warn("Cannot render image {}", img.getFile(), e);
      }
      r = new Rendered(img, pixels);
      rendered = r;
    }
    return r.pixels();
  }

  private static Attributes header(DicomImageElement img) {
    return img.getMediaReader() == null ? null : img.getMediaReader().getDicomObject();
  }

  /** The image's width and height (Columns/Rows of the header, else of its pixels). */
  private static Dimension imageSize(DicomImageElement img) {
    if (img == null) {
      return null;
    }
    Attributes h = header(img);
    int cols = h == null ? 0 : h.getInt(Tag.Columns, 0);
    int rows = h == null ? 0 : h.getInt(Tag.Rows, 0);
    if (cols <= 0 || rows <= 0) {
      PlanarImage p = img.getImage();
      if (p == null || p.width() <= 0 || p.height() <= 0) {
        return null;
      }
      return new Dimension(p.width(), p.height());
    }
    return new Dimension(cols, rows);
  }

  private static float first(Attributes h, int tag, float def) {
    float[] values = h == null ? null : h.getFloats(tag);
    return values == null || values.length == 0 ? def : values[0];
  }

  /**
   * The image as 8-bit gray: values rescaled (RescaleSlope/Intercept), then windowed with the
   * header's WindowCenter/Width, else with the min/max of the image. Colour images are shown as
   * they are.
   */
  private static BufferedImage toBufferedImage(DicomImageElement img) {
    PlanarImage planar = img.getImage();
    if (planar == null) {
      return null;
    }
    PlanarImage.loadNatives();
    Mat mat = planar.toMat();
    if (mat == null || mat.empty()) {
      return null;
    }
    Attributes h = header(img);
    if (mat.channels() == 3) {
      return toColorImage(mat);
    }
    double slope = first(h, Tag.RescaleSlope, 1f);
    double intercept = first(h, Tag.RescaleIntercept, 0f);
    double center = first(h, Tag.WindowCenter, Float.NaN);
    double width = first(h, Tag.WindowWidth, Float.NaN);
    double lower;
    if (Double.isNaN(center) || Double.isNaN(width) || width <= 0) {
      Core.MinMaxLocResult mm = Core.minMaxLoc(mat);
      double a = mm.minVal * slope + intercept;
      double b = mm.maxVal * slope + intercept;
      lower = Math.min(a, b);
      width = Math.max(1, Math.abs(b - a));
    } else {
      lower = center - width / 2;
    }
    // out = (raw * slope + intercept - lower) * 255 / width, saturated to 0..255
    double alpha = slope * 255 / width;
    double beta = (intercept - lower) * 255 / width;
    if (h != null && "MONOCHROME1".equals(h.getString(Tag.PhotometricInterpretation))) {
      alpha = -alpha;
      beta = 255 - beta;
    }
    Mat out = new Mat();
    try {
      mat.convertTo(out, CvType.CV_8U, alpha, beta);
      BufferedImage bi = new BufferedImage(out.cols(), out.rows(), BufferedImage.TYPE_BYTE_GRAY);
      out.get(0, 0, ((DataBufferByte) bi.getRaster().getDataBuffer()).getData());
      return bi;
    } finally {
      out.release();
    }
  }

  /** Three 8-bit channels in R, G, B order. */
  private static BufferedImage toColorImage(Mat mat) {
    Mat out = new Mat();
    try {
      mat.convertTo(out, CvType.CV_8UC3);
      byte[] rgb = new byte[(int) out.total() * 3];
      out.get(0, 0, rgb);
      BufferedImage bi = new BufferedImage(out.cols(), out.rows(), BufferedImage.TYPE_INT_RGB);
      int[] argb = new int[out.cols() * out.rows()];
      for (int i = 0; i < argb.length; i++) {
        argb[i] = (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | rgb[3 * i + 2] & 0xFF;
      }
      bi.setRGB(0, 0, out.cols(), out.rows(), argb, 0, out.cols());
      return bi;
    } finally {
      out.release();
    }
  }

  // ----- mouse

  private Point2D toImage(Point p) {
    try {
      return getImageToView().inverseTransform(p, null);
    } catch (NoninvertibleTransformException e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private void select() {
    ImageViewerPlugin<E> c = (ImageViewerPlugin<E>) container();
    if (c != null) {
      c.setSelectedImagePane(this);
      eventManager.setSelectedView2dContainer(c);
    }
  }

  private class Mouse extends MouseAdapter {

    @Override
    public void mousePressed(MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e)) {
        select();
        if (image != null) {
          dragStart = toImage(e.getPoint());
          dragEnd = null;
        }
      } else if (SwingUtilities.isRightMouseButton(e)) {
        JPopupMenu menu = new JPopupMenu();
        fillPopupMenu(menu);
        if (menu.getComponentCount() > 0) {
          menu.show(DefaultView2d.this, e.getX(), e.getY());
        }
      }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      if (dragStart != null && SwingUtilities.isLeftMouseButton(e)) {
        dragEnd = e.getPoint();
        repaint();
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      if (!SwingUtilities.isLeftMouseButton(e) || dragStart == null) {
        return;
      }
      Point2D start = dragStart;
      Point end = dragEnd;
      dragStart = null;
      dragEnd = null;
      Point2D endInImage = end == null ? null : toImage(end);
      if (endInImage != null && getImageToView().transform(start, null).distance(end) >= 3) {
        AbstractGraphicModel.addGraphicToModel(DefaultView2d.this, null, new LineGraphic(start, endInImage));
      }
      repaint();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
      int step = (int) Math.signum(e.getPreciseWheelRotation());
      MediaSeries<E> s = series;
      if (step == 0 || s == null) {
        return;
      }
      int next = Math.clamp(frameIndex + step, 0, Math.max(0, s.size() - 1));
      if (next != frameIndex) {
        setFrameIndex(next);
      }
    }
  }
}
