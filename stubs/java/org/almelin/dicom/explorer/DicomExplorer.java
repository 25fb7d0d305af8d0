/*
 * Plain stand-in for the host platform's DICOM explorer (a tree of the loaded patients, studies and
 * series), written so the plug-in can run and be tested.
 */
package org.almelin.dicom.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.almelin.core.api.explorer.DataExplorerView;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.ui.docking.UIManager;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.TagD;
import org.dcm4che3.data.Tag;

/** The model's tree; double click on an image series opens it in the first viewer. */
public class DicomExplorer extends JPanel implements DataExplorerView {

  public static final String NAME = "DICOM Explorer";

  private final DicomModel model;
  private final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
  private final JTree tree = new JTree(treeModel);
  private final AtomicBoolean refreshPending = new AtomicBoolean();

  public DicomExplorer(DicomModel model) {
    super(new BorderLayout());
    this.model = model;
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    tree.setCellRenderer(new DefaultTreeCellRenderer() {
      @Override
      public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected,
          boolean expanded, boolean leaf, int row, boolean focus) {
        super.getTreeCellRendererComponent(t, value, selected, expanded, leaf, row, focus);
        if (value instanceof DefaultMutableTreeNode n
            && n.getUserObject() instanceof MediaSeriesGroup g) {
          setText(label(g));
        }
        return this;
      }
    });
    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
          TreePath path = tree.getPathForLocation(e.getX(), e.getY());
          if (path != null && path.getLastPathComponent() instanceof DefaultMutableTreeNode n
              && n.getUserObject() instanceof MediaSeries<?> s) {
            openSeries(s);
          }
        }
      }
    });
    add(new JScrollPane(tree), BorderLayout.CENTER);
    setPreferredSize(new Dimension(260, 400));
    model.addPropertyChangeListener(e -> {
      if (refreshPending.compareAndSet(false, true)) {
        SwingUtilities.invokeLater(this::refresh);
      }
    });
    refresh();
  }

  @Override
  public DataExplorerModel getDataExplorerModel() {
    return model;
  }

  /** Rebuilds the tree from the model, everything expanded. */
  private void refresh() {
    refreshPending.set(false);
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(model.getRoot());
    addChildren(root, model.getRoot());
    treeModel.setRoot(root);
    for (int row = 0; row < tree.getRowCount(); row++) {
      tree.expandRow(row);
    }
  }

  private void addChildren(DefaultMutableTreeNode parent, MediaSeriesGroup group) {
    for (MediaSeriesGroup child : model.getChildren(group)) {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(child);
      parent.add(node);
      addChildren(node, child);
    }
  }

  private static String label(MediaSeriesGroup g) {
    if (g instanceof MediaSeries<?> s) {
      return "[" + text(g, Tag.Modality) + "] " + text(g, Tag.SeriesDescription)
          + " (" + s.size() + ")";
    }
    if (g.getTagValue(TagD.get(Tag.StudyInstanceUID)) != null) {
      return text(g, Tag.StudyDescription) + "  " + text(g, Tag.StudyDate) + "  "
          + text(g, Tag.Modality);
    }
    return text(g, Tag.PatientName).replace('^', ' ').trim() + " [" + text(g, Tag.PatientID) + "]";
  }

  private static String text(MediaSeriesGroup g, int tag) {
    Object value = g.getTagValue(TagD.get(tag));
    return value == null ? "" : value.toString();
  }

  /** Shows an image series (not a PR series) in the first open viewer; call it on the EDT. */
  @SuppressWarnings("unchecked")
  static void openSeries(MediaSeries<?> series) {
    if (series == null || "PR".equals(series.getTagValue(TagD.get(Tag.Modality)))
        || UIManager.VIEWER_PLUGINS.isEmpty()) {
      return;
    }
    ((ImageViewerPlugin<DicomImageElement>) UIManager.VIEWER_PLUGINS.get(0))
        .addSeries((MediaSeries<DicomImageElement>) series);
  }
}
