/*
 * Builds the Swing panel that lists every protocol held by the store, each with a collapsible list
 * of its stages, plus handlers that add, edit, delete or apply protocols and stages. buildScreen
 * first refreshes the store's protocols, then builds one header row and one stage panel per id
 * from getSortedList, and hands the finished panel to setScreen. Handlers that change data edit
 * the protocol map in place, send it (or a map holding only its jsonid) to store.queryAPI with
 * POST or DELETE, then call buildScreen again and swap the new panel into the container from
 * getCurrentScreen. Collapse state per protocol id is kept in the store, so it survives these
 * rebuilds. createStage turns a layout id and a list of series into a nested map ready for JSON
 * encoding, with one viewport per series.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicArrowButton;

import org.json.simple.JSONValue;
import org.almelin.core.api.image.GridBagLayoutModel;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.viewer2d.EventManager;

/**
 * Takes the shared store and the container panel; the container is what every handler clears and
 * refills when it switches to another screen or to a rebuilt copy of this one.
 */
public class ProtocolScreen extends Screen {

    /**
     * Holds the stage map last chosen for editing. It is set just before an EditScreen is built,
     * so it reflects whichever edit, protocol-level or stage-level, ran most recently.
     */
    public HashMap<String, Object> currentStage;
    /**
     * The same object passed to super, kept here with its ProtocolStore type so the protocol calls
     * below can reach it.
     */
    public ProtocolStore store;

    private static final Logger LOGGER = Logger.getLogger(ProtocolScreen.class.getName());

    /**
     * Builds the view at once, so a new instance already has a panel ready for getScreen.
     * buildScreen runs after super, so it can use whatever the superclass set up from the store
     * and container.
     */
    public ProtocolScreen(ProtocolStore store, JPanel currentScreen) {
        super(store, currentScreen);
        this.store = store;
        buildScreen();
    }

    @Override
    void buildScreen() {

        // Runs first on every build, including the rebuilds that follow each POST or DELETE below,
        // so the protocols read from getSortedList are read only after this update.
        store.updateProtocols();

        JPanel mainScreen = new JPanel();
        mainScreen.setLayout(new BoxLayout(mainScreen, BoxLayout.Y_AXIS));
        mainScreen.add(verticalStrut10);
        JLabel titleLabel = new JLabel("View Protocols");
        titleLabel.setHorizontalAlignment(JLabel.CENTER);
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        titleLabel.setFont(titleLabel.getFont().deriveFont(25f));
        mainScreen.add(titleLabel);
        mainScreen.add(verticalStrut15);

        JButton addButton = new JButton("Add Protocol");
        addButton.setFont(addButton.getFont().deriveFont(17f));
        addButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainScreen.add(addButton);
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Empties the container before the add screen takes its place, so the two views
                // are never shown together.
                getCurrentScreen().removeAll();
                currentScreen.removeAll();
                // AddScreen gets the same store and container, so it can later put its own panel
                // in this one's place.
                AddScreen newScreen = new AddScreen(store, getCurrentScreen());
                getCurrentScreen().add(newScreen.getScreen());
                getCurrentScreen().repaint();
                getCurrentScreen().revalidate();
            }
        });
        addButton.setToolTipText("Add Protocol");
        mainScreen.add(Box.createVerticalStrut(15));
        JPanel protocolPanel = new JPanel();
        protocolPanel.setLayout(new BoxLayout(protocolPanel, BoxLayout.Y_AXIS));
        protocolPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // A single try wraps the whole loop. If any protocol throws (a missing key, a failed cast,
        // a missing icon resource), the remaining protocols are skipped and the error is logged,
        // while everything already added to protocolPanel stays on screen.
        try {
            for (String protocolID : store.getSortedList()) {
                // The store returns raw maps: name must be a String and stages an ArrayList of
                // stage maps, or the casts throw into the catch below.
                final HashMap protocol = store.getProtocol(protocolID);
                final String name = (String) protocol.get("name");
                final ArrayList stages = (ArrayList) protocol.get("stages");

                final JPanel stagePanel = new JPanel();

                stagePanel.setLayout(new BoxLayout(stagePanel, BoxLayout.Y_AXIS));
                stagePanel.setAlignmentX(Component.CENTER_ALIGNMENT);

                // Created before the collapse button because the collapse listener shows and hides
                // it along with the stage panel.
                final JButton addStageButton = new JButton(
                    new ImageIcon(ImageTool.class.getResource("/icon/16x16/add.png")));

                final BasicArrowButton defaultArrow = new BasicArrowButton(BasicArrowButton.NORTH);
                final BasicArrowButton collapse;
                // The stored flag picks the arrow. True means collapsed, drawn pointing north with
                // the tooltip Show Protocol; false means expanded, drawn pointing south. Later
                // code reads the arrow's direction, not this flag, to decide what is visible.
                boolean check = store.getCollapseState(protocolID);
                if (check) {
                    collapse = new BasicArrowButton(BasicArrowButton.NORTH, defaultArrow.getBackground(), defaultArrow.getBackground(),
                            Color.BLACK, defaultArrow.getBackground());
                    collapse.setBorder(BorderFactory.createLineBorder(Color.black));
                    collapse.setToolTipText("Show Protocol");
                } else {
                    collapse = new BasicArrowButton(BasicArrowButton.SOUTH, defaultArrow.getBackground(), defaultArrow.getBackground(),
                            Color.BLACK, defaultArrow.getBackground());
                    collapse.setBorder(BorderFactory.createLineBorder(Color.black));
                    collapse.setToolTipText("Hide Protocol");
                }
                collapse.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {

                        // Toggles from the panel's actual visibility rather than the stored flag.
                        // For example, a visible panel (check true) becomes hidden, the arrow
                        // turns north and the store records true, the same meaning the flag has on
                        // the next build.
                        boolean check = stagePanel.isVisible();
                        stagePanel.setVisible(!check);
                        addStageButton.setVisible(!check);

                        if (check) {
                            collapse.setDirection(BasicArrowButton.NORTH);
                            collapse.setToolTipText("Show Protocol");
                            store.setCollapseState(protocolID, true);

                        } else {
                            collapse.setDirection(BasicArrowButton.SOUTH);
                            collapse.setToolTipText("Hide Protocol");
                            store.setCollapseState(protocolID, false);
                        }

                    }
                });

                // A fixed 255 by 50 header row; the maximum size keeps the vertical BoxLayout from
                // stretching it across the full width.
                JPanel holder = new JPanel(new FlowLayout(FlowLayout.LEFT));
                holder.setPreferredSize(new Dimension(255, 50));
                holder.setMaximumSize(new Dimension(255, 50));

                //label showing the protocol name
                JLabel protocolName = new JLabel(name);
                final Font font = protocolName.getFont();
                // Takes the font's attribute map so only the size changes, to 23 points, while
                // family and style are kept.
                final Map attributes = font.getAttributes();
                attributes.put(TextAttribute.SIZE, 23);
                protocolName.setFont(font.deriveFont(attributes));
                holder.add(collapse);
                holder.add(protocolName);

                //button to delete protocol
                JButton deleteProtocolBtn = new JButton(
                    new ImageIcon(ImageTool.class.getResource("/icon/16x16/delete.png")));
                deleteProtocolBtn.setToolTipText("Delete Protocol");

                //button to edit protocol
                JButton editProtocolBtn = new JButton(
                    new ImageIcon(ImageTool.class.getResource("/icon/16x16/edit.png")));
                editProtocolBtn.setToolTipText("Edit Protocol");

                editProtocolBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Opens the editor on the first stage with the last argument true, which
                        // marks an edit of the whole protocol. Index 0 must exist, so a protocol
                        // whose stages list is empty throws here.
                        ArrayList<HashMap<String, Object>> stages = (ArrayList<HashMap<String, Object>>) protocol
                            .get("stages");
                        HashMap<String, Object> stage = stages.get(0);
                        currentStage = stage;
                        EditScreen editScreen = new EditScreen(store, getCurrentScreen(), protocol, currentStage, true);
                        getCurrentScreen().removeAll();
                        getCurrentScreen().add(editScreen.getScreen());
                        getCurrentScreen().repaint();
                        getCurrentScreen().revalidate();
                    }
                });

                deleteProtocolBtn.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Removes the protocol from the store first, then sends a DELETE whose
                        // body is a one-key JSON object holding only the protocol's jsonid.
                        store.deleteProtocol(protocolID);
                        final String jsonID = (String) protocol.get("jsonid");
                        HashMap<String, String> deleteHolder = new HashMap<>();
                        deleteHolder.put("jsonid", jsonID);
                        StringWriter out = new StringWriter();
                        try {
                            JSONValue.writeJSONString(deleteHolder, out);
                        } catch (IOException e1) {
                            LOGGER.log(Level.SEVERE, "failed to json encode deleteHolder ");
                            LOGGER.log(Level.SEVERE, "exception : " + e1);
                            e1.printStackTrace();
                        }
                        String deleteString = out.toString();
                        store.queryAPI("DELETE", deleteString);
                        // Rebuilds the whole view and swaps it in; the widgets of the old panel,
                        // this handler's button among them, are dropped with it.
                        buildScreen();
                        JPanel mainScreen = getScreen();
                        getCurrentScreen().removeAll();
                        getCurrentScreen().add(mainScreen);
                        getCurrentScreen().repaint();
                        getCurrentScreen().revalidate();

                    }
                });
                holder.add(editProtocolBtn);
                holder.add(deleteProtocolBtn);
                protocolPanel.add(holder);

                //button to add stage
                addStageButton.setToolTipText("Add Stage");
                addStageButton.setAlignmentX(Component.CENTER_ALIGNMENT);
                addStageButton.setRequestFocusEnabled(false);
                addStageButton.setFont(addStageButton.getFont().deriveFont(13f));
                // Makes the add-stage button match the arrow chosen above, so it appears only for
                // expanded protocols.
                if (collapse.getDirection() == BasicArrowButton.SOUTH) {
                    addStageButton.setVisible(true);
                } else {
                    addStageButton.setVisible(false);
                }
                addStageButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The new stage records the open series and the layout id of the selected
                        // view container. It is appended to the list taken from this protocol map,
                        // so the protocol encoded below already includes it when the whole
                        // protocol is POSTed.
                        ArrayList<String> series = getOpenSeries();
                        ViewCanvas<DicomImageElement> view2DPane = EventManager.getInstance().getSelectedViewPane();
                        GridBagLayoutModel layoutModel = view2DPane.getEventManager().getSelectedView2dContainer()
                            .getLayoutModel();
                        String layoutID = layoutModel.id;
                        HashMap<String, Object> newStage = createStage(layoutID, series);

                        stages.add(newStage);
                        StringWriter out = new StringWriter();
                        try {
                            JSONValue.writeJSONString(protocol, out);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        String jsonString = out.toString();
                        store.queryAPI("POST", jsonString);
                        buildScreen();
                        JPanel mainScreen = getScreen();
                        getCurrentScreen().removeAll();
                        getCurrentScreen().add(mainScreen);
                        getCurrentScreen().repaint();
                        getCurrentScreen().revalidate();

                    }
                });

                JLabel stageLabel = new JLabel("Stages");
                stageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

                // Underlined, 18-point "Stages" heading, built from an attribute map in the same
                // way as the protocol name.
                final Font stagefont = stageLabel.getFont();
                Map stageattributes = stagefont.getAttributes();

                stageattributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                stageattributes.put(TextAttribute.SIZE, 18);
                stageLabel.setFont(stagefont.deriveFont(stageattributes));

                JPanel stageContainer = new JPanel();
                stageContainer.add(stageLabel);
                stageContainer.add(addStageButton);
                stagePanel.add(stageContainer);

                // One row per stage, in list order. Each row holds an apply button, an edit button
                // and a delete button.
                for (int j = 0; j < stages.size(); j++) {
                    // Each iteration has its own stage, stageName and stageID, so every listener
                    // below captures the stage it was built for.
                    HashMap stage = (HashMap) stages.get(j);
                    String stageName = (String) stage.get("name");
                    String stageID = (String) stage.get("id");

                    JPanel subHolder = new JPanel();
                    subHolder.setPreferredSize(new Dimension(255, 40));
                    subHolder.setMaximumSize(new Dimension(255, 40));

                    JButton stageButton = new JButton(stageName);
                    stageButton.setToolTipText("Apply Stage");
                    stageButton.setAlignmentX(Component.CENTER_ALIGNMENT);
                    stageButton.setRequestFocusEnabled(false);
                    stageButton.setFont(stageButton.getFont().deriveFont(13f));
                    subHolder.add(stageButton);

                    // Only the stage whose id equals appliedProtocol gets the active colour. The
                    // others take a default button background read from a throwaway JButton.
                    if (stageID.equals(appliedProtocol)) {
                        stageButton.setBackground(active);
                    } else {
                        JButton button = new JButton();
                        stageButton.setBackground(button.getBackground());
                    }
                    stageButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            applyProtocol(stage);
                        }
                    });

                    JButton editButton = new JButton(
                        new ImageIcon(ImageTool.class.getResource("/icon/16x16/edit.png")));
                    editButton.setToolTipText("Edit Stage");
                    editButton.setAlignmentX(Component.CENTER_ALIGNMENT);
                    editButton.setRequestFocusEnabled(false);
                    editButton.setFont(editButton.getFont().deriveFont(13f));
                    subHolder.add(editButton);
                    editButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Same editor as the protocol-level edit, but for this stage and with
                            // false as the last argument.
                            currentStage = stage;
                            EditScreen editScreen = new EditScreen(store, getCurrentScreen(), protocol, currentStage,
                                false);
                            getCurrentScreen().removeAll();
                            getCurrentScreen().add(editScreen.getScreen());
                            getCurrentScreen().repaint();
                            getCurrentScreen().revalidate();
                        }
                    });

                    JButton deleteButton = new JButton(
                        new ImageIcon(ImageTool.class.getResource("/icon/16x16/delete.png")));
                    deleteButton.setAlignmentX(Component.CENTER_ALIGNMENT);
                    deleteButton.setToolTipText("Delete Stage");
                    deleteButton.setRequestFocusEnabled(false);
                    deleteButton.setFont(deleteButton.getFont().deriveFont(13f));
                    subHolder.add(deleteButton);

                    deleteButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Uses the size of the stages list captured at build time. With more
                            // than one stage, only this stage is removed and the protocol is
                            // POSTed again. With one left, the whole protocol is deleted, the same
                            // way the protocol-level delete does it.
                            if (stages.size() > 1) {
                                ArrayList<HashMap> stages = (ArrayList<HashMap>) protocol.get("stages");
                                HashMap<String, Object> removeStage = null;

                                // Compares ids by reference. stageID was read from this same stage
                                // map, so the entry this button was built for matches as long as
                                // its id value has not been replaced. If several match, the last
                                // one wins; if none does, removeStage stays null, remove changes
                                // nothing, and the protocol is still POSTed.
                                for (HashMap<String, Object> stage : stages) {
                                    if (stage.get("id") == stageID) {
                                        removeStage = stage;
                                    }
                                }
                                stages.remove(removeStage);
                                StringWriter out = new StringWriter();
                                try {
                                    JSONValue.writeJSONString(protocol, out);
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                String jsonString = out.toString();
                                store.queryAPI("POST", jsonString);
                                buildScreen();
                                JPanel mainScreen = getScreen();
                                currentScreen.removeAll();
                                currentScreen.add(mainScreen);
                                currentScreen.repaint();
                                currentScreen.revalidate();
                            } else {
                                // last stage removed: delete the whole protocol
                                store.deleteProtocol(protocolID);
                                final String jsonID = (String) protocol.get("jsonid");
                                HashMap<String, String> deleteHolder = new HashMap<String, String>();
                                deleteHolder.put("jsonid", jsonID);
                                StringWriter out = new StringWriter();
                                try {
                                    JSONValue.writeJSONString(deleteHolder, out);
                                } catch (IOException e1) {
                                    LOGGER.log(Level.SEVERE, "failed to json encode deleteHolder ");
                                    LOGGER.log(Level.SEVERE, "exception : " + e1);
                                    e1.printStackTrace();
                                }
                                String deleteString = out.toString();
                                store.queryAPI("DELETE", deleteString);
                                buildScreen();
                                JPanel mainScreen = getScreen();
                                currentScreen.removeAll();
                                currentScreen.add(mainScreen);
                                currentScreen.repaint();
                                currentScreen.revalidate();
                            }
                        }
                    });

                    stagePanel.add(subHolder);
                    stagePanel.add(Box.createVerticalStrut(10));
                }

                protocolPanel.add(stagePanel);
                // Stage panel visibility follows the arrow direction, matching the add-stage
                // button above.
                if (collapse.getDirection() == BasicArrowButton.SOUTH) {
                    stagePanel.setVisible(true);
                } else {
                    stagePanel.setVisible(false);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "failed to load protocol buttons");
            LOGGER.log(Level.SEVERE, "error : " + e);
        }
        // Added after the try, so even when the catch ran, the title and the Add Protocol button
        // stay on screen.
        mainScreen.add(protocolPanel);
        setScreen(mainScreen);
    }

    /**
     * Returns a new stage map named after the layout id, with a grid viewport structure and one
     * viewport per entry in seriesList. An empty list gives a stage with an empty viewports list.
     * Nothing is stored or sent here; the caller adds the stage to a protocol.
     */
    public HashMap<String, Object> createStage(String stageLayout, ArrayList<String> seriesList) {

        // The created date is local wall-clock time with no zone, formatted as year-month-day and
        // 24-hour time.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        final String date = dtf.format(now);
        // Created once and put into every viewport, so all viewports share the same settings map
        // and the same study rules list.
        HashMap<String, Object> empty = new HashMap<>();
        ArrayList emptyList = new ArrayList<>();

        // Builds the stage id from five dash-separated groups of 8, 4, 4, 4 and 12 characters from
        // generateRandomId. Series and image rule ids below use the same shape.
        String stageID = generateRandomId(8) + "-" + generateRandomId(4) + "-"
                + generateRandomId(4) + "-" + generateRandomId(4) + "-" + generateRandomId(12);

        HashMap<String, Object> viewport;

        // The layout id must have a one-digit column count at index 0, and the row count from
        // index 2 onward. For example, "2x3" gives cols 2 and rows 3. A two-digit column count or
        // a shorter string makes this parse or substring throw.
        int cols = Integer.parseInt(stageLayout.substring(0, 1));
        int rows = Integer.parseInt(stageLayout.substring(2));

        HashMap<String, Object> newProperties = new HashMap<>();
        newProperties.put("Columns", cols);
        newProperties.put("Rows", rows);

        HashMap<String, Object> newViewportStructure = new HashMap<>();
        newViewportStructure.put("type", "grid");
        newViewportStructure.put("properties", newProperties);

        ArrayList<HashMap> viewports = new ArrayList<>();

        // Each series gets its own viewport with fresh rule ids, in the same order as seriesList.
        for (String ser : seriesList) {
            HashMap<String, Object> serConstraint = new HashMap<>();
            HashMap<String, Object> serContains = new HashMap<>();
            // The series rule asks that SeriesDescription contain this series text, with weight 1
            // and not required.
            serContains.put("value", ser);
            serContains.put("enabled", true);
            serConstraint.put("contains", serContains);

            String serID = generateRandomId(8) + "-" + generateRandomId(4) + "-"
                    + generateRandomId(4) + "-" + generateRandomId(4) + "-" + generateRandomId(12);
            ArrayList<HashMap> seriesMatchingRules = new ArrayList<>();
            HashMap<String, Object> firstSeriesRule = new HashMap<>();
            firstSeriesRule.put("weight", 1);
            firstSeriesRule.put("constraint", serConstraint);
            firstSeriesRule.put("id", serID);
            firstSeriesRule.put("attribute", "SeriesDescription");
            firstSeriesRule.put("required", false);
            seriesMatchingRules.add(firstSeriesRule);

            HashMap<String, Object> imgConstraint = new HashMap<>();
            HashMap<String, Object> imgContains = new HashMap<>();
            // The image rule asks that InstanceNumber contain 1, with weight 1 and not required;
            // unlike the series constraint, it carries no enabled flag.
            imgContains.put("value", 1);
            imgConstraint.put("contains", imgContains);

            String imgID = generateRandomId(8) + "-" + generateRandomId(4) + "-"
                    + generateRandomId(4) + "-" + generateRandomId(4) + "-" + generateRandomId(12);
            ArrayList<HashMap> imageMatchingRules = new ArrayList<>();
            HashMap<String, Object> firstImageRule = new HashMap<>();
            firstImageRule.put("weight", 1);
            firstImageRule.put("constraint", imgConstraint);
            firstImageRule.put("id", imgID);
            firstImageRule.put("attribute", "InstanceNumber");
            firstImageRule.put("required", false);
            imageMatchingRules.add(firstImageRule);

            // A fresh map is made on each pass. The variable is declared outside the loop, so
            // after the loop it refers only to the last viewport.
            viewport = new HashMap<>();
            viewport.put("viewportSettings", empty);
            viewport.put("seriesMatchingRules", seriesMatchingRules);
            viewport.put("imageMatchingRules", imageMatchingRules);
            viewport.put("studyMatchingRules", emptyList);
            viewports.add(viewport);
        }

        // The stage name is the layout id string itself, so stages built from the same layout
        // share a name and differ only by id and date.
        HashMap<String, Object> newStage = new HashMap<>();
        newStage.put("createdDate", date);
        newStage.put("name", stageLayout);
        newStage.put("viewports", viewports);
        newStage.put("id", stageID);
        newStage.put("viewportStructure", newViewportStructure);

        return newStage;
    }
}
