/*
 * Holds one country read by Simple XML from its code and name attributes, plus either a nested
 * provinceStateList element or city elements sitting directly under it. Every part is optional and
 * parsing is non-strict. Unknown children are skipped, and missing ones leave their fields null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A country (code as in the flag asset name), with either provinces or cities directly.
 */
@Root(strict = false)
public class Country implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Attribute(name = "code", required = false)
	protected String code;
	@Attribute(name = "name", required = false)
	protected String name;
	@Element(name = "provinceStateList", required = false)
	protected ProvinceStateList provinceStateList;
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

	public ProvinceStateList getProvinceStateList()
	{
		return provinceStateList;
	}

	public List<String> getCityList()
	{
		return cityList;
	}
}
