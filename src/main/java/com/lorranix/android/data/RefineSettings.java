package com.lorranix.android.data;

import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.RefineOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * The refine screen's view of the server's refine settings: COUNTRY maps each country code of
 * the country list to its name, CITY maps each city of the CITY group (sent for the chosen
 * country) to the value that goes into the "city" parameter.
 */
public class RefineSettings {
	private final Map<String, RefineOption> options = new HashMap<String, RefineOption>();

	public RefineSettings(com.lorranix.android.xml.RefineSettings settings) {
		if (settings.getCountryList() != null && settings.getCountryList().getCountryList() != null) {
			RefineOption countries = new RefineOption();
			for (Country c : settings.getCountryList().getCountryList()) {
				countries.getMap().put(c.getCode(), c.getName());
			}
			options.put("COUNTRY", countries);
		}
		RefineOptions cityGroup = settings.getRefineOption("CITY");
		if (cityGroup != null && cityGroup.getRefineOptionList() != null) {
			RefineOption cities = new RefineOption();
			for (com.lorranix.android.xml.RefineOption city : cityGroup.getRefineOptionList()) {
				cities.getMap().put(city.getDisplayValue(), city.getValue());
			}
			options.put("CITY", cities);
		}
	}

	public RefineOption getRefineOption(String key) {
		return options.get(key);
	}
}
