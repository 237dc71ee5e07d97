/*
 * Holds one open-house entry as parsed by Simple XML. Every field is an optional element held as a
 * raw String, so startTime and endTime are not turned into dates here; a caller must parse the
 * yyyy-MM-dd HH:mm text itself. Missing elements leave their fields null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One open house: the text shown, start and end as yyyy-MM-dd HH:mm, type (B = broker open)
 * and remarks.
 */
@Root(strict = false)
public class OpenHouseSchedules implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "display", required = false)
	protected String display;
	@Element(name = "startTime", required = false)
	protected String startTime;
	@Element(name = "endTime", required = false)
	protected String endTime;
	@Element(name = "type", required = false)
	protected String type;
	@Element(name = "remarks", required = false)
	protected String remarks;

	public String getDisplay()
	{
		return display;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public String getType()
	{
		return type;
	}

	public String getRemarks()
	{
		return remarks;
	}
}
