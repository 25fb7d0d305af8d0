/*
 * Holds the worklist fetched from the server and turns it into table rows for the worklist screen.
 * The constructor, and each later updateWorklist call, sends a GET through queryAPI and hands the
 * JSON reply to parseJSON. parseJSON rebuilds the study and prior maps and the 12-column tableData
 * array, and records row order in studyOrder. Download progress is shared through static maps and
 * the static table model, so imageDone can write progress into column 2 of the row whose index in
 * studyOrder matches the study. importStudies loads finished downloads from local files and passes
 * the rest to importXML, which POSTs their IDs and loads the manifest that comes back.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.almelin.core.api.explorer.DataExplorerView;
import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.TagW;
import org.almelin.core.ui.docking.UIManager;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.explorer.DicomExplorer;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.almelin.dicom.explorer.wado.LoadRemoteDicomManifest;
import org.almelin.dicom.viewer2d.EventManager;

public class WorklistStore extends Store {

	private static final Logger LOGGER = Logger.getLogger(WorklistStore.class.getName());

	/**
	 * Prior studies for each worklist study, keyed by that study's uuid. Only studies with at
	 * least one prior get an entry, so getPriors returns null for the rest.
	 */
	public Map<String, List<HashMap<String, String>>> priorStore;
	/**
	 * Worklist studies keyed by uuid, each the raw parsed JSON object. It is static and replaced
	 * on every parse, so warnAllStudies always sees the latest worklist.
	 */
	public static Map<String, HashMap<String, Object>> studyStore;
	// key = StudyInsta of the prior
	public Map<String, HashMap<String, String>> allPriors;
	public Map<String, ArrayList<String>> patientStore;
	/**
	 * Last rounded progress per study. It is not cleared by parseJSON, so a refresh can restore
	 * column 2 for a study that was already downloading.
	 */
	public static Map<String, Integer> downloadStore;
	public static Map<String, Double> unroundedDownloadStore;
	/**
	 * Study uuids in table row order: entry i is row i of the table model, which is how imageDone
	 * finds the row to update.
	 */
	public static ArrayList<String> studyOrder=new ArrayList<String>();
	/**
	 * One 12-element row per study, filled by parseJSON; it is set to null when the reply has no
	 * output array.
	 */
	Object[][] tableData;
	String[] colNames;
	static DicomModel model;
	boolean markRead=false;
	WorklistDownloadManager downloadManager;
	/**
	 * True only when the pacsPackage system property equals radStationPackage; in that case every
	 * parsed study is queued with the download manager.
	 */
	public boolean autoDownloadEnabled;

	/**
	 * Maps priority text to a row color; getColor returns null for any other text.
	 */
	Map<String, Color> priorityColors = new HashMap<String, Color>() {{
		put("Critical", Color.red);
		put("Alarming", Color.magenta);
		put("Urgent", Color.yellow);
		put("Routine", Color.gray);
		put("None", Color.gray);
	}};

    /**
     * Static so the static imageDone can reach it; until setTableModel is called, imageDone
     * changes nothing.
     */
    static DefaultTableModel tableModel;

	public WorklistStore() {
		studyOrder=new ArrayList<String>();
		this.colNames = new String[] { "download", "Study ID", "Down", "Patient Name", "Patient ID", "Study Desc", "Priority",
                "Rept", "Modality", "Date", "Accession", "Priors #" };
        // The DICOM model comes from the explorer plugin and is kept static for isStudyLoaded and
        // for the local and remote loaders.
        DataExplorerView dicomView=UIManager.getExplorerplugin(DicomExplorer.NAME);
		model=(DicomModel)((DicomExplorer)dicomView).getDataExplorerModel();
		downloadStore = new HashMap<String, Integer>();
		unroundedDownloadStore = new HashMap<String, Double>();
		downloadManager = new WorklistDownloadManager(this);
		String pacsPackage = System.getProperty("pacsPackage");
		if(pacsPackage.equals("radStationPackage")) {
			LOGGER.log(Level.SEVERE,"found radStationPackage, using downloadManager");
			autoDownloadEnabled=true;
		} else {
			LOGGER.log(Level.SEVERE,"found different package, not using downloadManager");
			autoDownloadEnabled=false;
		}
		// This must run last, because parseJSON uses downloadManager and reads downloadStore, and
		// both are created above.
		updateWorklist();
	}

	/**
	 * Builds the endpoint from the pacsURL and arg1 system properties and returns the reply body
	 * as one string; the result is empty on a GET that is not 200 or on any exception.
	 */
	public String queryAPI(String action,String studyIDs) {
		LOGGER.log(Level.SEVERE,"queryAPI()");
		String pacsArg = System.getProperty("arg1");
		String pacsURL = System.getProperty("pacsURL");
		pacsURL = pacsURL + "/custom/proapi.php/WORKLIST/RETRIEVAL/STUDIES/PROVIEW/" + pacsArg;
		LOGGER.log(Level.SEVERE,"using url : " + pacsURL);
		String output = "";
		try {
			URL url = new URL(pacsURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod(action);
			// GET reads the body only on HTTP 200 and joins lines with no separator; any other
			// action sends studyIDs as a JSON body.
			if(action=="GET") {
				int responseCode = con.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) { // success
					try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
						String inputLine;
						StringBuffer response = new StringBuffer();
						while ((inputLine = in.readLine()) != null) {
							response.append(inputLine);
						}
						output=response.toString();
					}
				}
			} else {
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; utf-8");
				con.setRequestProperty("Accept", "application/json");
				try (OutputStream os = con.getOutputStream()) {
					byte[] input = studyIDs.getBytes("utf-8");
					os.write(input, 0, input.length);           
				}
				try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"))) {
					StringBuilder response = new StringBuilder();
					String responseLine = null;
					while ((responseLine = br.readLine()) != null) {
						// POST reply lines are trimmed before joining, unlike the GET path.
						response.append(responseLine.trim());
					}
					output=response.toString();
				}
			}
		} catch (Exception e1) {
			// Errors are only logged, so callers receive an empty string, which their JSON parse
			// then rejects.
			LOGGER.log(Level.SEVERE,"WorklistStore queryAPI() failed");
			LOGGER.log(Level.SEVERE,"e1 : " + e1);
			StringWriter sw=new StringWriter();
			PrintWriter pw=new PrintWriter(sw);
			e1.printStackTrace(pw);
			LOGGER.log(Level.SEVERE,"StackTrace"+sw.toString());
		}
		return output;
	}

	/**
	 * Replaces the maps on each call instead of merging, so studies missing from the new reply
	 * disappear; downloadStore is left in place so progress survives.
	 */
	public void parseJSON(String json) {
		try	{
			LOGGER.log(Level.SEVERE,"WorklistStore parseJSON()");
			downloadManager.showDialog=true;
			// key = uuid
			this.studyStore = new HashMap<String, HashMap<String, Object>>();
			// key = uuid
			this.priorStore = new HashMap<String, List<HashMap<String, String>>>();
			this.patientStore = new HashMap<String, ArrayList<String>>();
			// key = StudyInsta of the prior
			this.allPriors = new HashMap<String, HashMap<String, String>>();
			Object setupParse = new JSONParser().parse(json);
			JSONObject setup = (JSONObject) setupParse;
			// The reply must be an object whose output key holds an array of study objects; if the
			// key is missing, tableData becomes null.
			JSONArray setupOutput = (JSONArray) setup.get("output");
			LOGGER.log(Level.SEVERE,"GET JSON : " + setupOutput);
			if (setupOutput != null) {
				List<Object> studies = toList(setupOutput);
				this.tableData = new Object[studies.size()][];
				int studyCounter = 0;
				studyOrder=new ArrayList<String>();
				for (Object s : studies) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> study = (HashMap<String, Object>) s;
					LOGGER.log(Level.SEVERE,"\n");
					LOGGER.log(Level.SEVERE,"looping study : " + study);
					String numPriors="0";
					// loop through priors - not every study will have priors
					if (study.get("Priors") instanceof List) {
						@SuppressWarnings("unchecked")
						List<HashMap<String,String>> priors = (List<HashMap<String,String>>) study.get("Priors");
						if (priors.size()>0) {
							priorStore.put(study.get("uuid")+"",priors);
							numPriors=priors.size()+"";
							for(HashMap<String,String> p:priors) {
								// Keyed by each prior's StudyInsta, so if two studies share a
								// prior, the last one parsed wins.
								allPriors.put(p.get("StudyInsta"),p);
							}
						}
					}
					studyStore.put(study.get("uuid")+"", study);
					Object[] row = new Object[12];
					String priority="";
					// A missing priority is shown as Routine, which has a color in priorityColors.
					if(study.get("Priority")==null) {
						priority="Routine";
					} else {
						priority=study.get("Priority")+"";
					}
					String rawDate=(String)study.get("studydate");
					// Reorders characters 5–6, then 8 onward, then 0–3, so a year-month-day string
					// becomes month-day-year. A null date, or text shorter than 8 characters,
					// throws and ends the whole parse in the catch below, leaving later studies
					// out.
					String studyDate=rawDate.substring(5,7)+"-"+rawDate.substring(8)
							+"-"+rawDate.substring(0,4);
					String patientName="   "+study.get("firstname")+" "+study.get("lastname");
					String patientID=study.get("patientid")+"";
					String desc=study.get("description")+"";
					String id=study.get("uuid")+"";
					String accession=study.get("accessionnum")+"";
					// Appending an empty string turns a missing value into the text null, which is
					// why the check below compares with "null".
					String reviewed=study.get("reviewed")+"";
					String modality=study.get("modality")+"";
					String reviewState;
					Icon reviewIcon;
					if(reviewed==null||reviewed.equals("null")) {
						reviewState="NO REPORT";
						reviewIcon=new ImageIcon();
					} else {
						reviewState="YES REPORT";
						// The text before the first colon picks the icon: NP gives grey, any other
						// prefix gives orange, and a value with no colon gives green.
						if(reviewed.contains(":")) {
							String test=reviewed.substring(0,reviewed.indexOf(":"));
							if(test.equals("NP")) {
								reviewIcon=new ImageIcon(ImageTool.class.getResource("/icon/16x16/grey-circle.png"));
							} else {
								reviewIcon=new ImageIcon(ImageTool.class.getResource("/icon/16x16/orange-circle.png"));
							}
						} else {
							reviewIcon=new ImageIcon(ImageTool.class.getResource("/icon/16x16/green-circle.png"));
						}
					}
					// Progress from an earlier refresh is carried into the new row. A -10, the
					// value warnAllStudies writes, is reset to 0, so a refresh clears that marker.
					int downloadProgress=0;
					if(downloadStore != null &&
					downloadStore.containsKey(id)) {
						// if study was previously downloading
						downloadProgress=downloadStore.get(id);
					}
					// fix -10 issue if any
					if(downloadProgress==-10) {
						downloadProgress=0;
					}
					row[0] = id;
					row[1] = reviewState;
					// Column 2 holds progress; imageDone updates this cell by row index.
					row[2] = downloadProgress;
					row[3] = patientName;
					row[4] = patientID;
					row[5] = desc;
					row[6] = priority;
					row[7] = reviewIcon;
					row[8] = modality;
					row[9] = studyDate;
					row[10] = accession;
					row[11] = numPriors;
					tableData[studyCounter] = row;
					// Rows are added in reply order, which keeps studyOrder aligned with
					// tableData.
					studyOrder.add(id);
					studyCounter++;
					if(autoDownloadEnabled) {
						downloadManager.addStudy(id);
					}
				}
				// Once all rows exist, the manager receives the full list of current uuids.
				downloadManager.cleanCache(studyOrder);
			} else {
				tableData = null;
			}
		} catch (Exception e1) {
			LOGGER.log(Level.SEVERE,"WorklistStore parseJSON() failed ");
			LOGGER.log(Level.SEVERE,"e1 : " + e1);
			StringWriter sw=new StringWriter();
			PrintWriter pw=new PrintWriter(sw);
			e1.printStackTrace(pw);
			LOGGER.log(Level.SEVERE,"StackTrace"+sw.toString());
		}
	}


  public WorklistDownloadManager getDownloadManager() {
    return downloadManager;
  }

	public void setTableModel(DefaultTableModel tm) {
		tableModel=tm;
	}

 	/**
 	 * Marks every study in studyStore as failed with a disk-space message and sets its progress
 	 * cell to -10.
 	 */
 	public void warnAllStudies() {
		for(String id:studyStore.keySet()) {
			downloadManager.setFailMessage(id,"not enough disc space");
			imageDone(id,-10);
		}
	}

  /**
   * Rounds value to an int, so 42.6 becomes 43. If no table model is set, or the study is not in
   * studyOrder, nothing changes, and downloadStore is not updated either.
   */
  public static void imageDone(String studyID, double value) {
    if(tableModel!=null) {
      int normalIndex=studyOrder.indexOf(studyID);
			if(normalIndex>= 0) {
				int newValue=(int)Math.round(value);
				tableModel.setValueAt(newValue,normalIndex,2);
				downloadStore.put(studyID,newValue);
      }
    }
  }

	/**
	 * studies is a comma-separated uuid list. FINISHED studies load from their local files;
	 * unknown or unfinished ones are collected into a comma-terminated list for a single importXML
	 * call. For example, with a,b where only a is finished, "b," is sent.
	 */
	public void importStudies(String studies) {
		LOGGER.log(Level.SEVERE,"importStudies : "+studies);
		String[] studyList=studies.split(",");
		boolean foundXML=false;
		String xmlStudies="";
		for(String s:studyList) {
			// check download status
			WorklistDownloadManager.PROGRESS p=downloadManager.getStatus(s);
			if(p!=null) {
				if(p.equals(WorklistDownloadManager.PROGRESS.FINISHED)) {
					File[] files=downloadManager.getFiles(s);
					for(File f:files) {
						LOGGER.log(Level.SEVERE,"looping file : "+f);
					}
					DicomModel.LOADING_EXECUTOR.execute(new LoadLocalDicom(files,true,model));
					// -5 is written once a study has been handed to a loader.
					imageDone(s,-5);
				} else {
					foundXML=true;
					xmlStudies=xmlStudies+s+",";
				}
			} else {
				foundXML=true;
				xmlStudies=xmlStudies+s+",";
			}
		}
		if(foundXML) {
			importXML(xmlStudies);
		}
	}

	/**
	 * The "output" string of the POST reply is written to a temp file that LoadRemoteDicomManifest
	 * reads. If the reply does not parse, nothing is loaded.
	 */
	public void importXML(String studies) {
		// The studies list is sent as the raw POST body, trailing comma included.
		String postResponse=queryAPI("POST",studies);
		String xml="";
		try {
			Object setupParse = new JSONParser().parse(postResponse);
			JSONObject setup = (JSONObject) setupParse;
			xml = (String) setup.get("output");
		} catch (ParseException e) {
			LOGGER.log(Level.SEVERE,"importStudies() parseJSON failed");
			LOGGER.log(Level.SEVERE,"e : " + e);
			StringWriter sw=new StringWriter();
			PrintWriter pw=new PrintWriter(sw);
			e.printStackTrace(pw);
			LOGGER.log(Level.SEVERE,"StackTrace"+sw.toString());
			return;
		}
		try {
			File outFile = File.createTempFile("wado_", "", AppProperties.APP_TEMP_DIR);
			PrintStream out = new PrintStream(new FileOutputStream(outFile.getPath()));
			out.print(xml);
			out.close();
			ArrayList<String> files=new ArrayList<String>();
			files.add(outFile.getPath());
			// split drops the trailing empty element, so only real ids receive -5.
			for(String id:studies.split(",")) {
				imageDone(id,-5);
			}
			DicomModel.LOADING_EXECUTOR.execute(new LoadRemoteDicomManifest(files,model));
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,"importStudies() xml executing failed");
			LOGGER.log(Level.SEVERE,"e : " + e);
			StringWriter sw=new StringWriter();
			PrintWriter pw=new PrintWriter(sw);
			e.printStackTrace(pw);
			LOGGER.log(Level.SEVERE,"StackTrace"+sw.toString());
		}
	}

	/**
	 * Fetches and reparses the whole worklist. parseJSON catches its own errors, so this catch
	 * only sees failures that happen before parsing.
	 */
	public void updateWorklist() {
    try {
    	LOGGER.log(Level.SEVERE,"WorklistStore updateWorklist()");
		downloadManager.showDialog=true;
		String apiResponse = queryAPI("GET","");
		LOGGER.log(Level.SEVERE,"GET worklist response : " + apiResponse);
		parseJSON(apiResponse);
    } catch (Exception e) {
    	LOGGER.log(Level.SEVERE,"updateWorklist() failed");
		LOGGER.log(Level.SEVERE,"e : " + e);
		StringWriter sw=new StringWriter();
		PrintWriter pw=new PrintWriter(sw);
		e.printStackTrace(pw);
		LOGGER.log(Level.SEVERE,"StackTrace"+sw.toString());
    }
  }

	public Color getColor(String priority) {
		return priorityColors.get(priority);
	}

	public List<HashMap<String,String>> getPriors(String studyID) {
		return priorStore.get(studyID);
	}

	/**
	 * Returns the explorer model of the series in the selected 2D view, or null when no view or
	 * series is open. Unlike the static model field, it follows whichever view is current.
	 */
	public DicomModel getModel() {
		ViewCanvas<DicomImageElement> view2DPane=EventManager.getInstance().getSelectedViewPane();
		DicomModel model=null;
		if (view2DPane != null) {
			MediaSeries<DicomImageElement> openSeries=view2DPane.getSeries();
			if(openSeries!=null) {
				model=(DicomModel) openSeries.getTagValue(TagW.ExplorerModel);
			}
		}
		return model;
	}

	/**
	 * A study counts as loaded when the static model has a study node with that ID, so the
	 * constructor must have run first.
	 */
	public static boolean isStudyLoaded(String studyID) {
		MediaSeriesGroup test=model.getStudyNode(studyID);
		if(test!=null) {
			return true;
		} else {
			return false;
		}
	}

	public HashMap<String,Object> getStudy(String studyID) {
		return studyStore.get(studyID);
	}

}
