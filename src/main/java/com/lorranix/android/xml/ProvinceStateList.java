/*
 * Groups a country's provinces or states, read from name and label attributes and from inline
 * provienceState elements. The entry name must match that spelling in the XML, or no entries are
 * parsed and the list stays null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The provinces or states of a country; name is the request parameter the chosen code goes into.
 */
@Root(strict = false)
public class ProvinceStateList implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Attribute(name = "name", required = false)
	protected String name;
	@Attribute(name = "label", required = false)
	protected String label;
	@ElementList(inline = true, entry = "provienceState", required = false)
	protected List<ProvienceState> provienceList;

	public String getName()
	{
		return name;
	}

	public String getLabel()
	{
		return label;
	}

	public List<ProvienceState> getProvienceList()
	{
		return provienceList;
	}

	/**
	 * Scans case-insensitively by code and returns the first match. A missing list, a null code or
	 * no match gives null; for example, code "on" finds an entry whose code is "ON".
	 */
	public ProvienceState getProvienceByCode(String code)
	{
		if (provienceList != null)
			for (ProvienceState p : provienceList)
				if (p.getCode() != null && p.getCode().equalsIgnoreCase(code))
					return p;
		return null;
	}
}
