package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The error part of a Response; callers write it fully qualified to keep it apart from
 * java.lang.Error.
 */
@Root(strict = false)
public class Error
{
	@Element(name = "errorMessage", required = false)
	protected String errorMessage;

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
