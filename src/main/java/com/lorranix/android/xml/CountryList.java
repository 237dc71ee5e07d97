/*
 * Lists the countries offered for search, read from name and label attributes and from country
 * elements placed inline under it. getCountryByCode scans that list case-insensitively and returns
 * the first match, so with duplicate codes later entries are never returned. A missing list, a
 * null code or no match all give null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The countries to search in; name is the request parameter the chosen code goes into.
 */
@Root(strict = false)
public class CountryList implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Attribute(name = "name", required = false)
	protected String name;
	@Attribute(name = "label", required = false)
	protected String label;
	@ElementList(inline = true, entry = "country", required = false)
	protected List<Country> countryList;

	public String getName()
	{
		return name;
	}

	public String getLabel()
	{
		return label;
	}

	public List<Country> getCountryList()
	{
		return countryList;
	}

	public Country getCountryByCode(String code)
	{
		if (countryList != null)
			for (Country c : countryList)
				if (c.getCode() != null && c.getCode().equalsIgnoreCase(code))
					return c;
		return null;
	}
}
