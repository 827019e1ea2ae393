/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * A JSON array: values in the order they were put. Parsing and writing hand on to Jackson.
 */
public class JSONArray {

	private final List<Object> values = new ArrayList<Object>();

	public JSONArray() {
	}

	/**
	 * @throws JSONException when the text is not one JSON array
	 */
	public JSONArray(String source) throws JSONException {
		JsonNode node = JSONObject.parse(source);
		if (node == null || !node.isArray()) {
			throw new JSONException("A JSON array text must start with '['");
		}
		Iterator<JsonNode> elements = node.getElements();
		while (elements.hasNext()) {
			values.add(JSONObject.fromNode(elements.next()));
		}
	}

	public int length() {
		return values.size();
	}

	/**
	 * @return the value at the index; a value that is no string is given as its text
	 * @throws JSONException when there is no value at the index
	 */
	public String getString(int index) throws JSONException {
		Object value = index >= 0 && index < values.size() ? values.get(index) : null;
		if (value == null) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		return value instanceof String ? (String) value : value.toString();
	}

	/**
	 * Appends the value (null is kept as JSON null).
	 */
	public JSONArray put(Object value) {
		values.add(value);
		return this;
	}

	List<Object> elements() {
		return values;
	}

	@Override
	public String toString() {
		return JSONObject.write(this);
	}
}
