/*
 * One menu entry bound from XML through Simple field annotations: mostly optional strings, plus
 * two image objects, attribute flags and an optional nested Menu that makes the entry a group. In
 * Menu.getMenuItemsBySegment a group contributes only its children, and only leaf entries are
 * matched by segment.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class MenuItem implements Serializable
{

	private static final long serialVersionUID = 1L;
	/**
	 * The XML element named image binds to the IconImage field icon, while the element named icon
	 * binds to the MenuImage field image; the names are crossed between XML and Java.
	 */
	@Element(data = false, name = "image", required = false)
	protected IconImage icon;
	@Element(data = false, name = "menuId", required = false)
	protected String menuId;
	@Element(data = false, name = "shortName", required = false)
	protected String shortName;
	@Element(data = false, name = "name", required = false)
	protected String name;

	@Element(data = false, name = "parameters", required = false)
	protected String parameters;
	@Element(data = false, name = "dataType", required = false)
	protected String dataType;
	@Element(data = false, name = "webView", required = false)
	protected String webView;
	@Element(data = false, name = "icon", required = false)
	protected MenuImage image;
	@Element(data = false, name = "type", required = false)
	protected String menuType;

	/**
	 * A non-null nested menu makes this item a group whose own segment is ignored.
	 */
	@Element(data = false, name = "menu", required = false)
	protected Menu menu;

	/**
	 * Primitive, so an absent authenticate attribute leaves it false.
	 */
	@Attribute(name = "authenticate", required = false)
	protected boolean authenticate;
	/**
	 * Matched by substring in Menu.getMenuItemsBySegment, so one value can contain several segment
	 * codes.
	 */
	@Attribute(name = "segment", required = false)
	protected String segment;
	

	@Element(data = false, name = "refineSettings", required = false )
	protected RefineSettings refineSettings;
	
	public RefineSettings getRefineSettings()
	{
		return refineSettings;
	}

	public void setRefineSettings(RefineSettings refineSettings)
	{
		this.refineSettings = refineSettings;
	}
	
	public String getSegment()
	{
		return segment;
	}

	public void setSegment(String segment)
	{
		this.segment = segment;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public String getParameters()
	{
		return parameters;
	}

	public void setParameters(String parameters)
	{
		this.parameters = parameters;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public String getWebView()
	{
		return webView;
	}

	public void setWebView(String webView)
	{
		this.webView = webView;
	}

	public String getMenuType()
	{
		return menuType;
	}

	public String getMenuId()
	{
		return menuId;
	}

	public void setMenuId(String menuId)
	{
		this.menuId = menuId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getShortName()
	{
		return shortName;
	}

	public void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	public MenuImage getImage()
	{
		return image;
	}

	public void setImage(MenuImage image)
	{
		this.image = image;
	}

	public IconImage getIcon()
	{
		return icon;
	}

	public void setIcon(IconImage icon)
	{
		this.icon = icon;
	}

	/**
	 * Returns the same menuType string as getMenuType.
	 */
	public String geMenutType()
	{
		return menuType;
	}

	public void setMenuType(String type)
	{
		this.menuType = type;
	}

	public Menu getMenu()
	{
		return menu;
	}

	public void setMenu(Menu menu)
	{
		this.menu = menu;
	}

}
