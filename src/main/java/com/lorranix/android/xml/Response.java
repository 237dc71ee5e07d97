/*
 * Maps the root response element. Non-strict parsing skips any child that is not mapped here
 * rather than failing, and every getter returns null when its element was absent. Unlike most
 * payload classes in this package, Response, Error and Share are not Serializable, so they cannot
 * be put into an intent extra as they are.
 */
package com.lorranix.android.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The document every XML action answers with. Each child is optional: a reply carries only the
 * parts its action fills, and an error reply carries error alone.
 */
@Root(name = "response", strict = false)
public class Response
{
	@Element(name = "guid", required = false)
	protected String guid;
	@Element(name = "message", required = false)
	protected String message;
	/**
	 * Resolves to this package's Error class, which shadows java.lang.Error inside this file.
	 */
	@Element(name = "error", required = false)
	protected Error error;
	@Element(name = "authenticate", required = false)
	protected Authenticate authenticate;
	@Element(name = "appConfig", required = false)
	protected AppConfig appConfig;
	@Element(name = "brinfo", required = false)
	protected BrandingInfo brinfo;
	@Element(name = "mainMenu", required = false)
	protected MainMenu mainMenu;
	@Element(name = "refineSettings", required = false)
	protected RefineSettings refineSettings;
	@Element(name = "share", required = false)
	protected Share share;
	/** The favorites list of the guid (GetFavorites.action). */
	@ElementList(name = "savedProperties", entry = "savedProperty", required = false)
	protected List<SavedProperty> savedProperties;
	/**
	 * Like savedProperties, this is a wrapped list: savedSearch entries sit inside one
	 * savedSearches element, and a reply without that wrapper leaves the field null.
	 */
	@ElementList(name = "savedSearches", entry = "savedSearch", required = false)
	protected List<SavedSearch> savedSearches;

	public String getGuid()
	{
		return guid;
	}

	public String getMessage()
	{
		return message;
	}

	public Error getError()
	{
		return error;
	}

	public Authenticate getAuthenticate()
	{
		return authenticate;
	}

	public AppConfig getAppConfig()
	{
		return appConfig;
	}

	public BrandingInfo getBrinfo()
	{
		return brinfo;
	}

	public MainMenu getMainMenu()
	{
		return mainMenu;
	}

	public RefineSettings getRefineSettings()
	{
		return refineSettings;
	}

	public Share getShare()
	{
		return share;
	}

	public List<SavedProperty> getSavedProperties()
	{
		return savedProperties;
	}

	public List<SavedSearch> getSavedSearches()
	{
		return savedSearches;
	}
}
