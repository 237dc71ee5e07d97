package com.lorranix.android.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Whether the login reply belongs to a signed-in (pro) session.
 */
@Root(strict = false)
public class Authenticate
{
	@Element(name = "authenticated", required = false)
	protected boolean authenticated;

	public boolean isAuthenticated()
	{
		return authenticated;
	}
}
