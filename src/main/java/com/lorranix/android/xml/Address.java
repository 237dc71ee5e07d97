package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An address as one line of text; handed back by voice input as the RETPARAM extra.
 */
@Root(strict = false)
public class Address implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "displayAddress", required = false)
	protected String displayAddress;

	public Address()
	{
	}

	public Address(String displayAddress)
	{
		this.displayAddress = displayAddress;
	}

	public String getDisplayAddress()
	{
		return displayAddress;
	}

	@Override
	public String toString()
	{
		return displayAddress;
	}
}
