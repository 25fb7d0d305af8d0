/*
 * Builds the panel for creating a new hanging protocol from what the selected 2D viewer container
 * currently shows. buildScreen reads the container's layout id and each displayed series, creates
 * one input row per viewport, and calls createProtocol to build a nested map of stages, viewports
 * and matching rules, kept in newProtocol. The Protocol and Stage buttons and a viewport dropdown
 * swap which tab panel sits above the footer. The footer's save action writes the screen's inputs
 * back into newProtocol, serializes it with json-simple and sends it as a PUT through the store's
 * queryAPI; both footer buttons then replace the current screen with a fresh ProtocolScreen.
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dcm4che3.data.Tag;
import org.json.simple.JSONValue;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.explorer.model.TreeModel;
import org.almelin.core.api.image.GridBagLayoutModel;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.TagW;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.viewer2d.EventManager;

public class AddScreen extends ModifyScreen {
    /**
     * Built once in buildScreen and edited in place by the save action; save walks the nested
     * lists and maps exactly as createProtocol laid them out, so the two must keep the same shape.
     */
    HashMap<String,Object> newProtocol;
    /**
     * Root panel of this screen; the listeners remove and re-add its children, and buildScreen
     * hands it to setScreen at the end.
     */
    public JPanel addScreen;
    /**
     * Kept here as well as passed to the superclass because the footer listeners use it to build a
     * new ProtocolScreen and to call queryAPI.
     */
    ProtocolStore store;
    private final static Logger LOGGER = Logger.getLogger(AddScreen.class.getName());

    /**
     * buildScreen runs only after the superclass constructor returns, so everything shown is taken
     * from the viewer state at construction time.
     */
    public AddScreen(ProtocolStore store, JPanel currentScreen) {
        super(store, currentScreen);
        this.store = store;
        buildScreen();
    }

    /**
     * Reads the selected viewer, fills the inherited per-viewport lists, builds the protocol map,
     * then stacks the title, tab buttons, current tab and footer in a vertical box. The order
     * matters: the viewport lists must be filled before save indexes them, and tabHolder and
     * footerHolder must be set before the listeners and the final add calls use them.
     */
    @Override
    void buildScreen(){

        addScreen = new JPanel();
        addScreen.setPreferredSize(new Dimension(270,650));
        addScreen.setLayout(new BoxLayout(addScreen, BoxLayout.Y_AXIS));
        addScreen.setAlignmentY(Component.CENTER_ALIGNMENT);
        addScreen.setAlignmentX(Component.CENTER_ALIGNMENT);
    
        /* Add Title Label */

        JLabel addTitleLabel = new JLabel("Add Protocol");
        addTitleLabel.setHorizontalAlignment(JLabel.CENTER);
        addTitleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        Font titleFont = addTitleLabel.getFont();
        // The font attributes are copied into a map, SIZE is set to 25 and a font is derived from
        // them, so the label keeps its family and style and only its size changes.
        Map<TextAttribute, Object> titleAttributes = (Map<TextAttribute, Object>) titleFont.getAttributes();
        titleAttributes.put(TextAttribute.SIZE, 25);
        addTitleLabel.setFont(titleFont.deriveFont(titleAttributes));
        addScreen.add(addTitleLabel);

        addScreen.add(Box.createVerticalStrut(20));

        /* Set default states of Protocol Rules */

        descOn = true;
        descContain = true;
        modOn = true;
        modContain = true;

        /* Initialize Viewport related UI elements */
        
        viewportButtons = new ArrayList<>();
        viewportEquals = new ArrayList<>();
        viewportInputs = new ArrayList<>();

        /* Initialize variables for protocol creation and creating a list of all series */

        String studyDescription = ""; 
        String studyModality = "";
        ArrayList<String> series = new ArrayList<>();
        // The selected pane is used without a null check, so a view pane must be selected when
        // this screen is built.
        ViewCanvas<DicomImageElement> view2DPane = EventManager.getInstance().getSelectedViewPane();
        GridBagLayoutModel layoutModel = view2DPane.getEventManager().getSelectedView2dContainer().getLayoutModel();
        // createProtocol later parses this layout id into column and row counts.
        String layoutID = layoutModel.id;
        ArrayList<ViewCanvas<DicomImageElement>> views = view2DPane.getEventManager().getSelectedView2dContainer().getAllViews();

        // A view contributes only if it is non-null and has a series whose explorer model is a
        // TreeModel. Any other view gets no dropdown entry, no input row and no viewport in the
        // protocol.
        for(ViewCanvas<DicomImageElement> view : views ) {
            if(view != null){
              MediaSeries<DicomImageElement>  openSeries = view.getSeries();
              if (openSeries != null) {
                DataExplorerModel dcmModel = (DataExplorerModel) openSeries.getTagValue(TagW.ExplorerModel);
                TreeModel treeModel = null;
                if (dcmModel instanceof TreeModel) {
                    treeModel = (TreeModel) dcmModel;
                    // Concatenating with "" turns a missing tag value into the text "null" rather
                    // than failing.
                    series.add(openSeries.getTagValue(TagD.get(Tag.SeriesDescription)) + "");

                    /* Create UI input for each displayed viewport in the stage */

                    JTextField viewportInput = new JTextField();
                    viewportInput.setText(openSeries.getTagValue(TagD.get(Tag.SeriesDescription)) + "");
                    viewportInputs.add(viewportInput);
                    // The Contains button starts in the active color, and save tests that color,
                    // so each viewport defaults to a contains rule; the Equals button is only
                    // stored in viewportEquals.
                    JButton viewportButton = new JButton("Contains");
                    viewportButton.setBackground(active);
                    JButton equalsButton = new JButton("Equals");
                    viewportButtons.add(viewportButton);
                    viewportEquals.add(equalsButton);
                    // The study is looked up through the tree model because study description and
                    // modality are read from the study parent, not from the series.
                    MediaSeriesGroup study = treeModel.getParent(openSeries, DicomModel.study);
                    studyDescription = study.getTagValue(TagD.get(Tag.StudyDescription)) + "";
                    studyModality = study.getTagValue(TagD.get(Tag.Modality)) + "";
                    
                }
              }
            }
        }

        // Hands the collected descriptions to the inherited screen code through the seriesList
        // field.
        seriesList = series;

        /* Initalize protocol object using series informaion */

        newProtocol = createProtocol(layoutID, series, studyDescription, studyModality);

        JPanel panel = new JPanel();
        panel.setMaximumSize(new Dimension(270,50));
        panel.setPreferredSize(new Dimension(270,50));
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);

        /* Create tabs for the Protocol tab */

        JPanel protocolTab = getProtocolTab(studyModality, studyDescription, "New Protocol", true, true);
        // tabHolder and footerHolder record which children are currently in addScreen, so the
        // listeners can remove exactly those before adding the next tab.
        tabHolder = protocolTab;

        /* Create tabs for Stage tab */

        JPanel stageTab = getStageTab(layoutID, layoutID);

        /* Render footer */

        JPanel footer = getFooter();
        footerHolder = footer;

        /* Create protocol button */

        JButton protocolButton = new JButton ("Protocol");
        this.protocolTab = protocolButton;
        protocolButton.setRequestFocusEnabled(false);
        protocolButton.setBackground(active);
        Font protocolFont = protocolButton.getFont();
        Map<TextAttribute, Object> protocolAttributes = (Map<TextAttribute, Object>) protocolFont.getAttributes();
        protocolAttributes.put(TextAttribute.SIZE, 13);
        protocolButton.setFont(protocolFont.deriveFont(protocolAttributes));
        panel.add(protocolButton);

        /* Create stage button */

        JButton stageButton = new JButton ("Stage");
        stageButton.setRequestFocusEnabled(false);
        Font stageFont = stageButton.getFont();
        Map<TextAttribute, Object> stageAttributes = (Map<TextAttribute, Object>) stageFont.getAttributes();
        stageAttributes.put(TextAttribute.SIZE, 13);
        stageButton.setFont(stageFont.deriveFont(stageAttributes));
        panel.add(stageButton);

        this.stagesTab = stageButton;

        /* Initalize dropdown list using series */

        String[] options = new String[series.size()];
        int counter = 0;
        for(String s:  series){
            options[counter] = "Viewport #" + (counter + 1) + ":" + s;
            counter = counter + 1;  
        }

        /* Create drop down for viewport tabs */

        JComboBox dropdown = new JComboBox(options);
        this.viewportsTab = dropdown;
        dropdown.setFocusable(false);
        dropdown.setRequestFocusEnabled(false);
        
        /* Dropdown UI stylings */
        
        dropdown.setPreferredSize(new Dimension(83,25));
        @SuppressWarnings({ "unchecked", "rawtypes" })
        ComboBoxRenderer renderer = new ComboBoxRenderer();
        dropdown.setRenderer(renderer);
        dropdown.setFont(dropdown.getFont().deriveFont(13f));
        // A non-editable combo box only selects items from its list, so it is made editable
        // briefly to show the "Viewports" caption, which is not an option, and then locked again.
        // This runs before the listener is added below, so it switches no tab.
        dropdown.setEditable(true);
        dropdown.setSelectedItem("Viewports");
        dropdown.setEditable(false);
        
        /* ActionListener for Dropdown */

        ActionListener cbActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chosen option is read before the caption is reset, because the reset
                // replaces the selected item.
                String item = (String)dropdown.getSelectedItem();
                dropdown.setEditable(true);
                dropdown.setSelectedItem("Viewports");
                dropdown.setEditable(false);
                protocolButton.setBackground(nonActive);
                stageButton.setBackground(nonActive);
                dropdown.setBackground(active);
                String v =item + "";
                // "Viewport #n" contains no colon, so the first colon separates the number from
                // the description even when the description has colons: "Viewport #2:A:B" gives
                // number "Viewport #2" and name "A:B".
                int colon = v.indexOf(":");
                String number = v.substring(0, colon);
                String name = v.substring(colon + 1);
                currentViewport = number;
                JPanel viewportScreen = getViewportsScreen(number, name);
                // The tab and the footer are removed and re-added in that order so the footer
                // stays below the shown tab in the vertical box.
                addScreen.remove(tabHolder);
                addScreen.remove(footerHolder);

                tabHolder = viewportScreen;
                addScreen.add(tabHolder);
                addScreen.add(footerHolder);

                // revalidate lays out the changed children again and repaint redraws the panel.
                addScreen.repaint();
                addScreen.revalidate();

            }
        };
        dropdown.addActionListener(cbActionListener);
        panel.add(dropdown);

        /* Add ActionListener for Protocol Button */

        protocolButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                protocolButton.setBackground(active);
                stageButton.setBackground(nonActive);
                dropdown.setEditable(true);
                dropdown.setBackground(nonActive);
                dropdown.getEditor().getEditorComponent().setBackground(nonActive);

                dropdown.setEditable(false);


                addScreen.remove(tabHolder);
                addScreen.remove(footerHolder);

                // The protocol tab panel created once in buildScreen is reused, so text typed into
                // it survives switching between tabs.
                tabHolder = protocolTab;
                addScreen.add(tabHolder);
                addScreen.add(footerHolder);

                addScreen.repaint();
                addScreen.revalidate();
            }
        });

        /* Add ActionListener for Stage Button */

        stageButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                protocolButton.setBackground(nonActive);
                stageButton.setBackground(active);
                dropdown.setBackground(nonActive);

                addScreen.remove(tabHolder);
                addScreen.remove(footerHolder);

                // The stage tab panel is likewise reused, so its inputs keep their values across
                // tab switches.
                tabHolder = stageTab;
                addScreen.add(tabHolder);
                addScreen.add(footerHolder);

                addScreen.repaint();
                addScreen.revalidate();

            }
        });

        /* Render everything into main screen */

        addScreen.add(verticalStrut5);
        addScreen.add(panel);
        addScreen.add(tabHolder);
        addScreen.add(footerHolder);

        // Hands the finished panel to the superclass.
        setScreen(addScreen);

    } 

    /* Add screen footer, contains the Close and Save button */

    @Override
    public JPanel getFooter(){

        JPanel footer = new JPanel();
        footer.setMaximumSize(new Dimension(220,300));

        JButton close = new JButton("close");
        Font closeFont = close.getFont();
        close.setRequestFocusEnabled(false);
        // Same size-only font change as the title, here set to 14.
        Map<TextAttribute, Object> closeAttributes = (Map<TextAttribute, Object>) closeFont.getAttributes();
        closeAttributes.put(TextAttribute.SIZE, 14);
        close.setFont(closeFont.deriveFont(closeAttributes));

        JButton save = new JButton("save");
        Font addFont = save.getFont();
        save.setRequestFocusEnabled(false);
        Map<TextAttribute, Object> addAttributes = (Map<TextAttribute, Object>) addFont.getAttributes();
        addAttributes.put(TextAttribute.SIZE, 14);
        save.setFont(addFont.deriveFont(addAttributes));


        /* Close button click action, clears screen and replaces with main Protocol Screen */
        
        close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // removeAll runs before the new ProtocolScreen panel is added, so this screen is
                // dropped and nothing from it is kept.
                getCurrentScreen().removeAll();
                ProtocolScreen newScreen = new ProtocolScreen(store, getCurrentScreen());
                getCurrentScreen().add(newScreen.getScreen());
                getCurrentScreen().repaint();
                getCurrentScreen().revalidate();
            }
        });

        /* Save button click action, creates protocol JSON from selected screen and push to API */

        save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                
                // These inputs belong to the inherited tab panels, so their current text is read
                // at click time, whichever tab is showing.
                String protocolName = protocolNameInput.getText();
                LOGGER.log(Level.SEVERE, "protocolName : " + protocolName);
                String studyDesc = studyDescInput.getText();
                String studyMod = studyModInput.getText();
                String stageName = stageNameInput.getText();

                /* Update existing protocol object with all values from screen */
 
                newProtocol.put("name", protocolName);
                LOGGER.log(Level.SEVERE, "newProtocol : " + newProtocol);
                ArrayList<HashMap<String,Object>> stages = (ArrayList<HashMap<String,Object>>) newProtocol.get("stages");
                // createProtocol creates exactly one stage, so index 0 is that stage.
                HashMap <String,Object> stage = stages.get(0);
                stage.put("name", stageName);
                ArrayList<HashMap<String,Object>> viewports = (ArrayList<HashMap<String,Object>>) stage.get("viewports");
                int vCounter = 0;
                // The viewports were created in series order, the same order as viewportInputs and
                // viewportButtons, so vCounter lines each viewport up with its own input row.
                for(HashMap<String,Object> viewport: viewports){
                    ArrayList<HashMap<String,Object>> seriesMatchingRules = (ArrayList<HashMap<String,Object>>) viewport.get("seriesMatchingRules");
                    // Index 0 is the SeriesDescription rule, the only series rule createProtocol
                    // adds.
                    HashMap <String,Object> seriesRule = seriesMatchingRules.get(0);
                    HashMap<String,Object> constraint = (HashMap<String,Object>) seriesRule.get("constraint");
                    // Clearing in place keeps the rule pointing at the same map while dropping the
                    // old key, so exactly one of contains or equals remains; the enabled flag set
                    // in createProtocol is dropped along with it.
                    constraint.clear();
                    HashMap<String,Object> newConstraint = new HashMap<>();
                    JTextField input = viewportInputs.get(vCounter);
                    newConstraint.put("value", input.getText());
                    JButton contains =   viewportButtons.get(vCounter);

                    // The rule type is read from the Contains button's color: the active color
                    // means contains, and any other color means equals.
                    Color activeTest = contains.getBackground();
                    if(activeTest.getRGB() == active.getRGB()){
                        constraint.put("contains", newConstraint);
                    } else {
                        constraint.put("equals", newConstraint);
                    }
                    
                    vCounter = vCounter + 1;
                }
                ArrayList<HashMap<String,Object>> studyMatchingRules = new ArrayList<HashMap<String,Object>>();
                ArrayList<HashMap<String,Object>> matchingRules = (ArrayList<HashMap<String,Object>>) newProtocol.get("protocolMatchingRules");
                // The list holds the StudyDescription rule and then the Modality rule; any rule
                // whose attribute does not match the StudyDescription branch is treated as the
                // modality rule.
                for(HashMap<String,Object> studyRule: matchingRules){
                    if(studyRule.get("attribute") == "StudyDescription"){
                        if(descOn){
                        HashMap<String,Object> constraint = (HashMap<String,Object>) studyRule.get("constraint");
                        constraint.clear();
                        HashMap<String,Object> newDesc = new HashMap<>();
                        newDesc.put("value", studyDesc);
                        if(descContain){
                            constraint.put("contains", newDesc);
                        } else {
                            constraint.put("equals", newDesc);
                        }
                        } else {
                            HashMap<String,Object> constraint = (HashMap<String,Object>) studyRule.get("constraint");
                            // When the rule is switched off, the constraint keeps its current key
                            // and only its value becomes RULEOFF. Taking the first key works
                            // because every constraint built here holds a single key.
                            String c = (String) constraint.keySet().toArray()[0];
                            HashMap<String,Object> valueHolder = (HashMap<String,Object>) constraint.get(c);
                            valueHolder.replace("value", "RULEOFF");
                        }
                    } else {
                        if(modOn){
                        HashMap<String,Object> constraint = (HashMap<String,Object>) studyRule.get("constraint");
                        constraint.clear();
                        HashMap<String,Object> newMod = new HashMap<>();
                        newMod.put("value", studyMod);
                        if(modContain){
                            constraint.put("contains", newMod);
                        } else {
                            constraint.put("equals", newMod);
                        }
                        } else {
                            HashMap<String,Object> constraint = (HashMap<String,Object>) studyRule.get("constraint");
                            String c = (String) constraint.keySet().toArray()[0];
                            HashMap<String,Object> valueHolder = (HashMap<String,Object>) constraint.get(c);
                            valueHolder.replace("value", "RULEOFF");    
                        }

                    } 
                    
                    
                }
              
        
                // writeJSONString declares IOException; if it is thrown, the stack trace is
                // printed and whatever text was already written is what gets sent.
                StringWriter out = new StringWriter();
                try {
                    JSONValue.writeJSONString(newProtocol, out);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
        
        
                String jsonString = out.toString();

                /* PUT new JSON object to API */

                store.queryAPI("PUT", jsonString);

                

                // The screen is swapped the same way as in the close action, so a new
                // ProtocolScreen replaces this one after saving.
                getCurrentScreen().removeAll();
                ProtocolScreen newScreen = new ProtocolScreen(store, getCurrentScreen());
                getCurrentScreen().add(newScreen.getScreen());
                getCurrentScreen().repaint();
                getCurrentScreen().revalidate();
            }
        });


        footer.add(close);
        footer.add(save);

        return footer;
    }

    /* Protocol JSON object template */

    public HashMap<String,Object> createProtocol(String stageLayout, ArrayList<String> seriesList, String studyDesc, String studyMod){
        // A single empty map and list are shared by every viewport's viewportSettings and
        // studyMatchingRules.
        HashMap<String,Object> empty = new HashMap<>();
        ArrayList emptyList = new ArrayList<>();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        String date = dtf.format(now);
        // Each id is made from five generateRandomId calls with arguments 8, 4, 4, 4 and 12,
        // joined by hyphens; every rule below makes its own calls, so each rule gets its own id.
        String protocolID = generateRandomId(8) + 
                            "-" + 
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(12);
        String stageID =  generateRandomId(8) + 
                            "-" + 
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(12);
        // The same map is used for both editableBy and availableTo.
        HashMap editable = new HashMap<>();
        // The first character is read as the column count and everything from the third character
        // on as the row count; for example, "2x3" gives 2 columns and 3 rows. An id not shaped
        // this way makes parseInt throw NumberFormatException.
        int cols = Integer.parseInt(stageLayout.substring(0,1));
        int rows = Integer.parseInt(stageLayout.substring(2));

        /* Create stage info object */

        HashMap<String,Object> newProperties = new HashMap<>();
        newProperties.put("Columns", cols);
        newProperties.put("Rows", rows);
        HashMap<String,Object> newViewportStructure = new HashMap<>();
        newViewportStructure.put("type", "grid");
        newViewportStructure.put("properties", newProperties);

        ArrayList<HashMap> viewports = new ArrayList<>();

        // Each series gets a SeriesDescription contains rule at index 0, which is the one save
        // edits, and an InstanceNumber rule with value 1.
        for(String ser: seriesList){

            /* Create objects for series specific information */

            HashMap<String,Object> serConstraint = new HashMap<>();
            HashMap<String,Object> serContains = new HashMap<>();
            serContains.put("value", ser);
            serContains.put("enabled", true);
            serConstraint.put("contains", serContains);
            String serID = generateRandomId(8) + 
                            "-" + 
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(12);
            ArrayList<HashMap> seriesMatchingRules = new ArrayList<>();
            HashMap<String,Object> firstSeriesRule = new HashMap<>();
            firstSeriesRule.put("weight", 1);
            firstSeriesRule.put("constraint", serConstraint);
            firstSeriesRule.put("id", serID);
            firstSeriesRule.put("attribute", "SeriesDescription");
            firstSeriesRule.put("required", false);
            seriesMatchingRules.add(firstSeriesRule);
            HashMap<String,Object> imgConstraint = new HashMap<>();
            HashMap<String,Object> imgContains = new HashMap<>();
            imgContains.put("value", 1);
            imgConstraint.put("contains", imgContains);
            String imgID = generateRandomId(8) + 
                            "-" + 
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(4) +
                            "-" +
                            generateRandomId(4) +
                            "-" +
                           generateRandomId(12);
            ArrayList<HashMap> imageMatchingRules = new ArrayList<>();
            HashMap<String,Object> firstImageRule = new HashMap<>();
            firstImageRule.put("weight", 1);
            firstImageRule.put("constraint", imgConstraint);
            firstImageRule.put("id", imgID);
            firstImageRule.put("attribute", "InstanceNumber");
            firstImageRule.put("required", false);
            imageMatchingRules.add(firstImageRule);
            HashMap<String,Object> viewport = new HashMap<>();
            viewport.put("viewportSettings",empty);
            viewport.put("seriesMatchingRules", seriesMatchingRules);
            viewport.put("imageMatchingRules", imageMatchingRules);
            viewport.put("studyMatchingRules", emptyList);
            viewports.add(viewport);    
        }

        /* Use all information to create stage JSON object */

        ArrayList<HashMap> stages = new ArrayList<>();
        HashMap<String,Object> newStage = new HashMap<>();
        newStage.put("createdDate", date);
        // The stage is named after the layout id until save replaces the name with the stage name
        // input.
        newStage.put("name", stageLayout);
        newStage.put("viewports", viewports);
        newStage.put("id", stageID);
        newStage.put("viewportStructure", newViewportStructure);
        stages.add(newStage);
        HashMap<String,Object> descConstraint = new HashMap<>();
        HashMap<String,Object> descContains = new HashMap<>();
        descContains.put("value", studyDesc);
        descConstraint.put("contains", descContains);
        String descID = generateRandomId(8) + 
                                "-" + 
                                generateRandomId(4) +
                                "-" +
                                generateRandomId(4) +
                                "-" +
                                generateRandomId(4) +
                                "-" +
                               generateRandomId(12);
        HashMap<String,Object> modConstraint = new HashMap<>();
        HashMap<String,Object> modContains = new HashMap<>();
        modContains.put("value", studyMod);
        modConstraint.put("contains", modContains);
        String modID = generateRandomId(8) + 
                                "-" + 
                                generateRandomId(4) +
                                "-" +
                                generateRandomId(4) +
                                "-" +
                                generateRandomId(4) +
                                "-" +
                               generateRandomId(12);

        /* Add study information to JSON object */
        HashMap<String,Object> descRule = new HashMap<>();
        descRule.put("weight", 1);
        descRule.put("constraint", descConstraint);
        descRule.put("id", descID);
        descRule.put("attribute", "StudyDescription");
        descRule.put("required", false);
        HashMap<String,Object> modRule = new HashMap<>();
        modRule.put("weight", 1);
        modRule.put("constraint", modConstraint);
        modRule.put("id", modID);
        modRule.put("attribute", "Modality");
        modRule.put("required", false);
        // The description rule is added before the modality rule; save tells them apart by the
        // attribute name.
        ArrayList<HashMap> protocolMatchingRules = new ArrayList<>();
        protocolMatchingRules.add(descRule);
        protocolMatchingRules.add(modRule);

        /* Combine everything into main protocol object */

        HashMap<String,Object> newProtocol = new HashMap<>();
        newProtocol.put("createdDate", date);
        newProtocol.put("hasUpdatedPriorsInformation", false);
        // Save overwrites this name with the protocol name input.
        newProtocol.put("name", "startName");
        newProtocol.put("modifiedDate", date);
        newProtocol.put("stages", stages);
        newProtocol.put("id", protocolID);
        newProtocol.put("editableBy", editable);
        newProtocol.put("numberOfPriorsReferenced", 0);
        newProtocol.put("locked", false);
        newProtocol.put("protocolMatchingRules", protocolMatchingRules);
        newProtocol.put("availableTo", editable);
        return newProtocol;
    }
}
