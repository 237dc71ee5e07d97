package com.lorranix.android.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends an analytics event with one parameter, e.g. ("01-App Sessions", "App Sessions All Users",
 * brandName).
 */
public class FlurryLogger {

	public static void logFlurryEvent(String event, String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		FlurryAgent.onEvent(event, params);
	}
}
