package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The badges of a listing (new listing, price change, open house).
 */
@Root(strict = false)
public class Indicators implements Serializable
{
	private static final long serialVersionUID = 1L;

	@ElementList(inline = true, entry = "indicator", required = false)
	protected List<Indicator> indicators;

	public List<Indicator> getIndicators()
	{
		return indicators;
	}
}
