/*
 * Holds a saved search as the server returns it. areaInfo and searchInfo are plain descriptive
 * strings, so this class does not carry the search's filters as structured values. Only name and
 * notificationSettings have setters. Every element is optional, so notificationSettings may be
 * null when the reply omits it.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A search the user saved: its name, where it searches (areaInfo), the filters in words
 * (searchInfo) and alert settings.
 */
@Root(strict = false)
public class SavedSearch implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "name", required = false)
	protected String name;
	@Element(name = "areaInfo", required = false)
	protected String areaInfo;
	@Element(name = "searchInfo", required = false)
	protected String searchInfo;
	@Element(name = "applicationType", required = false)
	protected String applicationType;
	@Element(name = "notificationSettings", required = false)
	protected NotificationSettings notificationSettings;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAreaInfo()
	{
		return areaInfo;
	}

	public String getSearchInfo()
	{
		return searchInfo;
	}

	public String getApplicationType()
	{
		return applicationType;
	}

	public NotificationSettings getNotificationSettings()
	{
		return notificationSettings;
	}

	public void setNotificationSettings(NotificationSettings notificationSettings)
	{
		this.notificationSettings = notificationSettings;
	}
}
