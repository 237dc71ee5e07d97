/*
 * Holds the Simple XML list of "address" entries; the element is optional, so the list may be
 * null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The addresses an ambiguous address search could mean.
 */
@Root(strict = false)
public class Addresses implements Serializable
{
	private static final long serialVersionUID = 1L;

	@ElementList(inline = true, entry = "address", required = false)
	protected List<Address> addresses;

	public Addresses()
	{
	}

	public Addresses(Addresses toCopy)
	{
		// The copy gets its own list holding the same Address objects, and a null list stays null.
		if (toCopy.addresses != null)
			this.addresses = new ArrayList<Address>(toCopy.addresses);
	}
}
