/*
 * Holds a saved item's alert settings, read from XML and changed afterwards through setters. The
 * instant, daily and weekly flags are independent booleans, and nothing here stops more than one
 * from being true. delivery and notificationMethod start as empty strings, so a reply without
 * those elements still yields non-null values. The other two strings stay null when absent.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Alert settings of a saved item: how often, how delivered (comma list of email, push, sms),
 * for what (comma list of price_change, open_house, off_market), and its subscription id.
 */
@Root(strict = false)
public class NotificationSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "instant", required = false)
	protected boolean instant;
	@Element(name = "daily", required = false)
	protected boolean daily;
	@Element(name = "weekly", required = false)
	protected boolean weekly;
	@Element(name = "active", required = false)
	protected boolean active;
	/**
	 * The empty default remains when the element is missing, because the parser sets only the
	 * fields whose elements it finds.
	 */
	@Element(name = "delivery", required = false)
	protected String delivery = "";
	@Element(name = "notificationMethod", required = false)
	protected String notificationMethod = "";
	@Element(name = "notificationSubscriptionSnowflake", required = false)
	protected String notificationSubscriptionSnowflake;
	@Element(name = "subscriptionName", required = false)
	protected String subscriptionName;

	/**
	 * The explicit no-argument constructor lets callers build settings from scratch, and lets the
	 * parser instantiate the class.
	 */
	public NotificationSettings()
	{
	}

	public boolean isInstant()
	{
		return instant;
	}

	public void setInstant(boolean instant)
	{
		this.instant = instant;
	}

	public boolean isDaily()
	{
		return daily;
	}

	public void setDaily(boolean daily)
	{
		this.daily = daily;
	}

	public boolean isWeekly()
	{
		return weekly;
	}

	public void setWeekly(boolean weekly)
	{
		this.weekly = weekly;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getDelivery()
	{
		return delivery;
	}

	public void setDelivery(String delivery)
	{
		this.delivery = delivery;
	}

	public String getNotificationMethod()
	{
		return notificationMethod;
	}

	public void setNotificationMethod(String notificationMethod)
	{
		this.notificationMethod = notificationMethod;
	}

	public String getNotificationSubscriptionSnowflake()
	{
		return notificationSubscriptionSnowflake;
	}

	public void setNotificationSubscriptionSnowflake(String notificationSubscriptionSnowflake)
	{
		this.notificationSubscriptionSnowflake = notificationSubscriptionSnowflake;
	}

	public void setSubscriptionName(String subscriptionName)
	{
		this.subscriptionName = subscriptionName;
	}
}
