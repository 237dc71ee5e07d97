package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Whose listing it is, with its label, e.g. "Courtesy of" and the brokerage.
 */
@Root(strict = false)
public class Courtesy implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "label", required = false)
	protected String label;
	@Element(name = "value", required = false)
	protected String value;

	public String getLabel()
	{
		return label;
	}

	public String getValue()
	{
		return value;
	}
}
