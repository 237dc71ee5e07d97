/*
 * Holds one province or state, read from code and name attributes and from city elements listed
 * inline under it. All parts are optional, so a province with no cities has a null list rather
 * than an empty one.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A province or state and its cities.
 */
@Root(strict = false)
public class ProvienceState implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Attribute(name = "code", required = false)
	protected String code;
	@Attribute(name = "name", required = false)
	protected String name;
	@ElementList(inline = true, entry = "city", required = false)
	protected List<String> cityList;

	public String getCode()
	{
		return code;
	}

	public String getName()
	{
		return name;
	}

	public List<String> getCityList()
	{
		return cityList;
	}
}
