/*
 * One level of a menu bound from inline menuItem elements. Items can hold nested menus, forming a
 * tree that getMenuItemsBySegment flattens. menuType and reorganizeDone are plain state and are
 * not read from XML.
 */
package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Menu implements Serializable
{
	public static final int MENU_TYPE_PLAIN = 0;
	public static final int MENU_TYPE_GROUP = 1;
	public static final String GRID_SEGMENT="1";
	public static final String FLYOUT_SEGMENT="2";
	
	private static final long serialVersionUID = 1L;

	@ElementList(inline = true, name = "menuItem")
	protected List<MenuItem> menuItems;

	private boolean reorganizeDone = false;
	protected int menuType = MENU_TYPE_PLAIN;  // By default Menu will be plain.

	public int getMenuType()
	{
		return menuType;
	}

	public void setMenuType(int menuType)
	{
		this.menuType = menuType;
	}
	
	public List<MenuItem> getMenuItems()
	{
		return menuItems;
	}

	/**
	 * Depth-first walk: an item with a sub-menu contributes only its matching children, never
	 * itself. A leaf is kept when its segment contains the argument as a substring, so "1,2"
	 * matches both GRID_SEGMENT and FLYOUT_SEGMENT. Returns null, not an empty list, when this
	 * level has no items.
	 */
	public List<MenuItem> getMenuItemsBySegment(String segment)
	{
		List<MenuItem> returnList = null;
		if (menuItems != null && menuItems.size() > 0)
		{
			returnList = new ArrayList<MenuItem>();
			for (MenuItem menuItem : menuItems)
			{
				if (menuItem.getMenu() != null)
				{
					List<MenuItem> sublist = menuItem.getMenu().getMenuItemsBySegment(segment);
					if (sublist != null)
					{
						returnList.addAll(sublist);
					}
				}
				else
				{
					String menuSegment = menuItem.getSegment();
					if(menuSegment!=null){
						if (menuSegment.contains(segment))
							returnList.add(menuItem);
					}
				}
			}
		}

		return returnList;
	}
	public void setMenuItems(List<MenuItem> menuItems)
	{
		this.menuItems = menuItems;
	}

	public void setReorganizeDone(boolean reorganizeDone)
	{
		this.reorganizeDone = reorganizeDone;
	}

	public boolean isReorganizeDone()
	{
		return reorganizeDone;
	}
}
