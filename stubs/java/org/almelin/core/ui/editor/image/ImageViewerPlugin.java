/*
 * Plain stand-in for the host platform's viewer container (ImageViewerPlugin), written so the
 * plug-in can run and be tested: a grid of view panes under a layout chooser.
 */
package org.almelin.core.ui.editor.image;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.almelin.core.api.image.GridBagLayoutModel;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.ui.docking.PluginTool;
import org.almelin.core.ui.editor.SeriesViewerEvent;
import org.almelin.dicom.codec.DicomImageElement;

public abstract class ImageViewerPlugin<E extends DicomImageElement> extends JPanel {

  /** The view class asked of createDefaultView (the layouts carry no other). */
  private static final String VIEW_CLASS = DefaultView2d.class.getName();

  /** The layouts of the chooser; ids read "<columns>x<rows>". */
  public static final List<GridBagLayoutModel> LAYOUTS = List.of(
      new GridBagLayoutModel("1x1", "1x1", 1, 1, VIEW_CLASS),
      new GridBagLayoutModel("2x1", "2x1", 1, 2, VIEW_CLASS),
      new GridBagLayoutModel("1x2", "1x2", 2, 1, VIEW_CLASS),
      new GridBagLayoutModel("2x2", "2x2", 2, 2, VIEW_CLASS));

  private final ImageViewerEventManager<E> eventManager;
  private final String name;
  private final List<ViewCanvas<E>> views = new ArrayList<>();
  private final JPanel grid = new JPanel();
  private final JComboBox<GridBagLayoutModel> chooser = new JComboBox<>();
  private GridBagLayoutModel layoutModel;
  private ViewCanvas<E> selected;
  private boolean updatingChooser;

  protected ImageViewerPlugin(ImageViewerEventManager<E> eventManager, String name) {
    super(new BorderLayout());
    this.eventManager = eventManager;
    this.name = name;
    LAYOUTS.forEach(chooser::addItem);
    chooser.addActionListener(e -> {
      if (!updatingChooser && chooser.getSelectedItem() instanceof GridBagLayoutModel m) {
        setLayoutModel(m);
      }
    });
    JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    bar.add(new JLabel("Layout"));
    bar.add(chooser);
    add(bar, BorderLayout.NORTH);
    add(grid, BorderLayout.CENTER);
    setLayoutModel(LAYOUTS.get(0));
  }

  /** A new view pane for the layout's view class. */
  protected abstract ViewCanvas<E> createDefaultView(String classType);

  public List<ViewCanvas<E>> getImagePanels() {
    return new ArrayList<>(views);
  }

  public ArrayList<ViewCanvas<E>> getAllViews() {
    return new ArrayList<>(views);
  }

  public ViewCanvas<E> getSelectedViewCanvas() {
    return selected;
  }

  /** Selects one of this container's views and tells the listeners. */
  public void setSelectedImagePane(ViewCanvas<E> view) {
    if (view == null || !views.contains(view)) {
      return;
    }
    ViewCanvas<E> old = selected;
    selected = view;
    if (old != view) {
      if (old != null) {
        old.getJComponent().repaint();
      }
      view.getJComponent().repaint();
      eventManager.fireSeriesViewerListeners(new SeriesViewerEvent(this, view.getSeries(),
          view.getImage(), SeriesViewerEvent.EVENT.SELECT_VIEW));
    }
  }

  public GridBagLayoutModel getLayoutModel() {
    return layoutModel;
  }

  /**
   * Lays out columns x rows views: existing views are kept in order, missing ones are created,
   * the ones beyond the grid are dropped.
   */
  public void setLayoutModel(GridBagLayoutModel model) {
    if (model == null) {
      return;
    }
    layoutModel = model;
    int count = Math.max(1, model.getRows() * model.getColumns());
    while (views.size() > count) {
      views.remove(views.size() - 1);
    }
    while (views.size() < count) {
      views.add(createDefaultView(VIEW_CLASS));
    }
    grid.removeAll();
    grid.setLayout(new GridLayout(Math.max(1, model.getRows()), Math.max(1, model.getColumns()), 2, 2));
    for (ViewCanvas<E> view : views) {
      grid.add(view.getJComponent());
    }
    grid.revalidate();
    grid.repaint();
    updatingChooser = true;
    try {
      LAYOUTS.stream().filter(m -> m.id.equals(model.id)).findFirst().ifPresent(chooser::setSelectedItem);
    } finally {
      updatingChooser = false;
    }
    if (selected == null || !views.contains(selected)) {
      selected = null;
      setSelectedImagePane(views.get(0));
    }
    eventManager.fireSeriesViewerListeners(new SeriesViewerEvent(this, selected.getSeries(),
        selected.getImage(), SeriesViewerEvent.EVENT.LAYOUT));
  }

  public JComponent getComponent() {
    return this;
  }

  /** The tools of this viewer that the host docks; none by default. */
  public List<PluginTool> getToolPanel() {
    return new ArrayList<>();
  }

  /** Shows the series in the selected view and refreshes all views. */
  public void addSeries(MediaSeries<E> series) {
    if (selected == null) {
      setSelectedImagePane(views.get(0));
    }
    selected.setSeries(series);
    views.forEach(v -> v.getJComponent().repaint());
    eventManager.fireSeriesViewerListeners(new SeriesViewerEvent(this, series, selected.getImage(),
        SeriesViewerEvent.EVENT.ADD));
  }

  public ImageViewerEventManager<E> getEventManager() {
    return eventManager;
  }

  public String getPluginName() {
    return name;
  }
}
