package com.lorranix.android.xml;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * The app's settings from the login reply: entry elements, key attribute, value as text.
 */
@Root(strict = false)
public class AppConfig
{
	@ElementMap(entry = "entry", key = "key", attribute = true, inline = true, required = false)
	protected Map<String, String> values = new HashMap<String, String>();

	public AppConfig()
	{
	}

	/**
	 * The value for the key, or null when the server sent none.
	 */
	public String getValue(String key)
	{
		return values != null ? values.get(key) : null;
	}
}
