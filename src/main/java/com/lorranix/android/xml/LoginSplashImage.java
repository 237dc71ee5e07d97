/*
 * Full-screen splash image sized DEVICE_HEIGHT by DEVICE_WIDTH and marked CacheEnable, so its
 * bitmap goes through the database cache in getImageBitMap.
 */
package com.lorranix.android.xml;

import com.lorranix.android.util.ProjectUtil;

import org.simpleframework.xml.Element;

public class LoginSplashImage extends Image implements CacheEnable
{

	private static final long serialVersionUID = 7904743945872889632L;
	public static final int LOGIN_SPLASH_TYPE = 13;
	
	public LoginSplashImage()
	{
		super(LOGIN_SPLASH_TYPE);
		setImageHeight(ProjectUtil.DEVICE_HEIGHT);
		setImageWidth(ProjectUtil.DEVICE_WIDTH);
	}
	@Override
	@Element(data = false, name = "imageUrl", required = false)
	public void setImageURL(String imageURL)
	{
		this.imageURL = (imageURL != null) ? imageURL.trim() : null;
		
		
	}
}
