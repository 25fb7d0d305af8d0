/*
 * An abstract base for panels shown inside a shared currentScreen panel; each subclass's
 * buildScreen must leave its panel in screen. applyProtocol reads a protocol stage map and builds
 * a grid layout of Columns by Rows. It then picks a series from the selected view's study for each
 * viewport rule, triggers that layout through EventManager, and rebuilds this panel in place.
 * getOpenSeries lists the descriptions of the series shown in the selected container, and
 * generateRandomId makes alphanumeric ids.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.awt.Color;
import java.awt.Component;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.swing.Box;
import javax.swing.JPanel;

import org.dcm4che3.data.Tag;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.explorer.model.TreeModel;
import org.almelin.core.api.image.GridBagLayoutModel;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.Series;
import org.almelin.core.api.media.data.TagW;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.viewer2d.EventManager;

/**
 * A screen represents a part of the UI layout and is just a JPanel, which can be referenced.
 * The store is an object that controls the permanent states of the system.
 * buildScreen() builds the screen panel, which is then added as a view to the currentScreen.
 * */

public abstract class Screen {


	/**
	 * applyProtocol calls getScreen right after buildScreen, so buildScreen must set this field.
	 */
	public JPanel screen;

	public Store store;
	public JPanel currentScreen;

	/**
	 * A Swing component has one parent, so each strut instance can appear in only one place in a
	 * layout at a time.
	 */
	public Component verticalStrut25 = Box.createVerticalStrut(25);

	public Component verticalStrut20 = Box.createVerticalStrut(20);
	public Component verticalStrut15 = Box.createVerticalStrut(15);
	public Component verticalStrut10 = Box.createVerticalStrut(10);
	public Component verticalStrut5 = Box.createVerticalStrut(5);
	public Component verticalStrut1 = Box.createVerticalStrut(1);


	/**
	 * Holds the id of the last stage applied; it is set before any layout work.
	 */
	public String appliedProtocol;
	Color nonActive = new Color(59,58,51);
	/**
	 * Its alpha of 50 out of 255 makes it translucent.
	 */
	Color active = new Color(210,198,144,50);







	public Screen(Store store, JPanel currentScreen) {

		this.store= store;
		this.currentScreen = currentScreen;


	}

	abstract void buildScreen();

	public JPanel getScreen() {

		return screen;
	}

	public void setScreen(JPanel newScreen) {
		this.screen = newScreen;
	}


	public JPanel getCurrentScreen() {

		return currentScreen;
	}



	/**
	 * The stage must hold "id", "viewportStructure"."properties" with Columns and Rows, and a
	 * "viewports" list whose entries have "seriesMatchingRules".
	 */
	public void applyProtocol(HashMap<String, Object> stage) {


		String stageID = (String) stage.get("id");

		appliedProtocol = stageID;

		HashMap<String, Object> viewportStructure = (HashMap<String, Object>) stage.get("viewportStructure");

		HashMap<String, Object> properties = (HashMap<String, Object>) viewportStructure.get("properties");
		int x; 
		int y;
		// Numbers may come in as Integer or Long depending on how the map was built; both are
		// converted to int.
		if(properties.get("Columns") instanceof Integer) {
			x = (int) properties.get("Columns");
			y = (int) properties.get("Rows");
		}else {
			x = ((Long)properties.get("Columns")).intValue();
			y = ((Long)properties.get("Rows")).intValue();
		}

		// For example, Columns 2 and Rows 1 give "2x1" and "2x1 Views"; the model receives rows
		// first, then columns.
		String layout = (x + "x" + y);
		String sizeViews = (x + "x" + y + " Views");

		GridBagLayoutModel layoutModel = new GridBagLayoutModel(
				layout,
				sizeViews,
				y,
				x,
				"org.almelin.core.ui.editor.image.ViewCanvas"
				);

		ArrayList<String> seriesDescriptions = new ArrayList<String >();
		ArrayList<String> constraints = new ArrayList<String >();

		ArrayList<HashMap<String, Object>> viewports = (ArrayList<HashMap<String, Object>>) stage.get("viewports");

		for(HashMap<String, Object> viewport: viewports ) {

			ArrayList<HashMap<String, Object>> seriesMatchingRules =  (ArrayList<HashMap<String, Object>>) viewport.get("seriesMatchingRules");

			// Only the first rule of a viewport is used, and viewports without rules add nothing,
			// so the list can be shorter than the viewports.
			if(seriesMatchingRules.size() >0) {
				HashMap<String, Object> descRule= seriesMatchingRules.get(0);

				HashMap<String, Object> constraint = (HashMap<String, Object>) descRule.get("constraint");

				String constrainTest = (String) constraint.keySet().toArray()[0];


				HashMap<String, Object> contains = (HashMap<String, Object>) constraint.get(constrainTest);

				String seriesDescription = contains.get("value") + "";

				seriesDescriptions.add(seriesDescription);

				constraints.add(constrainTest);

			}


		}

		ArrayList<Series> series = new ArrayList<Series>();


		// When no view with a series in a tree model is selected, triggerLayout receives an empty
		// series list.
		ViewCanvas<DicomImageElement> view2DPane = EventManager.getInstance().getSelectedViewPane();

		if(view2DPane != null) {
			MediaSeries<DicomImageElement> openSeries = view2DPane.getSeries();
			if(openSeries != null) {


				DataExplorerModel dcmModel = (DataExplorerModel) openSeries.getTagValue(TagW.ExplorerModel);
				TreeModel treeModel = null;

				if (dcmModel instanceof TreeModel) {
					treeModel = (TreeModel) dcmModel;
					MediaSeriesGroup study = treeModel.getParent(openSeries, DicomModel.study);


					ArrayList<String> allDesc = new ArrayList<String>();
					ArrayList<Series> allSeries = new ArrayList<Series>();


					for (MediaSeriesGroup s:treeModel.getChildren(study)){

						Series ser = (Series) s;
						String seriesDesc = (s.getTagValue(TagD.get(Tag.SeriesDescription)) + "");
						allDesc.add(seriesDesc);
						allSeries.add(ser);

					}




					// counter keeps each constraint aligned with its description.
					int counter =0;
					for(String desc: seriesDescriptions ) {
						String con = constraints.get(counter);

						boolean empty = true;


						// Any constraint other than "equals" is a case-insensitive substring test
						// that takes the first match in study order; for example, "t1" matches "AX
						// T1 POST".
						if(!con.equals("equals")) {

							for(int i=0;i<allDesc.size();i++) {

								String testDesc = allDesc.get(i);

								testDesc = testDesc.toLowerCase();
								if(testDesc.contains(desc.toLowerCase())){

									Series found = allSeries.get(i);

									series.add(found);

									empty = false;
									break;

								}

							}

						}else {

							// "equals" is case-sensitive and takes the first exact match.
							int index = allDesc.indexOf(desc);

							if(index >=0) {

								Series found =  allSeries.get(index);

								empty = false;

								series.add(found);


							}

						}

						// Without a match, the study's first series fills the slot, so there is
						// one entry for each viewport that has a rule.
						if(empty) {
							series.add(allSeries.get(0));
						}
						counter++;

					}




				}


			}

		}



		EventManager.getInstance().triggerLayout(layout, series, layoutModel);


		buildScreen();
		JPanel pScreen = getScreen();
		// The panel is swapped before revalidate, which lays out the new child; repaint redraws
		// it.
		getCurrentScreen().removeAll();
		getCurrentScreen().add(pScreen);
		getCurrentScreen().repaint();
		getCurrentScreen().revalidate();


	}

	/**
	 * The selected view is used only to reach its container. Every non-null view with a series in
	 * a tree model adds its description, in getAllViews order.
	 */
	public ArrayList<String> getOpenSeries(){

		ArrayList<String> series = new ArrayList<String>();

		ViewCanvas<DicomImageElement> view2DPane = EventManager.getInstance().getSelectedViewPane();


		// collect all open views and the series description of each

		ArrayList<ViewCanvas<DicomImageElement>> views = view2DPane.getEventManager().getSelectedView2dContainer().getAllViews();

		for(ViewCanvas<DicomImageElement> view : views) {

			if(view != null) {
				MediaSeries<DicomImageElement> openSeries = view.getSeries();
				if(openSeries != null) {


					DataExplorerModel dcmModel = (DataExplorerModel) openSeries.getTagValue(TagW.ExplorerModel);

					if (dcmModel instanceof TreeModel) {


						series.add(openSeries.getTagValue(TagD.get(Tag.SeriesDescription)) + "");


					}


				}



			}

		}

		return series;
	}



	/**
	 * Picks len characters from a 62-symbol alphanumeric set using SecureRandom; for example, len
	 * 8 allows 62^8, about 2.2×10^14, ids. A len of 0 gives "", and a negative len makes the
	 * StringBuilder constructor throw NegativeArraySizeException.
	 */
	public static String generateRandomId(int len) {

		String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

		Random rnd = new SecureRandom();

		StringBuilder sb = new StringBuilder(len);

		for (int i = 0; i < len; i++) 

			sb.append(chars.charAt(rnd.nextInt(chars.length())));

		return sb.toString();

	}






}
