/*
 * Base of a tool's data store. Subclasses reach the PACS through queryAPI and fill themselves in
 * parseJSON. The base keeps a collapsed flag per id and turns json-simple trees into plain Java
 * maps and lists. jsonToMap and toList call each other through toJava, so nested objects and
 * arrays are converted at any depth.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The permanent states of a tool: what it fetched from the PACS and which entries are collapsed.
 */
public abstract class Store {

	/** Collapsed state by id: true means collapsed. */
	public Map<String, Boolean> collapseStore = new HashMap<String, Boolean>();

	/** An id without a stored state counts as collapsed, as new ids start collapsed. */
	public boolean getCollapseState(String id) {
		return collapseStore.getOrDefault(id, true);
	}

	public void setCollapseState(String id, boolean collapsed) {
		collapseStore.put(id, collapsed);
	}

	/** Sends action (GET, PUT, POST, DELETE) with body to the PACS and answers the reply. */
	public abstract String queryAPI(String action, String body);

	public abstract void parseJSON(String json);

	/** Copies a JSON object: nested objects become HashMap and arrays ArrayList. */
	public Map<String, Object> jsonToMap(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Object key : json.keySet()) {
			// Keys are cast to String, which holds for object keys that json-simple has parsed.
			map.put((String) key, toJava(json.get(key)));
		}
		return map;
	}

	public List<Object> toList(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		for (Object value : array) {
			list.add(toJava(value));
		}
		return list;
	}

	private Object toJava(Object value) {
		if (value instanceof JSONObject) {
			return jsonToMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		}
		// Strings, numbers, booleans and null pass through unchanged.
		return value;
	}
}
