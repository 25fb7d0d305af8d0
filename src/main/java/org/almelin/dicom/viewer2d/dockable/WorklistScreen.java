/*
 * Builds the worklist tool's screen from a WorklistStore: a read-only table over the store's rows,
 * Open and Settings buttons, and a label that lists the selected study's priors. The table model
 * goes to the store. The view hides the model's first two columns, but code still reads the study
 * id from model column 0. The settings dialog is built before the screen and handed to the
 * download manager, which then writes the free-space label and can show the dialog itself.
 * refreshTable fetches again, rebuilds the screen and gives it to the tool.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * The worklist table: one row per study of the store, its download progress, priority colour,
 * report icon and priors. Opening a row imports the study; the settings dialog manages the cache.
 */
public class WorklistScreen extends Screen {

	private static final Logger LOGGER = Logger.getLogger(WorklistScreen.class.getName());

	WorklistStore store;
	WorklistTool tool;
	WorklistDownloadManager downloadManager;
	JTable table;
	JLabel priorsLabel;
	JDialog settingDialog;
	JLabel freeSpaceLabel;

	public WorklistScreen(WorklistStore store, JPanel currentScreen, WorklistTool tool,
			WorklistDownloadManager downloadManager) {
		// The superclass gets the store and the panel that shows the screen before anything is
		// built.
		super(store, currentScreen);
		this.store = store;
		this.tool = tool;
		this.downloadManager = downloadManager;
		// The dialog is built first, so the download manager has its dialog and free-space label
		// by the time the table exists.
		buildSettingDialog();
		buildScreen();
	}

	@Override
	void buildScreen() {
		// With nothing fetched yet, the table starts with no rows and does not fail on null data.
		Object[][] rows = store.tableData == null ? new Object[0][] : store.tableData;
		DefaultTableModel model = new DefaultTableModel(rows, store.colNames) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// No cell can be edited, so a double click reaches the mouse listener and opens
				// the study; it never starts an edit.
				return false;
			}

			@Override
			public Class<?> getColumnClass(int column) {
				// The report column holds icons.
				return column == 7 ? Icon.class : Object.class;
			}
		};
		// Every rebuild makes a new model and gives it to the store.
		store.setTableModel(model);

		table = new JTable(model);
		table.setRowHeight(22);
		// As wide as the tool leaves room for: 45% of the screen, less the scroll bar.
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		// For example, on a screen 1920 pixels wide: 1920 × 0.45 = 864, less 15 gives a viewport
		// 849 wide and 600 high.
		table.setPreferredScrollableViewportSize(new Dimension((int) (size.getWidth() * 0.45) - 15, 600));
		// Renderers are set before any column is removed, so 2 and 6 here are model indices: the
		// download column and the priority column. Those columns keep their renderers after the
		// view drops columns 0 and 1.
		table.getColumnModel().getColumn(2).setCellRenderer(new DownloadRenderer());
		table.getColumnModel().getColumn(6).setCellRenderer(new PriorityRenderer());
		// The uid and the report text stay in the model for the code (the uid opens the study, the
		// Rept icon shows the report state); the view shows the columns from Down on.
		table.removeColumn(table.getColumnModel().getColumn(1));
		table.removeColumn(table.getColumnModel().getColumn(0));
		// Every selection change, clearing included, refreshes the priors label.
		table.getSelectionModel().addListSelectionListener(e -> showPriors());
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only double clicks open a study; a single click just selects the row.
				if (e.getClickCount() == 2) {
					openSelected();
				}
			}
		});

		JButton open = new JButton("Open");
		open.addActionListener(e -> openSelected());
		JButton settings = new JButton("Settings");
		settings.addActionListener(e -> showSettings());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(open);
		buttons.add(settings);

		priorsLabel = new JLabel(" ");
		JPanel worklist = new JPanel(new BorderLayout());
		worklist.add(buttons, BorderLayout.NORTH);
		worklist.add(new JScrollPane(table), BorderLayout.CENTER);
		worklist.add(priorsLabel, BorderLayout.SOUTH);
		setScreen(worklist);
	}

	/** Fetches the worklist again and shows the new rows in place of the old screen. */
	public void refreshTable() {
		LOGGER.log(Level.SEVERE, "refreshTable()");
		store.updateWorklist();
		buildScreen();
		tool.rebuild(getScreen());
	}

	/** Imports the selected studies as one comma-separated list of uuids. */
	void openSelected() {
		List<String> ids = new ArrayList<String>();
		for (int row : table.getSelectedRows()) {
			// getSelectedRows gives view indices and these are read against the model. They match
			// because no row sorter is set. Model column 0 holds the id, though the view hides it.
			ids.add(table.getModel().getValueAt(row, 0) + "");
		}
		// With nothing selected no import is asked for; ids a and b are sent as "a,b".
		if (!ids.isEmpty()) {
			store.importStudies(String.join(",", ids));
		}
	}

	void showPriors() {
		// getSelectedRow gives the first selected row, or -1 when none is selected. The label then
		// holds a single space, so it keeps its height.
		int row = table.getSelectedRow();
		if (row < 0) {
			priorsLabel.setText(" ");
			return;
		}
		List<HashMap<String, String>> priors = store.getPriors(table.getModel().getValueAt(row, 0) + "");
		// A null answer shows "No priors"; an empty list shows only "Priors: ".
		if (priors == null) {
			priorsLabel.setText("No priors");
			return;
		}
		StringBuilder text = new StringBuilder("Priors: ");
		for (HashMap<String, String> prior : priors) {
			// Each prior adds its date and description and then three spaces; a missing key prints
			// as "null".
			text.append(prior.get("studydate")).append(" ").append(prior.get("description")).append("   ");
		}
		priorsLabel.setText(text.toString());
	}

	/** The dialog that the download manager's warning opens through its Settings button. */
	void buildSettingDialog() {
		// With a null owner, Swing gives the dialog its shared hidden frame as parent.
		settingDialog = new JDialog((java.awt.Frame) null, "Worklist Settings");
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		freeSpaceLabel = new JLabel();
		JPanel free = new JPanel(new FlowLayout(FlowLayout.LEFT));
		free.add(new JLabel("Free disc space:"));
		free.add(freeSpaceLabel);
		panel.add(free);

		// The label shows the manager's own text for its current minimum.
		JLabel minimum = new JLabel(downloadManager.getMinimumSpace());
		// The spinner starts at the current minimum cut to int and allows 0 to 100 in steps of 1.
		// A minimum outside that range makes the SpinnerNumberModel constructor throw
		// IllegalArgumentException.
		JSpinner newMinimum = new JSpinner(new SpinnerNumberModel((int) downloadManager.minimumSpace, 0, 100, 1));
		JButton setMinimum = new JButton("Set");
		setMinimum.addActionListener(e -> {
			try {
				// commitEdit moves the typed text into the model before it is read, so a value
				// typed but not confirmed with Enter is still used.
				newMinimum.commitEdit();
			} catch (ParseException invalid) {
				// text that is no number in range keeps the last valid value
			}
			// The spinner holds an Integer, which is widened before the manager takes it; 15
			// becomes 15.0.
			downloadManager.setMinimumSpace(((Integer) newMinimum.getValue()).doubleValue());
			minimum.setText(downloadManager.getMinimumSpace());
		});
		JPanel space = new JPanel(new FlowLayout(FlowLayout.LEFT));
		space.add(new JLabel("Minimum free space:"));
		space.add(minimum);
		space.add(newMinimum);
		space.add(setMinimum);
		panel.add(space);

		// The box starts from the manager's current flag and sets the flag on every click.
		JCheckBox autoDownload = new JCheckBox("Download studies automatically", downloadManager.autoDownload);
		autoDownload.addActionListener(e -> downloadManager.setAutoDownload(autoDownload.isSelected()));
		JPanel auto = new JPanel(new FlowLayout(FlowLayout.LEFT));
		auto.add(autoDownload);
		panel.add(auto);

		JButton removeOldest = new JButton("Remove oldest downloaded study");
		removeOldest.addActionListener(e -> {
			downloadManager.removeOldestStudy();
			// The label is read again after the removal, so it shows the space that was freed.
			showFreeSpace();
		});
		JPanel remove = new JPanel(new FlowLayout(FlowLayout.LEFT));
		remove.add(removeOldest);
		panel.add(remove);

		settingDialog.setContentPane(panel);
		settingDialog.pack();
		// Whoever changes a label (the warning's Settings button too), the dialog fits it again.
		PropertyChangeListener fit = e -> {
			((JLabel) e.getSource()).invalidate();
			settingDialog.pack();
		};
		minimum.addPropertyChangeListener("text", fit);
		freeSpaceLabel.addPropertyChangeListener("text", fit);
		// From here on the manager writes freeSpaceLabel as well, and each change of its text
		// repacks the dialog through fit.
		downloadManager.setSettingDialog(settingDialog);
		downloadManager.setDialogLabel(freeSpaceLabel);
	}

	void showSettings() {
		// Free space is read again every time the dialog opens, and pack then fits the dialog to
		// the new text.
		showFreeSpace();
		settingDialog.pack();
		settingDialog.setVisible(true);
	}

	void showFreeSpace() {
		// Rounded to two decimals: 12.3456 × 100 = 1234.56, which rounds to 1235, and dividing by
		// 100.0 gives "12.35%".
		freeSpaceLabel.setText(Math.round(downloadManager.getFreeDiscSpace() * 100.0) / 100.0 + "%");
	}

	/** Progress of the study's download; -5 while it loads, -10 with its fail message. */
	class DownloadRenderer implements TableCellRenderer {
		/**
		 * One bar and one text renderer serve every cell in the column, so each call sets the
		 * bar's value before returning it.
		 */
		JProgressBar bar = new JProgressBar(0, 100);
		DefaultTableCellRenderer text = new DefaultTableCellRenderer();

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// A value that is not an Integer, null included, is shown as 0.
			int progress = value instanceof Integer ? (Integer) value : 0;
			if (progress == -5) {
				return text.getTableCellRendererComponent(table, "loading", isSelected, hasFocus, row, column);
			}
			if (progress == -10) {
				// The fail message is looked up by the study id in model column 0; the view row
				// matches the model row because no sorter is set.
				String message = downloadManager.getFailMessage(table.getModel().getValueAt(row, 0) + "");
				return text.getTableCellRendererComponent(table, message == null ? "failed" : message,
						isSelected, hasFocus, row, column);
			}
			// Any other value goes to the bar, whose model clamps it to the range 0 to 100.
			bar.setValue(progress);
			bar.setStringPainted(true);
			return bar;
		}
	}

	class PriorityRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The priority text picks the colour. The background is set on every call because the
			// component is reused; without that, a row with no colour would keep the previous
			// row's colour.
			Color color = store.getColor(value + "");
			c.setBackground(color == null ? table.getBackground() : color);
			return c;
		}
	}
}
