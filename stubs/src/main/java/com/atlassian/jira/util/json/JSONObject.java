/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A JSON object: names to values, in the order they were put. Parsing and writing hand on to
 * Jackson; nested objects and arrays read from text become JSONObject and JSONArray.
 */
public class JSONObject {

	static final ObjectMapper MAPPER = new ObjectMapper();

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public JSONObject() {
	}

	/**
	 * @throws JSONException when the text is not one JSON object
	 */
	public JSONObject(String source) throws JSONException {
		JsonNode node = parse(source);
		if (node == null || !node.isObject()) {
			throw new JSONException("A JSON object text must begin with '{'");
		}
		Iterator<Map.Entry<String, JsonNode>> fields = node.getFields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			values.put(field.getKey(), fromNode(field.getValue()));
		}
	}

	/**
	 * Stores the value under the name; a null value removes the name.
	 *
	 * @throws JSONException for a null name or a non-finite number
	 */
	public JSONObject put(String key, Object value) throws JSONException {
		if (key == null) {
			throw new JSONException("Null key.");
		}
		if (value == null) {
			values.remove(key);
			return this;
		}
		if ((value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite()))
				|| (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite()))) {
			throw new JSONException("JSON does not allow non-finite numbers.");
		}
		values.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return write(this);
	}

	static JsonNode parse(String source) throws JSONException {
		if (source == null) {
			throw new JSONException("Null JSON text.");
		}
		try {
			return MAPPER.readTree(source);
		} catch (IOException e) {
			throw new JSONException(e.getMessage(), e);
		}
	}

	static Object fromNode(JsonNode node) {
		if (node == null || node.isNull()) {
			return null;
		}
		if (node.isObject()) {
			JSONObject object = new JSONObject();
			Iterator<Map.Entry<String, JsonNode>> fields = node.getFields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				object.values.put(field.getKey(), fromNode(field.getValue()));
			}
			return object;
		}
		if (node.isArray()) {
			JSONArray array = new JSONArray();
			Iterator<JsonNode> elements = node.getElements();
			while (elements.hasNext()) {
				array.put(fromNode(elements.next()));
			}
			return array;
		}
		if (node.isTextual()) {
			return node.getTextValue();
		}
		if (node.isNumber()) {
			return node.getNumberValue();
		}
		if (node.isBoolean()) {
			return node.getBooleanValue();
		}
		return node.asText();
	}

	static String write(Object value) {
		try {
			return MAPPER.writeValueAsString(toPlain(value));
		} catch (IOException e) {
			throw new IllegalStateException("Value cannot be written as JSON", e);
		}
	}

	/** Turns JSONObject/JSONArray (also nested in maps and collections) into maps and lists. */
	static Object toPlain(Object value) {
		if (value instanceof JSONObject) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> entry : ((JSONObject) value).values.entrySet()) {
				map.put(entry.getKey(), toPlain(entry.getValue()));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			return toPlain(((JSONArray) value).elements());
		}
		if (value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object element : (Collection<?>) value) {
				list.add(toPlain(element));
			}
			return list;
		}
		return value;
	}
}
