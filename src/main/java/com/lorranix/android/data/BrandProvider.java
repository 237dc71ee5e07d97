package com.lorranix.android.data;

import android.content.Context;
import android.os.AsyncTask;

import com.lorranix.android.xml.LoginSplashImage;
import com.lorranix.android.xml.Response;

/**
 * Keeps the brand's login splash in the image cache: after a login it fetches the splash image
 * of the reply, in the background, when it is new or has changed.
 */
public class BrandProvider {
	private static BrandProvider instance;

	public static synchronized BrandProvider getInstance() {
		if (instance == null) {
			instance = new BrandProvider();
		}
		return instance;
	}

	public void updateLoginSplash(Context ctx) {
		SearchProvider server = SearchProvider.getInstance(ctx);
		Response login = server.getLoginServerResp();
		final LoginSplashImage splash = login != null && login.getMainMenu() != null
				? login.getMainMenu().getLoginSplashImage() : null;
		if (splash == null) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				splash.getImageBitMap(true);
				return null;
			}
		}.execute();
	}
}
