/*
 * Maps the listing inside a saved favorite onto plain strings for the address, distance and type,
 * and onto four nested objects: DisplayAttributes for formatted values, Courtesy for the listing
 * source, PropertyDetail reaching the Disclaimer and its logo, and Indicators holding the badges.
 * Each element is optional, so any getter may return null, nested ones included. Callers must
 * check each step before chaining, as in getDetails().getDisclaimer().getLogo().
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A listing as the server describes it (the prop of a SavedProperty); not model.Property.
 */
@Root(strict = false)
public class Property implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "propId", required = false)
	protected String propId;
	@Element(name = "street", required = false)
	protected String street;
	@Element(name = "city", required = false)
	protected String city;
	@Element(name = "state", required = false)
	protected String state;
	@Element(name = "zip", required = false)
	protected String zip;
	/**
	 * Distance is stored as the text the server sends; no unit handling or number parsing happens
	 * here.
	 */
	@Element(name = "distance", required = false)
	protected String distance;
	@Element(name = "applicationType", required = false)
	protected String applicationType;
	@Element(name = "displayAttributes", required = false)
	protected DisplayAttributes displayAttributes;
	@Element(name = "courtesy", required = false)
	protected Courtesy courtesy;
	@Element(name = "details", required = false)
	protected PropertyDetail details;
	@Element(name = "indicators", required = false)
	protected Indicators indicators;

	public String getPropId()
	{
		return propId;
	}

	public String getStreet()
	{
		return street;
	}

	public String getCity()
	{
		return city;
	}

	public String getState()
	{
		return state;
	}

	public String getZip()
	{
		return zip;
	}

	public String getDistance()
	{
		return distance;
	}

	public String getApplicationType()
	{
		return applicationType;
	}

	public DisplayAttributes getDisplayAttributes()
	{
		return displayAttributes;
	}

	public Courtesy getCourtesy()
	{
		return courtesy;
	}

	public PropertyDetail getDetails()
	{
		return details;
	}

	public Indicators getIndicators()
	{
		return indicators;
	}
}
