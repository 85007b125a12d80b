package com.solleno.ihotku.util;

import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {
	/**
	 * The map as the text of one JSON object, the form the server takes in its "Data" field.
	 */
	public static String returnData(Map<String, String> map) {
		// Key order follows the map's own iteration, so a HashMap gives no fixed order in the
		// text.
		return new JSONObject(map).toString();
	}
}
