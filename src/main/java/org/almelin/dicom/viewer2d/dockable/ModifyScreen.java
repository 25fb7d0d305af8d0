/*
 * Builds the Swing panels of a protocol editing screen: a protocol tab with the name and two study
 * matching rules, a stage tab with a 3x3 viewport grid, and a per-viewport tab with a series
 * description rule. The panels share state through public fields. The protocol tab writes the
 * on/off and contains/equals flags. A grid click sets currentViewport and swaps tabHolder for that
 * viewport's panel inside the inherited screen panel. The renderer reads cStage and
 * currentViewport to highlight combo box entries. stagesTab, viewportsTab, footerHolder and the
 * per-viewport lists must be set before a grid click, since the click path uses them without
 * checks.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public abstract class ModifyScreen extends Screen {

	/**
	 * descOn and modOn are written only when a rule's trigger is toggled or when the rule starts
	 * switched off. descContain and modContain are true for Contains and false for Equals.
	 */
	public boolean descOn;
	public boolean descContain;
	public boolean modOn;
	public boolean modContain;

	/**
	 * Indexed by viewport number minus one, so viewport 1 uses entry 0. getViewportsScreen reuses
	 * these components on every visit, which keeps each viewport's highlight and text between
	 * visits.
	 */
	public ArrayList<JButton> viewportButtons;
	public ArrayList<JButton> viewportEquals;
	public ArrayList<JTextField> viewportInputs;
	
	/**
	 * Read by viewport number minus one when a grid cell is clicked, so it needs an entry for
	 * every numbered cell.
	 */
	public ArrayList<String> seriesList;
	
	/**
	 * These are boxed and flipped with the not operator, so they must be non-null before a toggle;
	 * getProtocolTab sets both to true first.
	 */
	public Boolean modalityEnabled;
	public Boolean descriptionEnabled;
	
	public JTextField protocolNameInput;
	public JTextField studyDescInput;
	public JTextField studyModInput; 
	public JTextField stageNameInput;

	/**
	 * The local panel built in getProtocolTab has the same name and hides this field inside that
	 * method.
	 */
	public JButton protocolTab;
	public Object stagesTab;           		// JButton or JComboBox
	public JComboBox viewportsTab;
	/**
	 * Holds text of the form "Viewport #n" after a grid click. The renderer compares it, and
	 * cStage, with parts of each combo entry.
	 */
	public String currentViewport = "";
	public String cStage = ""; 

	/**
	 * Replaced by the viewport panel on a grid click. footerHolder is then removed and added again
	 * so it stays after the new tab.
	 */
	public JPanel tabHolder;

	public JPanel footerHolder;

	public String stageName;

	public ModifyScreen(ProtocolStore store, JPanel currentScreen) {
		super(store, currentScreen);
	}

	/**
	 * Subclasses supply the footer panel.
	 */
	abstract JPanel getFooter();

	/**
	 * Builds the protocol tab and resets the rule state. descTest and modTest pick the starting
	 * Contains/Equals choice for the description and modality rules. Each rule has an On/Off
	 * trigger that enables or disables its buttons, input and label together. Both description
	 * strings must be non-null.
	 */
	public JPanel getProtocolTab(String studyModality, String studyDescription, String protocolName, boolean descTest, boolean modTest) {
		// Both flags start true to match the radio buttons, which start selected. The toggle
		// listeners flip these flags instead of reading the buttons, so flag and button stay in
		// step only from this shared start.
		modalityEnabled = true;
		descriptionEnabled = true;
		// The listeners below capture this panel for repaint and revalidate.
		JPanel protocolTab = new JPanel();
		protocolTab.setAlignmentX(Component.CENTER_ALIGNMENT);
		protocolTab.setPreferredSize(new Dimension(270, 650));
		protocolTab.setLayout(new BoxLayout(protocolTab, BoxLayout.Y_AXIS));

		JLabel nameLabel = new JLabel("Name"); 
		nameLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		Font nameFont = nameLabel.getFont();
		Map nameAttributes = nameFont.getAttributes(); 
		nameAttributes.put(TextAttribute.SIZE, 20);
		// The label keeps its own font family and style and only takes the new size of 20.
		nameLabel.setFont(nameFont.deriveFont(nameAttributes));
		protocolTab.add(nameLabel); 
		
		Component miniSpace = Box.createVerticalStrut(10);
		protocolTab.add(miniSpace);
		
		/*********************** Name Input ****************************/

		protocolNameInput = new JTextField(); 
		protocolNameInput.setText(protocolName); 
		protocolNameInput.setMaximumSize(new Dimension(270,25)); 
		protocolNameInput.setPreferredSize(new Dimension(270,25));
		protocolNameInput.setAlignmentX(Component.CENTER_ALIGNMENT);
		protocolNameInput.setHorizontalAlignment(SwingConstants.CENTER);
		protocolTab.add(protocolNameInput);

		Component verticalStrutSmall = Box.createVerticalStrut(10);
		protocolTab.add(verticalStrutSmall);

		JLabel studyRulesLabel = new JLabel("Study Matching Rules"); 
		studyRulesLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		Font studyRulesFont = studyRulesLabel.getFont();
		Map studyRulesAttributes = studyRulesFont.getAttributes(); 
		studyRulesAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		studyRulesAttributes.put(TextAttribute.SIZE, 20);
		studyRulesLabel.setFont(studyRulesFont.deriveFont(studyRulesAttributes));
		protocolTab.add(studyRulesLabel); 

		protocolTab.add(verticalStrut10); 

		JPanel descriptionHeader = new JPanel(); 
		descriptionHeader.setMaximumSize(new Dimension(350,25));
		protocolTab.add(descriptionHeader); 

		JLabel descriptionLabel = new JLabel("Study Description"); 
		Font descriptionFont = descriptionLabel.getFont();
		Map descriptionAttributes = descriptionFont.getAttributes();
		descriptionAttributes.put(TextAttribute.SIZE, 13);
		descriptionLabel.setFont(descriptionFont.deriveFont(descriptionAttributes));
		descriptionHeader.add(descriptionLabel); 
		
		JRadioButton descriptionTrigger = new JRadioButton("On/Off");
		descriptionTrigger.setSelected(true);
		Font descriptionTriggerFont = descriptionTrigger.getFont();
		Map descriptionTriggerAttributes = descriptionTriggerFont.getAttributes();
		descriptionTriggerAttributes.put(TextAttribute.SIZE, 13);
		descriptionTrigger.setFont(descriptionTriggerFont.deriveFont(descriptionTriggerAttributes));
		descriptionHeader.add(descriptionTrigger);

		JPanel descriptionButtons = new JPanel();
		descriptionButtons.setMaximumSize(new Dimension(200, 35));
		descriptionButtons.setPreferredSize(new Dimension(200,35));
		protocolTab.add(descriptionButtons);

		JButton descContains = new JButton("Contains");
		descContains.setFocusPainted(false);
		Font descContainsFont = descContains.getFont();
		Map descAttributes = descContainsFont.getAttributes(); 
		descAttributes.put(TextAttribute.SIZE, 14);
		descContains.setFont(descContainsFont.deriveFont(descAttributes));
		descriptionButtons.add(descContains); 

		JButton descEquals = new JButton("Equals"); 
		descEquals.setFocusPainted(false);
		Font descEqualsFont = descEquals.getFont();
		Map descEqualsAttributes = descEqualsFont.getAttributes(); 
		descEqualsAttributes.put(TextAttribute.SIZE, 14);
		descEquals.setFont(descEqualsFont.deriveFont(descEqualsAttributes));
		descriptionButtons.add(descEquals);


		// descTest and modTest choose which button starts highlighted and what a save keeps until
		// a click on a button sets the descContain and modContain fields.
		descContain = descTest;
		modContain = modTest;
		// The starting highlight is a fixed shade. The first click on either button replaces it
		// with the inherited active and nonActive colors.
		if (descTest) descContains.setBackground(new Color(210,198,144)); 
		else descEquals.setBackground(new Color(210,198,144)); 


		// repaint and revalidate make the moved highlight show at once.
		descContains.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				descContain = true; 
				descEquals.setBackground(nonActive);
				descContains.setBackground(active); 
				protocolTab.repaint();
				protocolTab.revalidate();
			}
		});

		descEquals.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				descContain = false; 
				descEquals.setBackground(active);
				descContains.setBackground(nonActive);
				protocolTab.repaint();
				protocolTab.revalidate();
			}
		});

		/****************** Description Input *********************/

		studyDescInput = new JTextField();
		studyDescInput.setText(studyDescription);
		studyDescInput.setMaximumSize(new Dimension(170,25)); 
		studyDescInput.setPreferredSize(new Dimension(170,25)); 
		studyDescInput.setAlignmentX(Component.CENTER_ALIGNMENT); 
		studyDescInput.setHorizontalAlignment(SwingConstants.CENTER);
		protocolTab.add(studyDescInput); 
		studyDescInput.setColumns(10); 

		descriptionTrigger.addActionListener(new ActionListener() { 

			@Override
			public void actionPerformed(ActionEvent e) {
				 
				// The flag is flipped, and descOn copied from it. This keeps descOn equal to the
				// trigger's selected state.
				descriptionEnabled = !descriptionEnabled;
				descOn = descriptionEnabled; 
				descEquals.setEnabled(descriptionEnabled);
				descContains.setEnabled(descriptionEnabled);
				studyDescInput.setEnabled(descriptionEnabled);
				descriptionLabel.setEnabled(descriptionEnabled);
				protocolTab.repaint();
				protocolTab.revalidate();
			}
		});

		// A blank value or the literal RULEOFF starts the rule switched off. The input is cleared
		// so that text does not show, and the controls are disabled just as a toggle would disable
		// them.
		if (studyDescription.equals(("")) || studyDescription.equals("RULEOFF")) {
			descriptionEnabled = false; 
			descOn = descriptionEnabled;
			descriptionTrigger.setSelected(false);
			studyDescInput.setText(""); 
			descEquals.setEnabled(descriptionEnabled);
			descContains.setEnabled(descriptionEnabled);
			studyDescInput.setEnabled(descriptionEnabled);
			descriptionLabel.setEnabled(descriptionEnabled);
			protocolTab.repaint();
			protocolTab.revalidate();
		}

		protocolTab.add(verticalStrut20); 

		JPanel modalityHeader = new JPanel(); 
		modalityHeader.setMaximumSize(new Dimension(350,25));
		protocolTab.add(modalityHeader); 

		JLabel modalityLabel = new JLabel("Modality"); 
		Font modalityFont = modalityLabel.getFont();
		Map modalityAttributes = modalityFont.getAttributes();
		modalityAttributes.put(TextAttribute.SIZE, 13);
		modalityLabel.setFont(modalityFont.deriveFont(modalityAttributes));
		modalityHeader.add(modalityLabel); 
		
		JRadioButton modalityTrigger = new JRadioButton("On/Off");
		modalityTrigger.setSelected(true);
		Font modalityTriggerFont = modalityTrigger.getFont();
		Map modalityTriggerAttributes = modalityTriggerFont.getAttributes();
		modalityTriggerAttributes.put(TextAttribute.SIZE, 13);
		modalityTrigger.setFont(modalityTriggerFont.deriveFont(modalityTriggerAttributes));
		modalityHeader.add(modalityTrigger);

		JPanel modalityButtons = new JPanel(); 
		modalityButtons.setMaximumSize(new Dimension(200, 35)); 
		modalityButtons.setPreferredSize(new Dimension(200, 35));
		protocolTab.add(modalityButtons); 

		JButton modContains = new JButton("Contains");
		modContains.setFocusPainted(false);
		Font modContainsFont = modContains.getFont();
		Map modContainsAttributes = modContainsFont.getAttributes();
		modContainsAttributes.put(TextAttribute.SIZE, 14);
		modContains.setFont(modContainsFont.deriveFont(modContainsAttributes));
		modalityButtons.add(modContains); 

		JButton modEquals = new JButton("Equals"); 
		modEquals.setFocusPainted(false);
		Font modEqualsFont = modEquals.getFont();
		Map modEqualsAttributes = modEqualsFont.getAttributes();
		modEqualsAttributes.put(TextAttribute.SIZE, 14);
		modEquals.setFont(modEqualsFont.deriveFont(modEqualsAttributes));
		modalityButtons.add(modEquals);
		
		// Same starting highlight rule as the description, driven by modTest.
		if (modTest) modContains.setBackground(new Color(210,198,144)); 
		else modEquals.setBackground(new Color(210,198,144));

		modContains.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				modContain = true; 
				modEquals.setBackground(nonActive);
				modContains.setBackground(active);
				protocolTab.repaint();
				protocolTab.revalidate();
			}
		});

		modEquals.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				modContain = false; 
				modEquals.setBackground(active);
				modContains.setBackground(nonActive);
				protocolTab.repaint();
				protocolTab.revalidate();
			}
		});
		/****************** Modality Input *********************/

		studyModInput = new JTextField();
		studyModInput.setText(studyModality);
		studyModInput.setMaximumSize(new Dimension(170,25)); 
		studyModInput.setPreferredSize(new Dimension(170,25)); 
		studyModInput.setAlignmentX(Component.CENTER_ALIGNMENT);
		studyModInput.setHorizontalAlignment(SwingConstants.CENTER);
		protocolTab.add(studyModInput); 
		studyModInput.setColumns(10); 
		
		modalityTrigger.addActionListener(new ActionListener() { 

			@Override
			public void actionPerformed(ActionEvent e) {
				// Mirrors the description toggle for the modality rule, keeping modOn equal to the
				// trigger's state.
				modalityEnabled = !modalityEnabled;
				modOn = modalityEnabled;
				modEquals.setEnabled(modalityEnabled);
				modContains.setEnabled(modalityEnabled);
				studyModInput.setEnabled(modalityEnabled);
				modalityLabel.setEnabled(modalityEnabled);
				protocolTab.repaint();
				protocolTab.revalidate();
			}
		});

		// The modality rule starts off for a blank or RULEOFF value, in the same way as the
		// description rule.
		if (studyModality.equals(("")) || studyModality.equals("RULEOFF")) {
			modalityEnabled = false; 
			modOn = modalityEnabled;
			modalityTrigger.setSelected(false);
			studyModInput.setText("");
			modEquals.setEnabled(modalityEnabled);
			modContains.setEnabled(modalityEnabled);
			studyModInput.setEnabled(modalityEnabled);
			modalityLabel.setEnabled(modalityEnabled);
			protocolTab.repaint();
			protocolTab.revalidate();
		}

		return protocolTab; 
	}

	/**
	 * Builds the stage tab: a name input and a 3x3 button grid in which the cells inside the
	 * layout are numbered in row order. Clicking a numbered cell opens that viewport's rule panel
	 * in place of the current tab.
	 */
	public JPanel getStageTab(String layoutID, String stageName) {
		JPanel stageTab = new JPanel();
		stageTab.setAlignmentX(Component.CENTER_ALIGNMENT);
		stageTab.setPreferredSize(new Dimension(270, 650));  
		stageTab.setLayout(new BoxLayout(stageTab, BoxLayout.Y_AXIS)); 

		JLabel stageNameLabel = new JLabel("Stage Name");
		stageNameLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		Font nameFont = stageNameLabel.getFont();
		Map nameAttributes = nameFont.getAttributes(); 
		nameAttributes.put(TextAttribute.SIZE, 20);
		stageNameLabel.setFont(nameFont.deriveFont(nameAttributes));
		stageTab.add(stageNameLabel);

		stageTab.add(Box.createVerticalStrut(10)); 


		stageNameInput = new JTextField(); 
		// The stageName parameter hides the field of the same name, so only the input text is set
		// here.
		stageNameInput.setText(stageName); 
		stageNameInput.setMaximumSize(new Dimension(270,25)); 
		stageNameInput.setPreferredSize(new Dimension(270,25));
		stageNameInput.setAlignmentX(Component.CENTER_ALIGNMENT);  
		stageNameInput.setHorizontalAlignment(SwingConstants.CENTER);
		stageTab.add(stageNameInput); 
		
		stageTab.add(verticalStrut15 ); 

		// The first character gives the column count, and everything after the second character
		// gives the row count. For a layoutID such as "2x3", cols is 2 and rows is 3. The column
		// count must be a single digit.
		int cols = Integer.parseInt(layoutID.substring(0, 1));
		int rows = Integer.parseInt(layoutID.substring(2));

		JLabel viewportsLabel = new JLabel("Viewports " + cols +" x " + rows); 
		viewportsLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		Font vFont = viewportsLabel.getFont();
		Map vAttributes = vFont.getAttributes();  
		vAttributes.put(TextAttribute.SIZE, 15);
		viewportsLabel.setFont(vFont.deriveFont(vAttributes));
		stageTab.add(viewportsLabel); 

		/*
		 * Builds the 3x3 grid model: each cell holds its viewport number
		 * (0 when outside the layout) and a highlight flag.
		 */

		ArrayList<ArrayList> gridArray = new ArrayList<ArrayList>(); 
		
		int i = 1; 
		int j = 1; 
		int rowCounter = 1; 
		int colCounter = 1; 
			
			
			// Visits cells 1 to 9 in row order. With cols 2 and rows 2 the cells become 1 2 0 / 3
			// 4 0 / 0 0 0, since column 3 and row 3 fall outside. Counts above 3 simply number all
			// nine cells.
			while (i < 10) {
				
				ArrayList<Integer> gridElement = new ArrayList<Integer>();
				int name = 0; 
				int highlight = 0; 
				if (rowCounter <= rows && colCounter <= cols) { 
					highlight = 1; 
					name = j; 
					j++;
				}
				
				// The row counter moves on only after the third cell of a row has been checked, so
				// cells 1 to 3 all test against row 1. colCounter cycles 1, 2, 3 and back to 1.
				if (i == 3 || i == 6 || i == 9 ) rowCounter++; 
				colCounter++; if (colCounter == 4) colCounter = 1; 
				gridElement.add(name); gridElement.add(highlight); 
				i++; 
				gridArray.add(gridElement);
			}
		
		
		
		JPanel grid = new JPanel(new GridLayout(3,3));
		grid.setAlignmentX(Component.CENTER_ALIGNMENT);
		grid.setPreferredSize(new Dimension(200, 200));
		grid.setMaximumSize(new Dimension(200, 200)); 

		// render the grid for the UI

		for (ArrayList<Integer> cell : gridArray) {
			JButton btn = new JButton();
			btn.setRequestFocusEnabled(false);
			btn.setFocusPainted(false); 
			btn.setBackground(nonActive);  
			// Numbered cells show their number and the active color. All others stay blank with
			// nonActive, and the click listener checks for exactly that blank text.
			if (cell.get(0) != 0) {
				btn.setText(cell.get(0) + "");
				btn.setBackground(active);
				btn.setRolloverEnabled(false);
			} else btn.setRolloverEnabled(false); 
			
			btn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Cells outside the layout have no viewport to open.
					if (btn.getText().isEmpty()) return;
					((Component)stagesTab).setBackground(nonActive); 
					// Marks the viewports tab as current and the stages tab as not. The cast works
					// whether stagesTab holds a JButton or a JComboBox.
					viewportsTab.setBackground(active);
					btn.setFocusPainted(false);
					String number = btn.getText();
					currentViewport = "Viewport #" + number;
					// A cell labelled 3 reads seriesList entry 2. A list shorter than the highest
					// numbered cell makes get throw here.
					int index = Integer.parseInt(number) - 1; 
					String name = seriesList.get(index);
					number = "Viewport #" + number;
					JPanel viewportScreen = getViewportsScreen(number, name);
					// The footer is removed and added back after the new tab so that it stays last
					// in the screen panel.
					screen.remove(tabHolder);
					screen.remove(footerHolder);
					tabHolder = viewportScreen;
					screen.add(tabHolder);
					screen.add(footerHolder);
					screen.repaint();
					screen.revalidate();
				}
			});
			
			grid.add(btn);
		}
		
		stageTab.add(Box.createVerticalStrut(10));
		stageTab.add(grid);
		stageTab.add(verticalStrut1);
		
		JLabel editLabel = new JLabel("Click to edit Viewport rules"); 
		editLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		Font editFont = editLabel.getFont();
		Map editAttributes = editFont.getAttributes(); 
		editAttributes.put(TextAttribute.SIZE, 15);
		editLabel.setFont(editFont.deriveFont(editAttributes));
		stageTab.add(editLabel);

		return stageTab; 
	}

	/**
	 * Builds one viewport's series rule panel from the shared per-viewport components. The number
	 * after the '#' in viewportNumber selects them. For "Viewport #3" the text parsed is "3", so
	 * list index 2 is used.
	 */
	public JPanel getViewportsScreen(String viewportNumber, String seriesDescription) {
		// If there is no '#', indexOf gives -1 and the whole string is parsed, so it must then be
		// a bare number.
		String num = viewportNumber.substring(viewportNumber.indexOf('#') + 1);
		int viewportNum = Integer.parseInt(num);
		
		JPanel viewportTab = new JPanel();
		viewportTab.setAlignmentX(Component.CENTER_ALIGNMENT);
		viewportTab.setPreferredSize(new Dimension(270, 650));  
		viewportTab.setLayout(new BoxLayout(viewportTab, BoxLayout.Y_AXIS)); 

		JLabel viewportName = new JLabel(viewportNumber); 
		viewportName.setFont(viewportName.getFont().deriveFont(25f));
		viewportName.setAlignmentX(Component.CENTER_ALIGNMENT);
		viewportTab.add(viewportName);


		JLabel seriesRulesLabel = new JLabel("Series Matching Rules"); 
		seriesRulesLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		Font seriesRulesFont = seriesRulesLabel.getFont();
		Map seriesRulesAttributes = seriesRulesFont.getAttributes();
		seriesRulesAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		seriesRulesAttributes.put(TextAttribute.SIZE, 20);
		seriesRulesLabel.setFont(seriesRulesFont.deriveFont(seriesRulesAttributes));
		viewportTab.add(seriesRulesLabel);

		viewportTab.add(Box.createVerticalStrut(10)); 

		JPanel descriptionHeader = new JPanel(); 
		descriptionHeader.setMaximumSize(new Dimension(350,25));
		viewportTab.add(descriptionHeader); 

		JLabel descriptionLabel = new JLabel("Series Description"); 
		Font descriptionFont = descriptionLabel.getFont();
		Map descriptionAttributes = descriptionFont.getAttributes();
		descriptionAttributes.put(TextAttribute.SIZE, 13);
		descriptionLabel.setFont(descriptionFont.deriveFont(descriptionAttributes));
		descriptionHeader.add(descriptionLabel); 

		JPanel descriptionButtons = new JPanel();
		descriptionButtons.setMaximumSize(new Dimension(200, 35));
		descriptionButtons.setPreferredSize(new Dimension(200,35));
		viewportTab.add(descriptionButtons);

		// The buttons and input come from the per-viewport lists rather than being created here.
		// This keeps the highlight and the typed text between visits. Swing gives a component only
		// one parent, so adding them here moves them out of any earlier viewport panel, and the
		// listeners of an earlier visit are taken off before this visit's are added.
		JButton descContains = viewportButtons.get(viewportNum - 1);
		// The font is derived again on each visit. Because SIZE sets an absolute size of 14 rather
		// than scaling, repeated visits leave the font the same.
		descContains.setFocusPainted(false);
		Font descContainsFont = descContains.getFont();
		Map descAttributes = descContainsFont.getAttributes(); 
		descAttributes.put(TextAttribute.SIZE, 14);
		descContains.setFont(descContainsFont.deriveFont(descAttributes));
		descriptionButtons.add(descContains);   	 
		
		JButton descEquals = viewportEquals.get(viewportNum - 1);
		descEquals.setFocusPainted(false);
		Font descEqualsFont = descEquals.getFont();
		Map descEqualsAttributes = descEqualsFont.getAttributes(); 
		descEqualsAttributes.put(TextAttribute.SIZE, 14);
		descEquals.setFont(descEqualsFont.deriveFont(descEqualsAttributes));
		descriptionButtons.add(descEquals);


		for (ActionListener l : descContains.getActionListeners()) descContains.removeActionListener(l);
		for (ActionListener l : descEquals.getActionListeners()) descEquals.removeActionListener(l);
		// These listeners only swap the two backgrounds and set no field. For this rule, the
		// chosen option is kept only in the buttons' colors.
		descContains.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { 
				descEquals.setBackground(nonActive);
				descContains.setBackground(active); 
				viewportTab.repaint();
				viewportTab.revalidate();
			}
		}); 

		descEquals.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {  
				descEquals.setBackground(active);
				descContains.setBackground(nonActive);
				viewportTab.repaint();
				viewportTab.revalidate();
			}
		});
		// The input is reused as it stands, so text typed on an earlier visit is still shown.
		JTextField seriesInput = viewportInputs.get(viewportNum - 1);
		seriesInput.setMaximumSize(new Dimension(170,25)); 
		seriesInput.setPreferredSize(new Dimension(170,25)); 
		seriesInput.setAlignmentX(Component.CENTER_ALIGNMENT); 
		seriesInput.setHorizontalAlignment(SwingConstants.CENTER);
		viewportTab.add(seriesInput);

		viewportTab.add(Box.createVerticalStrut(20)); 

		return viewportTab;

	}

	
	/***********************************  STYLING FOR COMBO BOXES ****************************************/

	class ComboBoxRenderer implements ListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			// Concatenation turns a null value into the text "null" instead of throwing.
			String v = value + ""; 
			 
			viewportsTab.setEditable(true);
			// This local color hides the inherited active, so highlights in the list use this
			// darker shade.
			Color active = new Color(131, 121, 82); 
			/********* Adding Labels for Viewports Tab Here ********/
			if (v.contains(":")) {
				// The entry is split at the first colon. For "3:Stage A", number is "3" and rest
				// is "Stage A". Later colons stay in rest.
				int colon = v.indexOf(":"); 
				String number = v.substring(0, colon); 
				String rest = v.substring(colon + 1); 
				JLabel label = new JLabel(number); 
				label.setOpaque(true);  
				label.setFont(label.getFont().deriveFont(14f));
				label.setHorizontalAlignment(SwingConstants.CENTER);
				label.setBorder(new EmptyBorder(7, 0, 7, 0)); 
				label.setFocusable(false);
				// Resetting null to the empty string lets equals be called below without a null
				// check.
				if (Objects.isNull(cStage)) cStage = ""; 
				if (Objects.isNull(currentViewport)) currentViewport = "";
				// setOpaque(true) above makes the background visible. The entry is highlighted
				// when its text after the colon equals cStage or its text before the colon equals
				// currentViewport.
				if (cStage.equals(rest) || currentViewport.equals(number)) label.setBackground(active);
				viewportsTab.setEditable(false); 
				return label;  
			}

			/********* Plain labels for the other entries ****************/
			else {
				JLabel label = new JLabel(v); 
				label.setBorder(new EmptyBorder(7, 0, 7, 0));
				label.setFocusable(false);
				// stagesTab may hold a JButton, so it is made non-editable only when it is a combo
				// box.
				if (stagesTab instanceof JComboBox) ((JComboBox)stagesTab).setEditable(false); 
				viewportsTab.setEditable(false); 
				return label;
			}
		}
	}
}
