package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Text and link to share about a listing (e.g. its open house).
 */
@Root(strict = false)
public class Share
{
	@Element(name = "message", required = false)
	protected String message;
	@Element(name = "url", required = false)
	protected String url;

	public String getMessage()
	{
		return message;
	}

	public String getUrl()
	{
		return url;
	}
}
