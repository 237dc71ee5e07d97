/*
 * Holds the contact person's name, phone, email and photo from the login reply; each element is
 * optional and stays null when absent.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The agent or office to contact (brinfo/contactInfo).
 */
@Root(strict = false)
public class ContactInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Element(name = "name", required = false)
	protected String name;
	@Element(name = "phone", required = false)
	protected String phone;
	@Element(name = "email", required = false)
	protected String email;
	/**
	 * The photo is a nested Image element rather than text, and it is null when the reply carries
	 * no agentPhoto.
	 */
	@Element(name = "agentPhoto", required = false)
	protected Image agentPhoto;

	public String getName()
	{
		return name;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getEmail()
	{
		return email;
	}

	public Image getAgentPhoto()
	{
		return agentPhoto;
	}
}
