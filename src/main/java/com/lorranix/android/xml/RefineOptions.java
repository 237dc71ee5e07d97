package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One group of search choices: type identifies it, name is the request parameter it sets, label
 * is shown, inputType says how it is picked (LOCATION, MULTI-SELECT, SINGLE-SELECT, RANGE).
 */
@Root(strict = false)
public class RefineOptions implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Attribute(name = "type", required = false)
	protected String type;
	@Attribute(name = "name", required = false)
	protected String name;
	@Attribute(name = "label", required = false)
	protected String label;
	@Attribute(name = "inputType", required = false)
	protected String inputType;
	@Attribute(name = "selectedIndex", required = false)
	protected int selectedIndex;
	@ElementList(inline = true, entry = "refineOption", required = false)
	protected List<RefineOption> refineOptionList;

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getLabel()
	{
		return label;
	}

	public String getInputType()
	{
		return inputType;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public List<RefineOption> getRefineOptionList()
	{
		return refineOptionList;
	}

	/**
	 * Index of the option whose value is the key, -1 when there is none.
	 */
	public int getIndexForKey(String key)
	{
		if (refineOptionList != null)
			for (int i = 0; i < refineOptionList.size(); i++)
				if (refineOptionList.get(i).getValue() != null && refineOptionList.get(i).getValue().equalsIgnoreCase(key))
					return i;
		return -1;
	}
}
