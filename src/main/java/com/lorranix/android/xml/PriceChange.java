package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A price change: the price before, the change in percent, and its direction (U up, D down).
 */
@Root(strict = false)
public class PriceChange implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "previousPrice", required = false)
	protected String previousPrice;
	@Element(name = "percentChange", required = false)
	protected String percentChange;
	@Element(name = "changeDirection", required = false)
	protected String changeDirection;

	public String getPreviousPrice()
	{
		return previousPrice;
	}

	public String getPercentChange()
	{
		return percentChange;
	}

	public String getChangeDirection()
	{
		return changeDirection;
	}
}
