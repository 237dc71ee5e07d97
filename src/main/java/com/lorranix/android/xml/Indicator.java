package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One badge: type NL (new listing), PR (price change, with pchange) or OH (open house, with its
 * schedules), and the message shown.
 */
@Root(strict = false)
public class Indicator implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "type", required = false)
	protected String type;
	@Element(name = "message", required = false)
	protected String message;
	@Element(name = "pchange", required = false)
	protected PriceChange pchange;
	@ElementList(name = "schedules", entry = "schedule", required = false)
	protected List<OpenHouseSchedules> schedules;

	public String getType()
	{
		return type;
	}

	public String getMessage()
	{
		return message;
	}

	public PriceChange getPchange()
	{
		return pchange;
	}

	public List<OpenHouseSchedules> getSchedules()
	{
		return schedules;
	}
}
