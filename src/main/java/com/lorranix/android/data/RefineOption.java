package com.lorranix.android.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One choice list of the refine screen in display order: country code to name (COUNTRY) or
 * city name to the value sent as "city" (CITY).
 */
public class RefineOption {
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public Map<String, String> getMap() {
		return map;
	}
}
