/*
 * Holds the branding part of the login reply as mapped by Simple XML. Every element is optional
 * and unknown ones are ignored, so an absent string stays null and an absent brandLevel stays 0.
 * The getters return the stored fields unchanged and check nothing, colours included. Contact
 * details sit in a nested ContactInfo beside the brand's own phone and email.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The brand of the login reply (brinfo): name, level, contact data, colours as #RRGGBB strings
 * and the master (header) image.
 */
@Root(strict = false)
public class BrandingInfo implements Serializable
{
	/**
	 * The fixed value lets a serialized instance still read back after fields are added to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	@Element(name = "name", required = false)
	protected String name;
	/** 1 = lead looked up by position, 4 = agent, anything else = brand header image. */
	@Element(name = "brandLevel", required = false)
	protected int brandLevel;
	@Element(name = "brandNumber", required = false)
	protected String brandNumber;
	@Element(name = "phone", required = false)
	protected String phone;
	@Element(name = "email", required = false)
	protected String email;
	/**
	 * The colour fields hold text exactly as received, and nothing here verifies the #RRGGBB form.
	 * A missing colour element leaves its field null, which every caller has to allow for.
	 */
	@Element(name = "splashBackgroundColor", required = false)
	protected String splashBackgroundColor;
	@Element(name = "highlightedColor", required = false)
	protected String highlightedColor;
	@Element(name = "headerColor", required = false)
	protected String headerColor;
	@Element(name = "headerTextColor", required = false)
	protected String headerTextColor;
	@Element(name = "textColor", required = false)
	protected String textColor;
	@Element(name = "textColor2", required = false)
	protected String textColor2;
	@Element(name = "backgroundColor", required = false)
	protected String backgroundColor;
	@Element(name = "backgroundColor2", required = false)
	protected String backgroundColor2;
	@Element(name = "buttonsColor", required = false)
	protected String buttonsColor;
	@Element(name = "buttonsTextColor", required = false)
	protected String buttonsTextColor;
	@Element(name = "masterImage", required = false)
	protected BrandInfoImage masterImage;
	@Element(name = "contactInfo", required = false)
	protected ContactInfo contactInfo;

	public String getName()
	{
		return name;
	}

	public int getBrandLevel()
	{
		// Returns 0 when the element was absent, and by the rule on the field a 0 selects the
		// brand header image.
		return brandLevel;
	}

	public String getBrandNumber()
	{
		return brandNumber;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getEmail()
	{
		return email;
	}

	public String getSplashBackgroundColor()
	{
		return splashBackgroundColor;
	}

	public String getHighlightedColor()
	{
		return highlightedColor;
	}

	public String getHeaderColor()
	{
		return headerColor;
	}

	public String getHeaderTextColor()
	{
		return headerTextColor;
	}

	public String getTextColor()
	{
		return textColor;
	}

	public String getTextColor2()
	{
		return textColor2;
	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public String getBackgroundColor2()
	{
		return backgroundColor2;
	}

	public String getButtonsColor()
	{
		return buttonsColor;
	}

	public String getButtonsTextColor()
	{
		return buttonsTextColor;
	}

	public BrandInfoImage getMasterImage()
	{
		return masterImage;
	}

	public ContactInfo getContactInfo()
	{
		return contactInfo;
	}
}
