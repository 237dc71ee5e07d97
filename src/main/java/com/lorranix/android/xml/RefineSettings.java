package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Search options: the groups of choices (refineOptions, found by their type) and the countries
 * with their provinces and cities. Travels inside a MenuItem as an intent extra.
 */
@Root(strict = false)
public class RefineSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "title", required = false)
	protected String title;
	@Element(name = "countryList", required = false)
	protected CountryList countryList;
	@ElementList(inline = true, entry = "refineOptions", required = false)
	protected List<RefineOptions> refineOptions;

	public String getTitle()
	{
		return title;
	}

	public CountryList getCountryList()
	{
		return countryList;
	}

	public List<RefineOptions> getRefineOptions()
	{
		return refineOptions;
	}

	/**
	 * The group whose type is the key (DATA_TYPE, STATUS, MIN_PRICE …), or null.
	 */
	public RefineOptions getRefineOption(String key)
	{
		if (refineOptions != null)
			for (RefineOptions ro : refineOptions)
				if (key != null && key.equalsIgnoreCase(ro.getType()))
					return ro;
		return null;
	}
}
