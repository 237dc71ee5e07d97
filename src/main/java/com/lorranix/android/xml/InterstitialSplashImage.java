/*
 * Image subclass whose no-argument constructor passes INTERSTITIAL_SPLASH_TYPE, 12, to Image,
 * tagging every instance with that type.
 */
package com.lorranix.android.xml;

/**
 * Splash image shown between screens (mainMenu/interstitialSplashImage).
 */
public class InterstitialSplashImage extends Image
{
	private static final long serialVersionUID = 1L;
	public static final int INTERSTITIAL_SPLASH_TYPE = 12;

	public InterstitialSplashImage()
	{
		super(INTERSTITIAL_SPLASH_TYPE);
	}
}
