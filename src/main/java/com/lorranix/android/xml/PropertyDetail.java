package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Details of a listing that go with it into lists: its disclaimer.
 */
@Root(strict = false)
public class PropertyDetail implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "disclaimer", required = false)
	protected Disclaimer disclaimer;

	public Disclaimer getDisclaimer()
	{
		return disclaimer;
	}
}
