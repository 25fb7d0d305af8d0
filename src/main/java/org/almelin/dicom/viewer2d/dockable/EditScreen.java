/*
 * Builds a Swing editor for one protocol and one of its stages, using the nested map and list
 * structure that the protocol store holds. buildScreen runs from the constructor and does several
 * things in turn: it reads the stage's viewport series rules and the protocol's study rules into
 * inherited widget lists and fields, lays out a header of one button and two dropdowns, and shows
 * either the protocol tab or the stage tab above a footer. The listeners on the header swap the
 * panel held in tabHolder, and the stage dropdown also rebuilds the viewport state for the chosen
 * stage. The footer's save button writes the edited values back into the same maps, posts the
 * protocol as JSON through the store, and returns to a new ProtocolScreen.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.json.simple.JSONValue;

// EditScreen is the screen that will allow you to edit an individual stage or protocol
public class EditScreen extends ModifyScreen {

  /**
   * Protocol map being edited; it holds "name", "stages" and an optional "protocolMatchingRules"
   * list.
   */
  HashMap<String, Object> protocol;
  /**
   * Stage map shown when the screen opens; its "viewports" and "viewportStructure" entries are
   * read in buildScreen.
   */
  HashMap<String, Object> stage;
  /**
   * True opens the protocol tab first; false opens the stage tab first.
   */
  boolean startScreen;
  /**
   * Protocol map that save writes into. It is the same object as protocol, so edits change the
   * store's map in place.
   */
  HashMap<String, Object> editProtocol;
  /**
   * Stage map that save writes into. The stage dropdown repoints it to the stage the user picks.
   */
  HashMap<String, Object> editStage;
  String stageName;
  ProtocolStore store;

  public EditScreen(ProtocolStore store, JPanel currentScreen, HashMap<String, Object> protocol, HashMap<String, Object> stage, boolean startScreen) {
    super(store, currentScreen);

    this.protocol = protocol;
    this.stage = stage;
    this.startScreen = startScreen;

    this.store = store;

    // The fields above must be set before this call, because buildScreen reads protocol, stage and
    // startScreen.
    buildScreen();
  }

  @Override
  void buildScreen() {

    // resetting global variables
    currentViewport = "";
    // Shared state is reset here so that a new screen does not carry over choices from an earlier
    // one. cStage is set again to the real stage id at the end of this method.
    cStage = "";
    descOn = true;
    descContain = true;
    modOn = true;
    modContain = true;
    // These three lists are parallel and have one entry per viewport, in the stage's order. Save
    // reads them back by that same index, so all three must stay the same length as the viewports
    // list.
    viewportButtons = new ArrayList<>();
    viewportEquals = new ArrayList<>();
    viewportInputs = new ArrayList<>();

    // getting series descriptions
    ArrayList<String> seriesDescriptions = new ArrayList<>();
    ArrayList<HashMap<String, Object>> viewports = (ArrayList<HashMap<String, Object>>) stage.get("viewports");
    for (HashMap<String, Object> viewport : viewports) {
      ArrayList<HashMap<String, Object>> seriesMatchingRules = (ArrayList<HashMap<String, Object>>) viewport.get("seriesMatchingRules");
      String seriesDescription = " ";
      boolean containsCheck = true;

      // Only the first series rule is read. Its constraint map holds a single "contains" or
      // "equals" entry, and the Equals button is marked active only when "contains" is absent. A
      // viewport with no rules gets a " " description and Contains stays active.
      if (seriesMatchingRules.size() > 0) {
        HashMap<String, Object> descRule = seriesMatchingRules.get(0);
        HashMap<String, Object> constraint = (HashMap<String, Object>) descRule.get("constraint");

        HashMap<String, Object> contains = (HashMap<String, Object>) constraint.get("contains");
        if (contains == null) {
          contains = (HashMap<String, Object>) constraint.get("equals");
          containsCheck = false;
        }
        // String concatenation turns a missing value into the text "null" rather than throwing.
        seriesDescription = contains.get("value") + "";
        seriesDescriptions.add(seriesDescription);
      } else {
        seriesDescriptions.add(" ");
      }

      JTextField viewportInput = new JTextField();
      // Each viewport still gets an input and a button pair when it has no rules, which keeps the
      // indexes aligned with the viewports list.
      viewportInput.setText(seriesDescription);
      viewportInputs.add(viewportInput);

      JButton viewportButton = new JButton("Contains");
      JButton equalsButton = new JButton("Equals");

      if (containsCheck) {
        viewportButton.setBackground(active);
      } else {
        equalsButton.setBackground(active);
      }

      viewportButtons.add(viewportButton);
      viewportEquals.add(equalsButton);
    }

    // Kept in the same order as the inputs; the viewport dropdown labels below are built from this
    // list.
    seriesList = seriesDescriptions;

    // These are the same map objects, not copies.
    editProtocol = protocol;
    editStage = stage;

    // screen
    JPanel editScreen = new JPanel();
    editScreen.setPreferredSize(new Dimension(270, 650));
    editScreen.setLayout(new BoxLayout(editScreen, BoxLayout.Y_AXIS));
    editScreen.setAlignmentY(Component.CENTER_ALIGNMENT);
    editScreen.setAlignmentX(Component.CENTER_ALIGNMENT);

    // title
    JLabel editTitleLabel = new JLabel("Edit Protocol");
    editTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    editTitleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

    Font titleFont = editTitleLabel.getFont();
    // The font's attribute map is copied, its size is changed to 25 and a new font is derived from
    // it; the other attributes stay as they were.
    Map titleAttributes = titleFont.getAttributes();
    titleAttributes.put(TextAttribute.SIZE, 25);
    editTitleLabel.setFont(titleFont.deriveFont(titleAttributes));
    editScreen.add(editTitleLabel);

    // spacing
    Component verticalStrut = Box.createVerticalStrut(20);
    editScreen.add(verticalStrut);

    // PANEL FOR PROTOCOL + STAGE BUTTONS
    JPanel panel = new JPanel();
    panel.setMaximumSize(new Dimension(270, 50));
    panel.setPreferredSize(new Dimension(270, 50));
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);

    editScreen.add(panel);

    // getting protocol stuff
    String protocolName = (String) protocol.get("name");

    // A protocol without matching rules gives an empty list, so both study fields stay "" and both
    // flags stay true.
    ArrayList<HashMap<String, Object>> studyRules = (ArrayList<HashMap<String, Object>>) protocol.getOrDefault("protocolMatchingRules", new ArrayList<>());
    String studyDescription = "";
    String studyModality = "";

    boolean descContains = true;
    boolean modContains = true;

    for (HashMap<String, Object> rule : studyRules) {
      HashMap<String, Object> constraintHolder = (HashMap<String, Object>) rule.get("constraint");
      // Takes the first key of the constraint map, such as "contains" or "equals". This expects
      // the map to hold one key.
      String constraint = (String) constraintHolder.keySet().toArray()[0];
      // Every rule whose attribute is not StudyDescription is treated as the modality rule. If
      // several rules match either branch, the last one wins.
      if ((rule.get("attribute") + "").equals("StudyDescription")) {
        studyDescription = (String) ((HashMap<String, Object>) constraintHolder.get(constraint)).get("value");
        if (!constraint.equals("contains")) {
          descContains = false;
        }
      } else {
        studyModality = (String) ((HashMap<String, Object>) constraintHolder.get(constraint)).get("value");
        if (!constraint.equals("contains")) {
          modContains = false;
        }
      }
    }
    // getting stage stuff
    HashMap<String, Object> viewportStructure = (HashMap<String, Object>) stage.get("viewportStructure");
    HashMap<String, Object> properties = (HashMap<String, Object>) viewportStructure.get("properties");

    // Builds the label as columns by rows; for example Columns 3 and Rows 2 give "3x2".
    String layout = properties.get("Columns") + "x" + properties.get("Rows");

    JPanel protocolTab = getProtocolTab(studyModality, studyDescription, protocolName, descContains, modContains);
    JPanel stageTab = getStageTab(layout, stage.get("name") + "");

    JPanel footer = getFooter();
    footerHolder = footer;

    // creating protocol button
    JButton protocolButton = new JButton("Protocol");
    protocolButton.setRequestFocusEnabled(false);
    Font protocolFont = protocolButton.getFont();

    Map protocolAttributes = protocolFont.getAttributes();
    protocolAttributes.put(TextAttribute.SIZE, 13);

    protocolButton.setFont(protocolFont.deriveFont(protocolAttributes));

    panel.add(protocolButton);
    this.protocolTab = protocolButton;

    // makes Stages dropdown
    ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) protocol.get("stages");
    // Each entry is "name:id". The stage listener splits it at the last colon to get the id back.
    String[] stageOptions = new String[stages.size()];
    int scounter = 0;
    for (Object s : stages) {
      String sName = (String) ((HashMap<String, Object>) s).get("name");
      String sID = (String) ((HashMap<String, Object>) s).get("id");
      stageOptions[scounter] = sName + ":" + sID;

      scounter++;
    }
    JComboBox<String> sdropdown = new JComboBox<>(stageOptions);
    sdropdown.setFocusable(false);
    sdropdown.setRequestFocusEnabled(false);
    sdropdown.setPreferredSize(new Dimension(77, 25));
    sdropdown.setBackground(nonActive);

    // An uneditable combo box will only select items that are in its model. Making it editable for
    // a moment lets the header text "Stages" show as the selection without being added as a
    // choice.
    sdropdown.setEditable(true);
    sdropdown.setSelectedItem("Stages");
    sdropdown.setEditable(false);

    sdropdown.setFont(sdropdown.getFont().deriveFont(13f));

    ComboBoxRenderer srenderer = new ComboBoxRenderer();
    sdropdown.setRenderer(srenderer);

    stagesTab = sdropdown;

    // label placed inside the dropdown
    JLabel sview = new JLabel("Stages");
    // A label is added as a child component of the combo box, on top of its normal rendering.
    sdropdown.add(sview);

    panel.add(sdropdown);

    // action listener for stages tab
    ActionListener sListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        String item = (String) sdropdown.getSelectedItem();
        sdropdown.setEditable(true);
        // The dropdown goes back to its header text at once, so it reads "Stages" again after each
        // pick.
        sdropdown.setSelectedItem("Stages");
        sdropdown.setEditable(false);

        // updating the background color
        currentViewport = "";
        protocolButton.setBackground(nonActive);
        sdropdown.setBackground(active);
        // viewportsTab is assigned further down in buildScreen, before the user can fire this
        // listener.
        viewportsTab.setBackground(nonActive);

        String v = item + "";
        // Entries are "name:id" and are split at the last colon, so a stage name may contain a
        // colon. Example: "Axial:3" gives stage name "Axial" and id "3".
        int colon = v.lastIndexOf(":");
        String stageName = v.substring(0, colon);
        String sID = v.substring(colon + 1);

        // updating the current stage
        cStage = sID;

        // changing the stage tab
        HashMap<String, Object> newStage = null;
        // Searches every protocol in the store for the id. The break only leaves the inner loop,
        // so if two protocols share an id, the one that comes later in the sorted list wins. If no
        // stage matches, newStage stays null and reading its viewports below throws a
        // NullPointerException.
        ArrayList<String> keys = store.getSortedList();
        for (Object p : keys) {
          HashMap<String, Object> pro = store.getProtocol(p + "");
          ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) pro.get("stages");
          // checking stages now
          for (HashMap<String, Object> s : stages) {
            String stageID = (String) s.get("id");
            if (stageID.equals(sID)) {
              newStage = s;
              break;
            }
          }
        }

        // getting all the series descriptions from the new stage
        viewportButtons = new ArrayList<>();
        viewportEquals = new ArrayList<>();
        viewportInputs = new ArrayList<>();

        ArrayList<String> seriesDescriptions = new ArrayList<>();
        ArrayList<HashMap<String, Object>> viewports = (ArrayList<HashMap<String, Object>>) newStage.get("viewports");

        for (HashMap<String, Object> viewport : viewports) {
          ArrayList<HashMap<String, Object>> seriesMatchingRules = (ArrayList<HashMap<String, Object>>) viewport.get("seriesMatchingRules");
          String seriesDescription = " ";
          boolean containsCheck = true;

          if (seriesMatchingRules.size() > 0) {
            HashMap<String, Object> descRule = seriesMatchingRules.get(0);
            HashMap<String, Object> constraint = (HashMap<String, Object>) descRule.get("constraint");
            HashMap<String, Object> contains = (HashMap<String, Object>) constraint.get("contains");
            if (contains == null) {
              contains = (HashMap<String, Object>) constraint.get("equals");
              containsCheck = false;
            }

            seriesDescription = contains.get("value") + "";
            seriesDescriptions.add(seriesDescription);
          } else {
            seriesDescriptions.add(" ");
          }

          JTextField viewportInput = new JTextField();
          viewportInput.setText(seriesDescription);
          viewportInputs.add(viewportInput);

          JButton viewportButton = new JButton("Contains");
          JButton equalsButton = new JButton("Equals");

          if (containsCheck) {
            viewportButton.setBackground(active);
          } else {
            equalsButton.setBackground(active);
          }

          viewportButtons.add(viewportButton);
          viewportEquals.add(equalsButton);
        }

        seriesList = seriesDescriptions;
        editProtocol = protocol;
        // From here on, save writes into the newly chosen stage.
        editStage = newStage;

        // making the viewport list
        viewportsTab.removeAll();
        String[] options = new String[seriesDescriptions.size()];
        int counter = 0;
        for (String s : seriesDescriptions) {
          // Labels are one-based. For example, descriptions ["T1", " "] give "Viewport #1:T1" and
          // "Viewport #2: ".
          options[counter] = "Viewport #" + (counter + 1) + ":" + s;
          counter++;
        }
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>(options);
        // Replacing the model swaps in the new stage's viewport labels, and the header text is
        // then shown again in the same way as at build time.
        viewportsTab.setModel(model);

        viewportsTab.setEditable(true);
        viewportsTab.setSelectedItem("Viewports");
        viewportsTab.setEditable(false);

        // getting stage stuff
        HashMap<String, Object> viewportStructure = (HashMap<String, Object>) newStage.get("viewportStructure");
        HashMap<String, Object> properties = (HashMap<String, Object>) viewportStructure.get("properties");

        String layout = properties.get("Columns") + "x" + properties.get("Rows");
        JPanel newStageTab = getStageTab(layout, newStage.get("name") + "");

        // The old tab and the footer are both removed, and then the new tab is added before the
        // footer, so the footer stays at the bottom of the BoxLayout column.
        editScreen.remove(tabHolder);
        editScreen.remove(footerHolder);

        tabHolder = newStageTab;
        editScreen.add(tabHolder);
        editScreen.add(footerHolder);
        // revalidate makes the layout account for the swapped children, and repaint redraws the
        // panel.
        editScreen.repaint();
        editScreen.revalidate();
      }
    };
    sdropdown.addActionListener(sListener);

    // creates the drop down that shows all the viewports
    String[] options = new String[seriesDescriptions.size()];
    int counter = 0;
    for (String s : seriesDescriptions) {
      options[counter] = "Viewport #" + (counter + 1) + ":" + s;
      counter++;
    }
    JComboBox<String> dropdown = new JComboBox<>(options);
    dropdown.setFocusable(false);
    dropdown.setRequestFocusEnabled(false);

    viewportsTab = dropdown;

    dropdown.setPreferredSize(new Dimension(83, 25));
    dropdown.setBackground(nonActive);

    // sets the viewports drop down to "Viewports"
    dropdown.setEditable(true);
    dropdown.setSelectedItem("Viewports");
    dropdown.setEditable(false);

    dropdown.setFont(dropdown.getFont().deriveFont(13f));

    ComboBoxRenderer renderer = new ComboBoxRenderer();

    dropdown.setRenderer(renderer);

    // label placed inside the dropdown
    JLabel view = new JLabel("Viewports");
    dropdown.add(view);

    panel.add(dropdown);
    // makes the action listener for the viewport drop down
    ActionListener cbActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String item = (String) dropdown.getSelectedItem();

        // checks to make sure it is not the header
        if (item.contains(":")) {

          dropdown.setEditable(true);
          dropdown.setSelectedItem("Viewports");
          dropdown.setEditable(false);
          protocolButton.setBackground(nonActive);
          sdropdown.setBackground(nonActive);
          dropdown.setBackground(active);

          String v = item + "";
          // The split is at the first colon, so a description that has colons stays whole. For
          // example, "Viewport #2:AX:T1" gives number "Viewport #2" and name "AX:T1".
          int colon = v.indexOf(":");
          String number = v.substring(0, colon);
          String name = v.substring(colon + 1);

          // currentViewport gets the whole "Viewport #n" text, not just the digit.
          currentViewport = number;

          JPanel viewportScreen = getViewportsScreen(number, name);

          editScreen.remove(tabHolder);
          editScreen.remove(footerHolder);

          tabHolder = viewportScreen;
          editScreen.add(tabHolder);
          editScreen.add(footerHolder);
          editScreen.repaint();
          editScreen.revalidate();
        }
      }
    };
    dropdown.addActionListener(cbActionListener);

    // creating the listener for protocol tab
    protocolButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        protocolButton.setBackground(active);
        sdropdown.setBackground(nonActive);
        dropdown.setBackground(nonActive);

        editScreen.remove(tabHolder);
        editScreen.remove(footerHolder);

        tabHolder = protocolTab;
        editScreen.add(tabHolder);
        editScreen.add(footerHolder);
        editScreen.repaint();
        editScreen.revalidate();
      }
    });

    // verticalStrut5 is not declared in this class, so it comes from ModifyScreen.
    editScreen.add(verticalStrut5);

    // figures out whether to start open the protocol or the stage screen
    if (startScreen) {
      protocolButton.setBackground(active);
      tabHolder = protocolTab;
      editScreen.add(tabHolder);
      cStage = (String) stage.get("id");
    } else {
      sdropdown.setBackground(active);
      tabHolder = stageTab;
      editScreen.add(tabHolder);
      cStage = (String) stage.get("id");
    }

    // The footer is added last so it sits below whichever tab is shown.
    editScreen.add(footerHolder);
    setScreen(editScreen);
  }

  // creates the footer for when you edit or add a protocol / stage
  @Override
  JPanel getFooter() {
    // The maximum size limits how far the BoxLayout column can stretch the footer.
    JPanel footer = new JPanel();
    footer.setMaximumSize(new Dimension(220, 300));

    JButton close = new JButton("close");

    Font closeFont = close.getFont();
    // The same attribute-map technique as the title is used to set the button text to size 14.
    Map closeAttributes = closeFont.getAttributes();
    close.setRequestFocusEnabled(false);

    closeAttributes.put(TextAttribute.SIZE, 14);

    close.setFont(closeFont.deriveFont(closeAttributes));

    JButton editsave = new JButton("save");

    Font addFont = editsave.getFont();

    editsave.setRequestFocusEnabled(false);
    Map addAttributes = addFont.getAttributes();
    addAttributes.put(TextAttribute.SIZE, 14);

    editsave.setFont(addFont.deriveFont(addAttributes));

    // Closing throws away the edits that were not saved. It clears the host panel and shows a new
    // ProtocolScreen from the store.
    close.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        getCurrentScreen().removeAll();
        ProtocolScreen newScreen = new ProtocolScreen(store, getCurrentScreen());
        getCurrentScreen().add(newScreen.getScreen());
        getCurrentScreen().repaint();
        getCurrentScreen().revalidate();
      }
    });

    editsave.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        // goes through the whole thing just pulling what it needs from the screen
        String protocolName = protocolNameInput.getText();
        String studyDesc = studyDescInput.getText();
        String studyMod = studyModInput.getText();
        String stageName = stageNameInput.getText();
        // goes in and makes all the updates to the stage

        editStage.put("name", stageName);
        ArrayList<HashMap<String, Object>> viewports = (ArrayList<HashMap<String, Object>>) editStage.get("viewports");

        // vCounter indexes the parallel lists filled in buildScreen or in the stage listener. It
        // moves forward for every viewport, skipped ones included, so each viewport keeps reading
        // its own entry.
        int vCounter = 0;
        for (HashMap<String, Object> viewport : viewports) {
          ArrayList<HashMap<String, Object>> seriesMatchingRules = (ArrayList<HashMap<String, Object>>) viewport.get("seriesMatchingRules");
          // Only the first rule is rewritten. A viewport without series rules keeps none.
          if (seriesMatchingRules.isEmpty()) {
            vCounter++;
            continue;
          }
          HashMap<String, Object> seriesRule = seriesMatchingRules.get(0);
          HashMap<String, Object> constraint = (HashMap<String, Object>) seriesRule.get("constraint");

          // The existing constraint map is cleared and refilled, so the rule object in the stage
          // is changed in place rather than replaced.
          constraint.clear();
          HashMap<String, Object> newConstraint = new HashMap<>();

          JTextField input = viewportInputs.get(vCounter);
          newConstraint.put("value", input.getText());

          // checks if the user toggled the contains bottom
          JButton contains = viewportButtons.get(vCounter);
          Color activeTest = contains.getBackground();
          // Whether a rule is contains or equals is read from the Contains button's background. If
          // its RGB matches active, the rule is saved as "contains"; any other color, including a
          // button never marked, saves it as "equals".
          if (activeTest.getRGB() == active.getRGB()) {
            constraint.put("contains", newConstraint);
          } else {
            constraint.put("equals", newConstraint);
          }

          vCounter++;
        }

        // updates the protocol name and its matching rules
        editProtocol.replace("name", protocolName);
        ArrayList<HashMap<String, Object>> studyRules = (ArrayList<HashMap<String, Object>>) editProtocol.getOrDefault("protocolMatchingRules", new ArrayList<>());
        for (HashMap<String, Object> rule : studyRules) {
          HashMap<String, Object> constraintHolder = (HashMap<String, Object>) rule.get("constraint");
          String constraint = (String) constraintHolder.keySet().toArray()[0];
          if ((rule.get("attribute") + "").equals("StudyDescription")) {
            // While a rule is on, its constraint is rebuilt from the typed text, and the chosen
            // contains or equals mode decides the key. While it is off, the existing constraint
            // kind is kept and its value becomes the marker "RULEOFF".
            if (descOn) {
              constraintHolder.clear();
              HashMap<String, Object> newDesc = new HashMap<>();
              newDesc.put("value", studyDesc);
              if (descContain) {
                constraintHolder.put("contains", newDesc);
              } else {
                constraintHolder.put("equals", newDesc);
              }
            } else {
              // rule switched off
              HashMap<String, Object> valueHolder = (HashMap<String, Object>) constraintHolder.get(constraint);
              // For the description rule, the marker is added even when the value entry is missing
              // or null.
              if (valueHolder.get("value") != null) {
                valueHolder.replace("value", "RULEOFF");
              } else {
                valueHolder.put("value", "RULEOFF");
              }
            }
          } else {
            if (modOn) {
              constraintHolder.clear();
              HashMap<String, Object> newMod = new HashMap<>();
              newMod.put("value", studyMod);
              if (modContain) {
                constraintHolder.put("contains", newMod);
              } else {
                constraintHolder.put("equals", newMod);
              }
            } else {
              // rule switched off
              HashMap<String, Object> valueHolder = (HashMap<String, Object>) constraintHolder.get(constraint);
              // For the modality rule, replace only writes the marker when a "value" key already
              // exists.
              valueHolder.replace("value", "RULEOFF");
            }
          }
        }

        StringWriter out = new StringWriter();
        try {
          // json-simple writes Maps as JSON objects and Lists as arrays, so the whole nested
          // protocol, including the edited stage inside its "stages" list, is sent as one object.
          JSONValue.writeJSONString(editProtocol, out);
        } catch (IOException e1) {
          // An IOException is only printed, and whatever text was written so far is still posted
          // below.
          e1.printStackTrace();
        }
        String jsonString = out.toString();
        // The edited protocol is sent as the request body of a POST through the store.
        store.queryAPI("POST", jsonString);

        // automatically goes back to protocol screen
        currentScreen.removeAll();
        ProtocolScreen newScreen = new ProtocolScreen(store, getCurrentScreen());
        // Applied on the list, so that it highlights the stage.
        newScreen.applyProtocol(editStage);
        currentScreen.add(newScreen.getScreen());
        currentScreen.repaint();
        currentScreen.revalidate();
      }
    });
    footer.add(close);
    footer.add(editsave);

    // Stored so that the tab-switching listeners can remove and re-add this same footer.
    footerHolder = footer;
    return footer;
  }
}
