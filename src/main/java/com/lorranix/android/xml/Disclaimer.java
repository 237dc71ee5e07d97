package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The listing source's disclaimer: its logo, and whether lists must show that logo.
 */
@Root(strict = false)
public class Disclaimer implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "logo", required = false)
	protected Image logo;
	@Element(name = "logoInSearchResult", required = false)
	protected boolean logoInSearchResult;

	public Image getLogo()
	{
		return logo;
	}

	public boolean isLogoInSearchResult()
	{
		return logoInSearchResult;
	}
}
