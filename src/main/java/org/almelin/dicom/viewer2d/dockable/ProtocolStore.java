/*
 * Fetches hanging protocols over HTTP from a PACS endpoint built from the system properties
 * "pacsURL" and "arg1", and keeps only those whose study matching rules fit the study of the
 * currently selected view. The constructor runs updateProtocols, which passes the text from a GET
 * through queryAPI into parseJSON. parseJSON unwraps a JSON object whose "output" string holds a
 * second JSON document of protocols, filters it and stores the result in protocolStore. It also
 * seeds the inherited collapseStore for each kept protocol. getProtocol, deleteProtocol and
 * getSortedList read that map, which stays null until a parse succeeds.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dcm4che3.data.Tag;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.explorer.model.TreeModel;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.TagW;
import org.almelin.core.ui.editor.image.ViewCanvas;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.TagD;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.viewer2d.EventManager;

@SuppressWarnings("deprecation")
public class ProtocolStore extends Store{
	private static final Logger LOGGER = Logger.getLogger(ProtocolStore.class.getName());

	/**
	 * Protocol maps keyed by the top-level keys of the protocols JSON; each successful parseJSON
	 * replaces it as a whole.
	 */
	public Map<String,Object> protocolStore;


	/**
	 * The network request runs synchronously here, so creating the store blocks the calling thread
	 * until the GET finishes or fails.
	 */
	public ProtocolStore(){
		updateProtocols();
	}

	
	/**
	 * The URL is the same for every action. GET ignores the protocol argument; any other method
	 * sends it as a UTF-8 JSON body. The result is either the full response text or "" after a
	 * failure, because output is assigned only once a body has been read completely.
	 */
	@Override
	public String queryAPI(String action, String protocol) {

		LOGGER.log(Level.SEVERE, "inside manageProtocol ");
		String pacsArg   = System.getProperty("arg1");
		String pacsURL = System.getProperty("pacsURL");

		pacsURL = pacsURL + "/custom/proapi.php/HANGINGPROTOCOL/PROVIEW/" + pacsArg;

		LOGGER.log(Level.SEVERE, "pacsURL post: "+pacsURL);
		LOGGER.log(Level.SEVERE, "pacsArg : "+pacsArg);

		String output = "";
		try {
			URL url = new URL(pacsURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod(action);

			// Only an HTTP 200 reply is read; any other GET status returns "".
			if ("GET".equals(action)) {
				int responseCode = con.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {
					try (BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream(), "utf-8"))) {

						StringBuffer response = new StringBuffer();
						String inputLine;
						// readLine drops line terminators, so the lines are joined without
						// newlines; the JSON still parses that way.
						while ((inputLine = in.readLine()) != null) 
							response.append(inputLine);
						output = response.toString();
					}
				}
			}
			else {
				con.setDoInput(true);
				con.setDoOutput(true);

				con.setRequestProperty("Content-Type", "application/json; utf-8");
				con.setRequestProperty("Accept", "application/json");

				// The body must be written before getInputStream is called, since reading the
				// response sends the request.
				try(OutputStream os = con.getOutputStream()) {
					byte[] input = protocol.getBytes("utf-8");
					os.write(input, 0, input.length);
				}

				try(BufferedReader br = new BufferedReader(
						new InputStreamReader(con.getInputStream(), "utf-8"))) {
					StringBuilder response = new StringBuilder();
					String responseLine = null;
					while ((responseLine = br.readLine()) != null) 
						response.append(responseLine.trim());
					output = response.toString();
				}
			}
		}
		catch(Exception e1) {
			LOGGER.log(Level.SEVERE, "manageProtocols() failed");
			LOGGER.log(Level.SEVERE, "e1 : "+e1);
		}

		return output;

	}

	/**
	 * Only ParseException is caught here; a ClassCastException from a non-object root or a
	 * non-string "output" propagates to the caller. updateProtocols catches every exception.
	 */
	@Override
	public void parseJSON(String inputJSON) {
		
		LOGGER.log(Level.SEVERE, "protocolStore inputJSON : "+inputJSON);

		String setupOutput = null;

		try {
			Object setupParse = new JSONParser().parse(inputJSON);
			JSONObject setup = (JSONObject) setupParse;
			setupOutput = (String) setup.get("output");
			LOGGER.log(Level.SEVERE, "setupOutput : "+setupOutput);
		} catch (ParseException e) {
			LOGGER.log(Level.SEVERE, "parseJSON() 1 failed to get setupOutput ");
			LOGGER.log(Level.SEVERE, "exception 1 : "+e);
			LOGGER.log(Level.SEVERE, "exception 2 : "+e.toString());
		}

		// Without an "output" string, protocolStore keeps its previous value.
		if(setupOutput != null) {

			try {
				Object protocolsParse = new JSONParser().parse(setupOutput);
				JSONObject protocols = (JSONObject) protocolsParse;

				Map<String,Object> allProtocols =  jsonToMap(protocols);




				// This is the same map object that is filtered below, so the removals also show
				// through this field.
				protocolStore = allProtocols;

				// These stay "" when there is no selected view, series or tree model. Appending ""
				// below turns a missing tag into the text "null".
				String studyDescription = "";
				String studyModality = "";

				ViewCanvas<DicomImageElement> view2DPane = EventManager.getInstance().getSelectedViewPane();

				if(view2DPane != null) {
					MediaSeries<DicomImageElement> openSeries = view2DPane.getSeries();
					if(openSeries != null) {


						DataExplorerModel dcmModel = (DataExplorerModel) openSeries.getTagValue(TagW.ExplorerModel);
						TreeModel treeModel = null;

						if (dcmModel instanceof TreeModel) {
							treeModel = (TreeModel) dcmModel;

							MediaSeriesGroup study = treeModel.getParent(openSeries, DicomModel.study);

							studyDescription = study.getTagValue(TagD.get(Tag.StudyDescription)) + "";
							studyModality = study.getTagValue(TagD.get(Tag.Modality)) + "";

						}
					}
				}




				// Keys are removed after the loop, because removing from a standard map while
				// iterating its keySet can throw ConcurrentModificationException.
				ArrayList<String > removeList = new ArrayList<String>();


				for(String key: allProtocols.keySet()) {

					HashMap<String, Object> protocol = (HashMap<String, Object>) allProtocols.get(key);

					LOGGER.log(Level.SEVERE, "looping protocol : "+protocol);


					// A protocol with no rules leaves both missing flags true, so it always
					// passes.
					ArrayList<HashMap<String, Object>> studyRules = (ArrayList<HashMap<String, Object>>) protocol.getOrDefault("protocolMatchingRules", new ArrayList<>());



					String descriptionTest = "";
					String modalityTest = "";

					String descConstraint = "";
					String modConstraint = "";


					boolean missingDesc = true;
					boolean missingMod = true;

					// A StudyDescription rule sets the description test and any other attribute
					// counts as modality; a later rule of the same kind overwrites an earlier one.
					for(HashMap<String, Object> rule : studyRules) {

						HashMap<String, Object> constraintHolder = (HashMap<String, Object>) rule.get("constraint");

						// The constraint name, such as "contains", is the first key of the
						// constraint object.
						String constraint = (String) constraintHolder.keySet().toArray()[0];

						if((rule.get("attribute") + "").equals("StudyDescription")) {
							missingDesc = false;
							descriptionTest = (String) ((HashMap<String, Object>) constraintHolder.get(constraint)).get("value");
							descConstraint = constraint;

							// "RULEOFF" or an empty value is replaced by the study's own value, so
							// the test compares the value with itself and passes.
							if(descriptionTest.equals("RULEOFF") || descriptionTest.equals("")) descriptionTest = studyDescription;



						}else {
							missingMod = false;
							modalityTest = (String) ((HashMap<String, Object>) constraintHolder.get(constraint)).get("value");
							modConstraint = constraint;

							if(modalityTest.equals("RULEOFF") || modalityTest.equals("")) modalityTest = studyModality;
						}
					}



					boolean descTest;
					// Any constraint other than "contains" is an exact, case-sensitive comparison.
					if(descConstraint.equals("contains")){
						descTest = studyDescription.contains(descriptionTest);
					}else {
						descTest = studyDescription.equals(descriptionTest);
					}


					boolean modTest = true;





					// Each slash-separated part must occur as a substring: rule "CT/PT" against
					// study "PT/CT" passes.
					if(modConstraint.equals("contains")){


						String[] mods = modalityTest.split("/");
						for(String m : mods) {
							if(!(studyModality.contains(m))) {
								modTest = false;
							}
						}

					}else {

						// Exact matching treats both sides as multisets. Rule "CT/PT" against
						// study "CT/PT/MR" fails because MR is left over, and rule "CT/CT" against
						// "CT" fails because the second CT is not found.
						String[] mods = modalityTest.split("/");
						String[] list = studyModality.split("/");

						List<String> studymods = new ArrayList<>(Arrays.asList(list));

						for(String m : mods) {
							if(!(studymods.contains(m))) {
								modTest = false;
							}else {
								studymods.remove(m);
							}
						}
						if(studymods.size() >0) modTest = false;

					}
					// Without a rule of a given kind, that test is forced to pass whatever it
					// computed.
					if(missingDesc) {
						descTest = true;
					}

					if(missingMod) {
						modTest = true;
					}


					if(modTest && descTest) {


						LOGGER.log(Level.SEVERE, "protocol passed");

					}else {

						removeList.add(key);

					}

				}

				for(String removeID: removeList) {

					allProtocols.remove(removeID);

				}
				
				protocolStore = allProtocols;

				LOGGER.log(Level.SEVERE, "protocolStore : "+protocolStore);
				// Only ids not already present get true, so collapse state survives a refresh.
				for(String p:protocolStore.keySet()) {
					if(collapseStore.get(p) == null) collapseStore.put(p, true);
				}


			} catch (ParseException e) {
				LOGGER.log(Level.SEVERE, "parseJSON 2 failed");
				LOGGER.log(Level.SEVERE, "exception  : "+e);
				LOGGER.log(Level.SEVERE, "exception2  : "+e.toString());
				LOGGER.log(Level.SEVERE, "exception2  : "+e.getMessage());
				e.printStackTrace();
			}
		}


	}



	/**
	 * Map.get returns null for an unknown id.
	 */
	public HashMap<String, Object> getProtocol(String protocolID){

		@SuppressWarnings("unchecked")
		HashMap<String, Object> protocol = (HashMap<String, Object>) protocolStore.get(protocolID);

		return protocol;

	}



	/**
	 * Only the in-memory map changes; no request is sent.
	 */
	public void deleteProtocol(String protocolID){

		protocolStore.remove(protocolID);

	}

	/**
	 * Returns ids ordered by protocol name with the default-locale Collator. For example, names
	 * b→1 and a→2 give [2, 1]. When two protocols share a name, only the id put last survives.
	 */
	public ArrayList<String> getSortedList(){
		HashMap<String, String> nameHolder = new HashMap<String, String>();

		for(Object pro : protocolStore.values()) {

			String name = ((HashMap<String, String>) pro).get("name");
			String id = ((HashMap<String, String>) pro).get("id");


			nameHolder.put(name, id);
		}

		List<String> names = new ArrayList<String>(nameHolder.keySet());
		Collections.sort(names, Collator.getInstance());

		ArrayList<String> newList = new ArrayList<String>();


		for(Object name : names){
			String ID = nameHolder.get(name);

			newList.add(ID);
		}

		return newList;
	}

	/**
	 * Can be called again to refresh; each successful parse replaces protocolStore. The stack
	 * trace is written to the logger rather than to stderr.
	 */
	public void updateProtocols() {

		String getProtocols = queryAPI("GET","");

		LOGGER.log(Level.SEVERE,"updateProtocols getProtocols : " +getProtocols);


		try {
			parseJSON(getProtocols);
		}
		catch(Exception e1) {

			LOGGER.log(Level.SEVERE,"getProtocols parseJSON failed ");

			StringWriter sw =new StringWriter();
			PrintWriter pw =new PrintWriter(sw);
			e1.printStackTrace(pw);

			LOGGER.log(Level.SEVERE,"StackTrace"+sw.toString());
		}




	}




}
