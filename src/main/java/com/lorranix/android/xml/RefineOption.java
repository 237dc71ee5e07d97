package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One choice of a RefineOptions group: the value sent, the text shown, and whether it starts
 * checked.
 */
@Root(strict = false)
public class RefineOption implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Attribute(name = "value", required = false)
	protected String value;
	@Attribute(name = "displayValue", required = false)
	protected String displayValue;
	@Attribute(name = "selected", required = false)
	protected boolean selected;

	public String getValue()
	{
		return value;
	}

	public String getDisplayValue()
	{
		return displayValue;
	}

	public boolean isSelected()
	{
		return selected;
	}

	/** The text list rows show. */
	@Override
	public String toString()
	{
		return displayValue;
	}
}
