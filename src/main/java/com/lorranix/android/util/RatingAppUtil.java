/*
 * Keeps a per-version login count in the private "saprefs" preferences. handleAppVersionChange
 * resets the count to 0 whenever the stored version differs, so calling it before updateLoginCount
 * makes each login count toward the current version.
 */
package com.lorranix.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the logins of the installed app version; the count starts again when the version changes.
 */
public class RatingAppUtil {
	private static final String PREFS = "saprefs";
	private static final String LOGIN_COUNT = "logincount";
	private static final String RATING_VERSION = "ratingappversion";

	public static int getLoginCount(Context ctx) {
		return prefs(ctx).getInt(LOGIN_COUNT, 0);
	}

	public static void updateLoginCount(Context ctx) {
		// Reads the current count, which is 0 when none is stored, then writes it plus one
		// synchronously with commit, so the first call stores 1.
		prefs(ctx).edit().putInt(LOGIN_COUNT, getLoginCount(ctx) + 1).commit();
	}

	public static void handleAppVersionChange(Context ctx) {
		String version = ProjectUtil.getAppVersion(ctx);
		SharedPreferences p = prefs(ctx);
		// A null version changes nothing. On the first run no version is stored yet, so the count
		// is set to 0 and the version is saved.
		if (version != null && !version.equals(p.getString(RATING_VERSION, null))) {
			p.edit().putString(RATING_VERSION, version).putInt(LOGIN_COUNT, 0).commit();
		}
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
