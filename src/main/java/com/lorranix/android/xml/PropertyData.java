package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Root;

/**
 * The listing's raw data block (propertyData), kept with the model.Property it came with.
 */
@Root(strict = false)
public class PropertyData implements Serializable
{
	private static final long serialVersionUID = 1L;
}
