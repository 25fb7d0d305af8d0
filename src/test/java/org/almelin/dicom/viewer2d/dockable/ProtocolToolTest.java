/*
 * Drives the protocol tool's screens with clicks and typed text, then checks both what the screen
 * lists and what a PACS server holds afterwards. Each test starts the shared viewer, then points
 * pacsURL at a fresh server on the same sample data, so saves and deletes do not carry over into
 * other tests. Before each test, the single view shows series AXIAL 5mm of study 2.25.100001, and
 * a new ProtocolStore fills a bare panel through AncestorRefresher. button(), labelled() and
 * listed() all read that panel and that store. Protocols are handled as nested HashMaps and lists
 * parsed from JSON.
 */
package org.almelin.dicom.viewer2d.dockable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicArrowButton;

import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.ui.editor.image.ImageViewerPlugin;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.viewer2d.TestViewer;
import org.dcm4che3.data.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pacs.PacsServer;

/** The protocol tool's jobs, driven through its screens against a fresh PACS stand-in each. */
class ProtocolToolTest {

  /**
   * Id of the CT Chest protocol in the sample data, used to reach its stages and its collapse
   * state in the store.
   */
  static final String CHEST = "7a3f0c2e-0011-4d5b-8e21-000000000011";

  PacsServer pacs;
  /**
   * The shared viewer's server URL, kept so stop() can put it back for later tests.
   */
  String sharedPacs;
  ImageViewerPlugin<DicomImageElement> container;
  ProtocolStore store;
  JPanel currentScreen;

  @BeforeEach
  void start() throws Exception {
    container = TestViewer.start();
    sharedPacs = System.getProperty("pacsURL");
    // A new server per test means each test begins with the unmodified sample protocols; pacsURL
    // is switched to it before the store below is built.
    pacs = PacsServer.start(0, Path.of("stubs/data"));
    System.setProperty("pacsURL", "http://localhost:" + pacs.port());
    show("2.25.100001", "AXIAL 5mm");
    TestViewer.onEdt(() -> {
      store = new ProtocolStore();
      currentScreen = new JPanel();
      // Calling ancestorRemoved with no event makes the refresher rebuild currentScreen from the
      // store; tests call it again whenever they change the store or study behind the screen.
      new AncestorRefresher(store, currentScreen).ancestorRemoved(null);
      return null;
    });
  }

  @AfterEach
  void stop() {
    // Restoring the shared URL lets later tests reach the launched viewer's server again.
    System.setProperty("pacsURL", sharedPacs);
    pacs.stop();
  }

  @SuppressWarnings("unchecked")
  MediaSeries<DicomImageElement> series(String study, String description) {
    DicomModel model = (DicomModel) org.almelin.core.ui.docking.UIManager
        .getExplorerplugin(org.almelin.dicom.explorer.DicomExplorer.NAME).getDataExplorerModel();
    for (MediaSeriesGroup s : model.getChildren(model.getStudyNode(study))) {
      if (description.equals(s.getTagValue(TagD.get(Tag.SeriesDescription)))) {
        return (MediaSeries<DicomImageElement>) s;
      }
    }
    throw new AssertionError(description);
  }

  /** One view showing that series of that study, selected. */
  void show(String study, String description) throws Exception {
    TestViewer.onEdt(() -> {
      // The first layout leaves a single view, which is selected before its series is set so the
      // tool sees this study.
      container.setLayoutModel(ImageViewerPlugin.LAYOUTS.get(0));
      ViewCanvas<DicomImageElement> view = container.getImagePanels().get(0);
      container.setSelectedImagePane(view);
      view.setSeries(series(study, description));
      return null;
    });
  }

  AbstractButton button(String textOrTip) {
    // Text or tooltip is compared, so buttons labelled either way are found; the first in
    // depth-first order wins, and no match fails with the label as message.
    List<AbstractButton> found = TestViewer.all(currentScreen, AbstractButton.class,
        b -> textOrTip.equals(b.getText()) || textOrTip.equals(b.getToolTipText()));
    assertFalse(found.isEmpty(), textOrTip);
    return found.get(0);
  }

  boolean labelled(String text) {
    return !TestViewer.all(currentScreen, javax.swing.JLabel.class, l -> text.equals(l.getText())).isEmpty();
  }

  void click(String textOrTip) throws Exception {
    TestViewer.onEdt(() -> {
      button(textOrTip).doClick();
      return null;
    });
  }

  /** The protocols as the PACS holds them now, unfiltered. */
  List<HashMap<?, ?>> pacsProtocols() throws Exception {
    // The GET answer is JSON whose output field is itself a JSON string, so it is parsed twice;
    // the inner object's values are the protocols, keyed by id.
    Object output = ((org.json.simple.JSONObject) new org.json.simple.parser.JSONParser()
        .parse(store.queryAPI("GET", ""))).get("output");
    return ((org.json.simple.JSONObject) new org.json.simple.parser.JSONParser()
        .parse((String) output)).values().stream().map(p -> (HashMap<?, ?>) p).toList();
  }

  List<String> pacsNames() throws Exception {
    return pacsProtocols().stream().map(p -> (String) p.get("name")).sorted().toList();
  }

  List<String> listed() {
    // getSortedList yields ids after the study filter and in display order; the names are read
    // back so they can be compared.
    return store.getSortedList().stream().map(id -> (String) store.getProtocol(id).get("name"))
        .toList();
  }

  @Test
  void listShowsOnlyTheProtocolsFittingTheSelectedStudySortedByName() throws Exception {
    // With study 2.25.100001 shown, only CT Chest's study rules fit.
    assertEquals(List.of("CT Chest"), listed());
    assertTrue(labelled("CT Chest"));
    show("2.25.200001", "CT ATTENUATION");
    // updateProtocols is called after the view changes so the list is filtered again for the newly
    // shown study.
    store.updateProtocols();
    assertEquals(List.of("PET-CT"), listed());
  }

  @Test
  void collapseAndExpandAProtocolsStages() throws Exception {
    assertTrue(store.getCollapseState(CHEST));
    // The stage buttons sit two levels below the panel that collapses, so that panel's visibility
    // shows the collapse state.
    assertFalse(button("Axial only").getParent().getParent().isVisible());
    click("Show Protocol");
    assertFalse(store.getCollapseState(CHEST));
    assertTrue(button("Axial only").getParent().getParent().isVisible());
    click("Hide Protocol");
    assertTrue(store.getCollapseState(CHEST));
  }

  @Test
  void applyingAStageLaysOutItsGridWithTheMatchingSeriesAndHighlightsIt() throws Exception {
    click("Side by side");
    TestViewer.onEdt(() -> {
      // CT Chest's Side by side stage is a 2x1 grid with axial in the first view and coronal in
      // the second.
      assertEquals("2x1", container.getLayoutModel().id);
      List<ViewCanvas<DicomImageElement>> views = container.getImagePanels();
      assertEquals(series("2.25.100001", "AXIAL 5mm"), views.get(0).getSeries());
      assertEquals(series("2.25.100001", "CORONAL REFORMAT"), views.get(1).getSeries());
      return null;
    });
    // A fresh ProtocolScreen is built only to read its active highlight colour; a stage that was
    // not applied keeps the default button background.
    Screen screen = new ProtocolScreen(store, currentScreen);
    assertEquals(screen.active, button("Side by side").getBackground());
    assertEquals(new javax.swing.JButton().getBackground(), button("Axial only").getBackground());
  }

  @Test
  void stageRulesMatchByContainsEqualsOrFallBackToTheFirstSeries() throws Exception {
    HashMap<String, Object> stage = new ProtocolScreen(store, currentScreen)
        .createStage("2x2", new ArrayList<>(List.of("coronal", "", "")));
    @SuppressWarnings("unchecked")
    ArrayList<HashMap<String, Object>> viewports =
        (ArrayList<HashMap<String, Object>>) stage.get("viewports");
    // Viewports 1 and 2 have their first rule switched to equals: the lower-case value should
    // miss, and the exact value should hit.
    equals(viewports.get(1), "coronal reformat");
    equals(viewports.get(2), "CORONAL REFORMAT");
    TestViewer.onEdt(() -> {
      new ProtocolScreen(store, currentScreen).applyProtocol(stage);
      List<ViewCanvas<DicomImageElement>> views = container.getImagePanels();
      assertEquals(4, views.size());
      // contains ignores case, equals does not, and a miss takes the study's first series
      assertEquals(series("2.25.100001", "CORONAL REFORMAT"), views.get(0).getSeries());
      // View 1's lower-case equals rule misses, so it falls back to the study's first series,
      // AXIAL 5mm.
      assertEquals(series("2.25.100001", "AXIAL 5mm"), views.get(1).getSeries());
      assertEquals(series("2.25.100001", "CORONAL REFORMAT"), views.get(2).getSeries());
      return null;
    });
  }

  static void equals(HashMap<String, Object> viewport, String value) {
    // Replaces the constraint of the viewport's first series rule; the Map.of results are copied
    // into HashMaps so later code can still change them.
    firstRule(viewport).put("constraint", new HashMap<>(java.util.Map.of("equals",
        new HashMap<>(java.util.Map.of("value", value)))));
  }

  @SuppressWarnings("unchecked")
  static HashMap<String, Object> firstRule(HashMap<String, Object> viewport) {
    // Expects the viewport to have at least one series matching rule.
    return ((ArrayList<HashMap<String, Object>>) viewport.get("seriesMatchingRules")).get(0);
  }

  @Test
  void addAProtocolFromTheCurrentScreen() throws Exception {
    click("Add Protocol");
    TestViewer.onEdt(() -> {
      // The first text field on the add screen is taken as the protocol name.
      List<JTextField> fields = TestViewer.all(currentScreen, JTextField.class, f -> true);
      fields.get(0).setText("Axial Review");
      return null;
    });
    click("save");
    // After the save, the new protocol is on the server next to the three seed protocols, while
    // the list shows only those fitting study 2.25.100001.
    assertEquals(List.of("Axial Review", "CT Chest", "MR Brain", "PET-CT"),
        pacsNames());
    assertEquals(List.of("Axial Review", "CT Chest"), listed());
    assertTrue(labelled("Axial Review"));
  }

  @Test
  void editAProtocolAppliesItsStageAndSavesTheChange() throws Exception {
    click("Edit Protocol");
    TestViewer.onEdt(() -> {
      TestViewer.all(currentScreen, JTextField.class, f -> "CT Chest".equals(f.getText()))
          .get(0).setText("CT Chest Renamed");
      return null;
    });
    click("save");
    // Opening the editor applied CT Chest's first stage, which is why the layout is now 2x1.
    assertEquals("2x1", container.getLayoutModel().id);
    assertEquals(List.of("CT Chest Renamed", "MR Brain", "PET-CT"), pacsNames());
    assertEquals(List.of("CT Chest Renamed"), listed());
    assertTrue(labelled("CT Chest Renamed"));
    // the untouched study rules keep their constraints, and the list shows the applied stage
    HashMap<?, ?> saved = pacsProtocols().stream()
        .filter(p -> "CT Chest Renamed".equals(p.get("name"))).findFirst().orElseThrow();
    // Each study rule is reduced to the key set of its constraint, so the check does not depend on
    // how the parser orders values inside a rule.
    assertEquals("[[contains], [equals]]", ((List<?>) saved.get("protocolMatchingRules")).stream()
        .map(r -> ((HashMap<?, ?>) ((HashMap<?, ?>) r).get("constraint")).keySet()).toList()
        .toString());
    assertEquals(new ProtocolScreen(store, currentScreen).active,
        button("Side by side").getBackground());
  }

  @Test
  @SuppressWarnings("unchecked")
  void editAStageNamedWithAColonWhoseViewportHasNoSeriesRules() throws Exception {
    // The seed protocol is changed in the store and posted straight to the server before the
    // screen is rebuilt, so the editor meets a colon in a stage name and a viewport with an empty
    // rule list.
    HashMap<String, Object> chest = store.getProtocol(CHEST);
    HashMap<String, Object> axial = ((List<HashMap<String, Object>>) chest.get("stages")).get(1);
    axial.put("name", "Axial: 5mm");
    HashMap<String, Object> viewport = ((List<HashMap<String, Object>>) axial.get("viewports")).get(0);
    ((List<?>) viewport.get("seriesMatchingRules")).clear();
    store.queryAPI("POST", org.json.simple.JSONValue.toJSONString(chest));
    new AncestorRefresher(store, currentScreen).ancestorRemoved(null);
    click("Edit Protocol");
    TestViewer.onEdt(() -> {
      javax.swing.JComboBox<?> stages = TestViewer.all(currentScreen, javax.swing.JComboBox.class,
          c -> c.getItemCount() > 0 && c.getItemAt(0).toString().startsWith("Side by side:")).get(0);
      stages.setSelectedItem(stages.getItemAt(1));
      TestViewer.all(currentScreen, JTextField.class, f -> "Axial: 5mm".equals(f.getText()))
          .get(0).setText("Axial thin");
      return null;
    });
    click("save");
    HashMap<?, ?> saved = pacsProtocols().stream()
        .filter(p -> "CT Chest".equals(p.get("name"))).findFirst().orElseThrow();
    List<HashMap<?, ?>> savedStages = (List<HashMap<?, ?>>) saved.get("stages");
    // Only the second stage is renamed, the stage order holds, and its empty series rule list is
    // saved as empty rather than filled in.
    assertEquals(List.of("Side by side", "Axial thin"),
        savedStages.stream().map(st -> st.get("name")).toList());
    assertEquals("[[]]", ((List<HashMap<?, ?>>) savedStages.get(1).get("viewports")).stream()
        .map(v -> v.get("seriesMatchingRules")).toList().toString());
  }

  @Test
  void addAStageFromTheCurrentLayoutAndSeries() throws Exception {
    TestViewer.onEdt(() -> {
      // A 2x1 layout with coronal in the selected second view is the state Add Stage copies.
      container.setLayoutModel(ImageViewerPlugin.LAYOUTS.get(1));
      container.setSelectedImagePane(container.getImagePanels().get(1));
      container.getImagePanels().get(1).setSeries(series("2.25.100001", "CORONAL REFORMAT"));
      return null;
    });
    click("Add Stage");
    store.updateProtocols();
    @SuppressWarnings("unchecked")
    List<HashMap<String, Object>> stages =
        (List<HashMap<String, Object>>) store.getProtocol(CHEST).get("stages");
    assertEquals(3, stages.size());
    HashMap<String, Object> added = stages.get(2);
    // A stage added from the screen is named after its layout id, and each viewport gets an
    // enabled contains rule on the description of the series it shows.
    assertEquals("2x1", added.get("name"));
    @SuppressWarnings("unchecked")
    ArrayList<HashMap<String, Object>> viewports =
        (ArrayList<HashMap<String, Object>>) added.get("viewports");
    assertEquals("{contains={value=CORONAL REFORMAT, enabled=true}}",
        firstRule(viewports.get(1)).get("constraint").toString());
    // The new stage's button carries that same name.
    assertNotNull(button("2x1"));
  }

  @Test
  void deletingStagesAndProtocols() throws Exception {
    // each seed stage row, at its fixed size, holds its Delete button on its one line
    for (AbstractButton delete : TestViewer.all(currentScreen, AbstractButton.class,
        b -> "Delete Stage".equals(b.getToolTipText()))) {
      TestViewer.onEdt(() -> {
        // The row is sized to its preferred size and laid out, so the button's bounds show whether
        // it fits on one line.
        delete.getParent().setSize(delete.getParent().getPreferredSize());
        delete.getParent().doLayout();
        return null;
      });
      assertTrue(delete.getY() + delete.getHeight() <= delete.getParent().getHeight());
    }
    // The first Delete Stage button belongs to CT Chest, which keeps one stage; deleting that last
    // stage removes the whole protocol from the server and from the list.
    click("Delete Stage");
    store.updateProtocols();
    assertEquals(1, ((List<?>) store.getProtocol(CHEST).get("stages")).size());
    click("Delete Stage");
    assertEquals(List.of("MR Brain", "PET-CT"), pacsNames());
    assertEquals(List.of(), listed());

    show("2.25.200001", "PET AC");
    store.updateProtocols();
    // PET-CT fits study 2.25.200001, so the rebuilt screen offers its Delete Protocol button; once
    // it is deleted, no such button remains.
    new AncestorRefresher(store, currentScreen).ancestorRemoved(null);
    click("Delete Protocol");
    assertEquals(List.of("MR Brain"), pacsNames());
    assertTrue(TestViewer.all(currentScreen, AbstractButton.class,
        b -> "Delete Protocol".equals(b.getToolTipText())).isEmpty());
  }

  /** The study rules: contains or equals, modalities as lists, switched-off and absent rules. */
  @Test
  void studyRulesFilterTheProtocols() throws Exception {
    // Each entry has a StudyDescription rule and a Modality rule; a and b should fit study
    // 2.25.100001, d and e should fit 2.25.200001, and the others neither.
    String protocols = "{"
        + rule("a", "StudyDescription", "contains", "CHEST", "Modality", "equals", "CT")
        + "," + rule("b", "StudyDescription", "equals", "CT CHEST", "Modality", "contains", "CT")
        + "," + rule("c", "StudyDescription", "equals", "ct chest", "Modality", "equals", "CT")
        + "," + rule("d", "StudyDescription", "contains", "RULEOFF", "Modality", "equals", "CT/PT")
        + "," + rule("e", "StudyDescription", "contains", "", "Modality", "contains", "PT/CT")
        + "," + rule("f", "StudyDescription", "contains", "PET", "Modality", "equals", "PT")
        + "}";
    // parseJSON takes the server's answer shape, an object whose output field holds the protocols
    // as a JSON string.
    String answer = org.json.simple.JSONValue.toJSONString(java.util.Map.of("output", protocols));
    store.parseJSON(answer);
    assertEquals(List.of("a", "b"), listed());
    show("2.25.200001", "PET AC");
    store.parseJSON(answer);
    assertEquals(List.of("d", "e"), listed());
  }

  static String rule(String name, String a1, String c1, String v1, String a2, String c2,
      String v2) {
    // Builds one protocol entry keyed by its name, with no stages and two study rules; values are
    // spliced in without escaping, so they must not contain quotes.
    return "\"" + name + "\": {\"id\": \"" + name + "\", \"name\": \"" + name + "\", \"stages\": [],"
        + " \"protocolMatchingRules\": [" + one(a1, c1, v1) + ", " + one(a2, c2, v2) + "]}";
  }

  static String one(String attribute, String constraint, String value) {
    return "{\"attribute\": \"" + attribute + "\", \"constraint\": {\"" + constraint
        + "\": {\"value\": \"" + value + "\"}}}";
  }

  @Test
  void theSideTheToolIsMinimizedToIsSaved() throws Exception {
    // The container's first tool panel is taken to be the protocol tool.
    ProtocolTool tool = (ProtocolTool) container.getToolPanel().get(0);
    TestViewer.onEdt(() -> {
      tool.getDockable().setLocation(bibliothek.gui.dock.common.CLocation.base().minimalWest());
      return null;
    });
    // The location is not recorded at once, so the test polls the system preferences before
    // checking the properties file under almelin.home.
    TestViewer.waitFor(() -> "WEST".equals(org.almelin.core.api.service.BundleTools
        .SYSTEM_PREFERENCES.getProperty("protocol.tool.location")));
    assertTrue(java.nio.file.Files.readString(Path.of(System.getProperty("almelin.home"),
        "system.properties")).contains("protocol.tool.location=WEST"));
    TestViewer.onEdt(() -> {
      // Docking back to the east keeps later tests from starting with the tool minimized.
      tool.getDockable().setLocation(bibliothek.gui.dock.common.CLocation.base().normalEast(0.25));
      return null;
    });
  }
}
