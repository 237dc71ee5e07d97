/*
 * Holds a listing's values already formatted by the server. Every field except the listing number
 * is a String kept exactly as sent, with no parsing into numbers, so a price range or a blank
 * value passes through unchanged. The listing number is a nested ListingId element. All elements
 * are optional and unknown ones are ignored, so absent fields stay null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A listing's values as they are shown: price, beds, baths, sizes, status and listing number.
 */
@Root(strict = false)
public class DisplayAttributes implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "displayPrice", required = false)
	protected String displayPrice;
	@Element(name = "beds", required = false)
	protected String beds;
	@Element(name = "baths", required = false)
	protected String baths;
	/**
	 * Full and half bath counts arrive separately from baths; nothing here derives one from the
	 * others or checks that they agree.
	 */
	@Element(name = "fullbaths", required = false)
	protected String fullbaths;
	@Element(name = "halfbaths", required = false)
	protected String halfbaths;
	@Element(name = "sqft", required = false)
	protected String sqft;
	@Element(name = "acres", required = false)
	protected String acres;
	@Element(name = "listingstatus", required = false)
	protected String listingstatus;
	@Element(name = "listingid", required = false)
	protected ListingId listingid;

	public String getDisplayPrice()
	{
		return displayPrice;
	}

	public String getBeds()
	{
		return beds;
	}

	public String getBaths()
	{
		return baths;
	}

	public String getFullbaths()
	{
		return fullbaths;
	}

	public String getHalfbaths()
	{
		return halfbaths;
	}

	public String getSqft()
	{
		return sqft;
	}

	public String getAcres()
	{
		return acres;
	}

	public String getListingstatus()
	{
		return listingstatus;
	}

	public ListingId getListingid()
	{
		return listingid;
	}
}
