/*
 * Root XML object holding an optional interstitial splash image, login splash image and top-level
 * menu, each bound from its own element and null when that element is absent.
 */
package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class MainMenu implements Serializable{

	private static final long serialVersionUID = -6513649193731035664L;

	@Element(name = "interstitialSplashImage", required = false)
	protected InterstitialSplashImage interstitialSplashImage;
	@Element(name = "loginSplashImage", required = false)
	protected LoginSplashImage loginSplashImage;
	@Element(name = "menu", required = false)
	protected Menu menu;

	/**
	 * Not annotated for XML, so the document never sets it; it starts true, changes only through
	 * setVirgin, and is kept by Java serialization.
	 */
	private boolean virgin=true;
	
	
	public boolean isVirgin()
	{
		return virgin;
	}
	public void setVirgin(boolean virgin)
	{
		this.virgin = virgin;
	}
	public LoginSplashImage getLoginSplashImage()
	{
		return loginSplashImage;
	}
	public void setLoginSplashImage(LoginSplashImage loginSplashImage)
	{
		this.loginSplashImage = loginSplashImage;
	}
	public InterstitialSplashImage getInterstitialSplashImage()
	{
		return interstitialSplashImage;
	}
	public void setInterstitialSplashImage(InterstitialSplashImage interstitialSplashImage)
	{
		this.interstitialSplashImage = interstitialSplashImage;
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
