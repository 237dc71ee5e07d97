/*
 * Holds one saved favorite: its user-facing name, applicationType, the nested listing, its photo
 * and its alert settings. name and notificationSettings have setters, so a caller can rename the
 * item or replace its alerts on the same object; the listing and photo have none. All elements are
 * optional, so prop, image or notificationSettings may be null.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A listing the user saved: its name, the listing (prop), its photo and alert settings.
 */
@Root(strict = false)
public class SavedProperty implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "name", required = false)
	protected String name;
	@Element(name = "applicationType", required = false)
	protected String applicationType;
	@Element(name = "prop", required = false)
	protected Property prop;
	@Element(name = "image", required = false)
	protected Image image;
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

	public String getApplicationType()
	{
		return applicationType;
	}

	public Property getProp()
	{
		return prop;
	}

	public Image getImage()
	{
		return image;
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
