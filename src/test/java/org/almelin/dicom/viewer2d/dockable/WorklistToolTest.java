/*
 * Exercises the worklist tool against the shared viewer's PACS: listing and refreshing studies,
 * opening them, downloading them automatically into a cache, and the settings and low-space
 * warning. Each test registers a new DicomExplorer over its own DicomModel and empties the cache
 * first, so opened studies and downloads start from nothing. stop() restores the shared explorer
 * and properties, and it halts the tool's timer and downloads. tool() sets pacsPackage before
 * building the tool and waits until its screen exists, since the screen appears later.
 */
package org.almelin.dicom.viewer2d.dockable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JSpinner;
import javax.swing.table.DefaultTableModel;

import org.almelin.core.api.explorer.DataExplorerView;
import org.almelin.core.ui.docking.PluginTool;
import org.almelin.core.ui.docking.UIManager;
import org.almelin.dicom.explorer.DicomExplorer;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.viewer2d.EventManager;
import org.almelin.dicom.viewer2d.TestViewer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The worklist tool's jobs, each on an empty cache and a model of its own. */
class WorklistToolTest {

  /**
   * The folder the download manager fills; tests read study folders and worklistStore.txt from it
   * directly.
   */
  static final Path CACHE = Path.of(System.getenv("USERPROFILE"), ".almelin", "worklistCache");
  static final List<String> STUDIES = List.of("2.25.100001", "2.25.100002", "2.25.200001");

  DataExplorerView sharedExplorer;
  /**
   * JUnit makes a new instance per test, so every test gets a fresh model, which becomes the
   * registered explorer's model in start().
   */
  DicomModel model = new DicomModel();
  WorklistTool tool;

  @BeforeEach
  void start() throws Exception {
    TestViewer.start();
    sharedExplorer = UIManager.getExplorerplugin(DicomExplorer.NAME);
    UIManager.registerExplorer(DicomExplorer.NAME, new DicomExplorer(model));
    if (Files.exists(CACHE)) {
      try (Stream<Path> files = Files.walk(CACHE)) {
        // Reverse order deletes files before the folders holding them, since File.delete only
        // removes empty directories.
        files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
    }
  }

  @AfterEach
  void stop() throws Exception {
    UIManager.registerExplorer(DicomExplorer.NAME, sharedExplorer);
    System.clearProperty("pacs.imageBase");
    System.setProperty("pacsPackage", "viewerPackage");
    TestViewer.onEdt(() -> {
      // Stopping the timer and every download keeps one test's background work from running into
      // the next.
      tool.stopTimer();
      tool.worklistStore.getDownloadManager().stopAll();
      return null;
    });
  }

  /** The tool as the container makes it; its screen is up a second later. */
  WorklistTool tool(String pacsPackage) throws Exception {
    // Set before the tool is built; with radStationPackage the tests see downloads start by
    // themselves.
    System.setProperty("pacsPackage", pacsPackage);
    tool = TestViewer.onEdt(() -> new WorklistTool("test", PluginTool.POSITION.WEST));
    TestViewer.waitFor(() -> tool.worklistScreen != null);
    return tool;
  }

  DefaultTableModel table() throws Exception {
    // Read on the event thread; a refresh can replace the table model, so callers fetch it again
    // instead of keeping an old one.
    return TestViewer.onEdt(() -> (DefaultTableModel) tool.worklistScreen.table.getModel());
  }

  /**
   * Collects one column from top to bottom in the model's row order.
   */
  List<Object> column(int column) throws Exception {
    DefaultTableModel table = table();
    List<Object> values = new ArrayList<>();
    for (int row = 0; row < table.getRowCount(); row++) {
      values.add(table.getValueAt(row, column));
    }
    return values;
  }

  void finished(WorklistDownloadManager manager, int count) throws Exception {
    long end = System.currentTimeMillis() + 60_000;
    // FinishedStudies is a comma-separated list of study ids; the wait lasts up to 60 seconds
    // until it holds count entries.
    while (manager.storage.get("FinishedStudies") == null
        || ((String) manager.storage.get("FinishedStudies")).split(",").length < count) {
      assertTrue(System.currentTimeMillis() < end, "downloads did not finish");
      Thread.sleep(200);
    }
  }

  @Test
  void worklistListsEveryStudyAndRefreshesOnItsTimerAndWhenHidden() throws Exception {
    tool("viewerPackage");
    assertEquals(STUDIES, column(0));
    // Among the twelve columns, 0 holds the study id, 1 the report state, 2 the download progress,
    // 3 the patient name indented by three spaces, 6 the priority, 7 an icon and 9 the date.
    assertEquals(12, table().getColumnCount());
    assertEquals("Down", TestViewer.onEdt(() -> tool.worklistScreen.table.getColumnName(0)));
    assertEquals(List.of("   JANE DOE", "   JANE DOE", "   RICHARD ROE"), column(3));
    assertEquals(List.of("Urgent", "Routine", "Critical"), column(6));
    // Priorities map to colours; Urgent is yellow.
    assertEquals(Color.yellow, tool.worklistStore.getColor("Urgent"));
    assertEquals(List.of("YES REPORT", "NO REPORT", "YES REPORT"), column(1));
    assertTrue(column(7).stream().allMatch(icon -> icon instanceof ImageIcon));
    assertEquals(List.of("03-01-2024", "01-15-2023", "05-10-2024"), column(9));
    assertEquals(List.of("1", "1", "0"), column(11));
    // The first study's priors list the second one, the other JANE DOE study.
    assertEquals("2.25.100002",
        tool.worklistStore.getPriors("2.25.100001").get(0).get("StudyInsta"));

    DefaultTableModel before = table();
    TestViewer.onEdt(() -> {
      // Firing the timer's listener directly runs one refresh without waiting for the timer, and
      // it swaps in a new table model.
      tool.timer.getActionListeners()[0].actionPerformed(null);
      return null;
    });
    assertNotSame(before, table());
    assertEquals(STUDIES, column(0));
    DefaultTableModel timed = table();
    TestViewer.onEdt(() -> {
      // The refresh on leaving the screen also rebuilds the table, and currentScreen then holds a
      // single component.
      tool.ancRefresher.ancestorRemoved(null);
      return null;
    });
    assertNotSame(timed, table());
    assertEquals(1, tool.currentScreen.getComponentCount());
  }

  @Test
  void openingAStudyNotDownloadedLoadsItThroughTheManifest() throws Exception {
    tool("viewerPackage");
    TestViewer.onEdt(() -> {
      tool.worklistStore.importStudies("2.25.100002");
      return null;
    });
    // -5 in the progress column marks the study as being opened.
    assertEquals(-5, column(2).get(1));
    // Loaded through the manifest: the selected view ends up on one of that study's series, with
    // 10 images.
    TestViewer.waitFor(() -> model.getStudyNode("2.25.100002") != null
        && EventManager.getInstance().getSelectedViewPane().getSeries() != null
        && EventManager.getInstance().getSelectedViewPane().getSeries().size() == 10
        && model.getChildren(model.getStudyNode("2.25.100002"))
            .contains(EventManager.getInstance().getSelectedViewPane().getSeries()));
    // Only the study asked for is loaded into the model.
    assertNull(model.getStudyNode("2.25.100001"));

    // a study that has left the worklist still opens
    JSONObject without = (JSONObject) new JSONParser().parse(tool.worklistStore.queryAPI("GET", ""));
    ((JSONArray) without.get("output")).removeIf(s -> "2.25.200001".equals(((JSONObject) s).get("uuid")));
    // The worklist is parsed again without 2.25.200001 before the import, so importStudies has to
    // find the study without a table row.
    TestViewer.onEdt(() -> {
      tool.worklistStore.parseJSON(without.toJSONString());
      tool.worklistStore.importStudies("2.25.200001");
      return null;
    });
    TestViewer.waitFor(() -> model.getStudyNode("2.25.200001") != null);
  }

  @Test
  void aDamagedStoreFileAndStudiesNotDownloadedYet() throws Exception {
    Files.createDirectories(CACHE);
    // An unparseable store file; the manager still starts and falls back to the 5% minimum.
    Files.writeString(CACHE.resolve("worklistStore.txt"), "{\"AutoDownload\":fal");
    tool("viewerPackage");
    WorklistDownloadManager manager = tool.worklistStore.getDownloadManager();
    assertEquals("5%", manager.getMinimumSpace());
    TestViewer.onEdt(() -> {
      tool.worklistScreen.showSettings();
      // Removing the oldest study with nothing downloaded, and removing a study never downloaded,
      // must both leave the list whole and the study without status.
      click(tool.worklistScreen, "Remove oldest downloaded study");
      tool.worklistScreen.settingDialog.setVisible(false);
      manager.removeStudy("2.25.100001");
      return null;
    });
    assertEquals(STUDIES, column(0));
    assertNull(manager.getStatus("2.25.100001"));
  }

  @Test
  void automaticDownloadFillsTheCacheAndOpensFromIt() throws Exception {
    // The image paths answered lead nowhere, so every image comes through the gateway.
    System.setProperty("pacs.imageBase", "http://localhost:1/nowhere");
    // A stray folder for a study that is not on the worklist, which the download run is expected
    // to delete.
    Files.createDirectories(CACHE.resolve("2.25.999"));
    tool("radStationPackage");
    List<Integer> progress = new java.util.concurrent.CopyOnWriteArrayList<>();
    DefaultTableModel rows = table();
    // Records each progress update of row 1, study 2.25.100002: its ten images give steps of 10 up
    // to 100, with 100 reported twice at the end; the list is thread-safe because updates may come
    // from another thread.
    rows.addTableModelListener(e -> {
      if (e.getFirstRow() == 1 && e.getColumn() == 2) {
        progress.add((Integer) rows.getValueAt(1, 2));
      }
    });
    WorklistDownloadManager manager = tool.worklistStore.getDownloadManager();
    finished(manager, 3);
    assertFalse(Files.exists(CACHE.resolve("2.25.999")));
    assertEquals(List.of(10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 100), progress);
    assertEquals(List.of(100, 100, 100), column(2));
    try (Stream<Path> files = Files.list(CACHE.resolve("2.25.100002"))) {
      assertEquals(10, files.count());
    }
    // The store file records each finished study by its id followed by a colon.
    assertTrue(Files.readString(CACHE.resolve("worklistStore.txt")).contains("2.25.200001:"));

    TestViewer.onEdt(() -> {
      tool.worklistStore.importStudies("2.25.200001");
      return null;
    });
    // A downloaded study also shows -5 while it opens, then loads from the cache with both of its
    // series.
    assertEquals(-5, column(2).get(2));
    TestViewer.waitFor(() -> model.getStudyNode("2.25.200001") != null
        && model.getChildren(model.getStudyNode("2.25.200001")).size() == 2);
  }

  @Test
  void settingsShowTheSpaceKeepTheMinimumSwitchDownloadsOffAndFreeTheOldest() throws Exception {
    tool("radStationPackage");
    WorklistDownloadManager manager = tool.worklistStore.getDownloadManager();
    finished(manager, 3);
    WorklistScreen screen = tool.worklistScreen;
    TestViewer.onEdt(() -> {
      screen.showSettings();
      assertTrue(screen.settingDialog.isVisible());
      // The label shows the free percentage rounded to two decimals, so 12.3456 becomes
      // Math.round(1234.56) / 100.0 = 12.35%.
      assertEquals(Math.round(manager.getFreeDiscSpace() * 100.0) / 100.0 + "%",
          screen.freeSpaceLabel.getText());
      // typed, not committed with Enter
      ((JSpinner.DefaultEditor) TestViewer.all(screen.settingDialog.getContentPane(),
          JSpinner.class, s -> true).get(0).getEditor()).getTextField().setText("7");
      // Set must take the typed 7 even though the spinner edit was never committed.
      click(screen, "Set");
      screen.freeSpaceLabel.setText("a label wider than the dialog was packed for");
      // After the label grows, the dialog's size is expected to equal its preferred size.
      assertEquals(screen.settingDialog.getPreferredSize(), screen.settingDialog.getSize());
      click(screen, "Download studies automatically");
      click(screen, "Remove oldest downloaded study");
      screen.settingDialog.setVisible(false);
      return null;
    });
    // The oldest downloaded study is 2.25.100001, so its folder, its finished entry and its
    // progress all go.
    assertEquals("7%", manager.getMinimumSpace());
    assertEquals(Boolean.FALSE, manager.storage.get("AutoDownload"));
    assertFalse(Files.exists(CACHE.resolve("2.25.100001")));
    assertFalse(((String) manager.storage.get("FinishedStudies")).contains("2.25.100001"));
    assertEquals(0, column(2).get(0));

    // kept for the next start, and nothing downloads any more
    WorklistDownloadManager next = new WorklistDownloadManager(tool.worklistStore);
    // A second manager on the same store reads back the 7% minimum and the switched-off download.
    assertEquals("7%", next.getMinimumSpace());
    assertFalse(next.autoDownload);
    String listed = tool.worklistStore.queryAPI("GET", "");
    JSONObject without = (JSONObject) new JSONParser().parse(listed);
    ((JSONArray) without.get("output")).removeIf(s -> "2.25.100002".equals(((JSONObject) s).get("uuid")));
    TestViewer.onEdt(() -> {
      // A new settings screen built on that manager starts its spinner at 7.
      assertEquals(7, TestViewer.all(new WorklistScreen(tool.worklistStore, new javax.swing.JPanel(),
          tool, next).settingDialog.getContentPane(), JSpinner.class, s -> true).get(0).getValue());
      // a study dropped from the list loses its cache; listed again it has downloaded nothing
      tool.worklistStore.parseJSON(without.toJSONString());
      screen.refreshTable();
      return null;
    });
    assertFalse(Files.exists(CACHE.resolve("2.25.100002")));
    // 2.25.100002 is listed again at 0, 2.25.100001 stays at 0 after its removal, and 2.25.200001
    // keeps 100; with downloads off, nothing is queued.
    assertEquals(List.of(0, 0, 100), column(2));
    assertNull(manager.getStatus("2.25.100001"));
    assertTrue(manager.downloadQueue.isEmpty());
  }

  static void click(WorklistScreen screen, String text) {
    // Finds a settings dialog button by its exact text and clicks it, so callers run it on the
    // event thread.
    TestViewer.all(screen.settingDialog.getContentPane(), AbstractButton.class,
        b -> text.equals(b.getText())).get(0).doClick();
  }

  @Test
  void tooLittleSpaceStopsTheDownloadsAndWarns() throws Exception {
    tool("radStationPackage");
    WorklistDownloadManager manager = tool.worklistStore.getDownloadManager();
    // A 100% minimum cannot be met, so every study fails with -10, nothing finishes, and the
    // warning dialog appears.
    manager.setMinimumSpace(100);
    TestViewer.waitFor(() -> WorklistDownloadManager.warningDialog.isVisible());
    assertEquals(List.of(-10, -10, -10), column(2));
    assertEquals("not enough disc space", manager.getFailMessage("2.25.100001"));
    assertNull(manager.storage.get("FinishedStudies"));
    // Clicking Settings in the warning dialog opens the worklist screen's settings dialog, which
    // the test then waits for.
    javax.swing.SwingUtilities.invokeAndWait(() -> TestViewer.all(
        WorklistDownloadManager.warningDialog.getContentPane(), AbstractButton.class,
        b -> "Settings".equals(b.getText())).get(0).doClick());
    TestViewer.waitFor(() -> tool.worklistScreen.settingDialog.isVisible());
    assertNotEquals("", tool.worklistScreen.freeSpaceLabel.getText());
    TestViewer.onEdt(() -> {
      tool.worklistScreen.settingDialog.setVisible(false);
      return null;
    });
  }
}
