package com.lorranix.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lorranix.android.AppLauncher;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.LogProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SAWebView;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.search.contact.ContactFormT2;
import com.lorranix.android.search.contact.ContactFormT5;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.Response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * App-wide helpers: the saprefs preferences, device facts and sizes, dialogs, the screens the app
 * opens by intent-filter action or class name, the search that opens the results, and contacting
 * the agent (call, e-mail, text, contact form).
 */
public class ProjectUtil {
	/** The preferences file of the app (TrackingReceiver writes the install referrer to it too). */
	private static final String PREFS_FILE_NAME = "saprefs";
	/** Application types of a search; their index is the int app type and the area view data type. */
	private static final String[] APP_TYPES = { "FOR_SALE", "FOR_RENT", "RECENTLY_SOLD" };
	private static final String[] APP_TYPE_TITLES = { "For Sale", "For Rent", "Sold" };
	private static final int RESULTS_PER_PAGE = 25;
	private static final String TERMS_OF_USE = "The listings, prices and other information in this app are provided "
			+ "for your personal, non-commercial use and are deemed reliable but not guaranteed. Your searches, saved "
			+ "favorites and contact requests are sent to our servers and to the agent you contact. By tapping Accept "
			+ "you agree to these terms of use.";

	public static AppConfig APP_CONFIG;
	public static Context appContext;
	public static int DEVICE_HEIGHT;
	public static int DEVICE_WIDTH;
	public static double SCREE_SIZE_IN_INCHES;
	public static String SCHEMA_VERSION;
	public static boolean isRateDialogueShown;
	public static Bitmap NO_PHOTO;
	public static Bitmap RES_DOWNLOADING;
	/** The place whose area the area view shows. */
	public static SALocation saLocation = new SALocation();

	private static int menuIconSize = 48;
	private static int headerHeight = 56;
	private static int propertyIconSize = 80;
	private static int propertyListFontHeight = 12;
	private static int brLogoHeight = 24;
	private static int brLogoWidth = 80;
	private static int areaViewDataType;
	private static String sigAppId;

	/** Street, zip, city and state of the place the area view is about. */
	public static class SALocation {
		private String street, zip, city, state;

		public void setStreet(String street) { this.street = street; }
		public void setZip(String zip) { this.zip = zip; }
		public void setCity(String city) { this.city = city; }
		public void setState(String state) { this.state = state; }
	}

	public static void initApp(Activity act) {
		appContext = act.getApplicationContext();
	}

	/**
	 * Sizes of the images the server is asked for, by home template: the 2x3 grid of template 5
	 * has the biggest menu icons, the lists of templates 4 and 7 the smallest.
	 */
	public static void initilizeSize(String homeTemplate) {
		int icon = "5".equals(homeTemplate) ? 64 : "8".equals(homeTemplate) ? 48 : 36;
		menuIconSize = getPixels(icon);
		headerHeight = getPixels(56);
		propertyIconSize = getPixels(80);
		brLogoHeight = getPixels(24);
		brLogoWidth = getPixels(80);
	}

	public static int getMenuIconSize() { return menuIconSize; }

	public static int getHeaderHeight() { return headerHeight; }

	public static int getPropertyIconSize() { return propertyIconSize; }

	public static int getPropertyListFontHeight() { return propertyListFontHeight; }

	/** The size parameters of a brokerage logo image URL. */
	public static String getBRLogoSize() {
		return "&height=" + brLogoHeight + "&width=" + brLogoWidth;
	}

	public static int getPixels(float dp) {
		Resources res = appContext != null ? appContext.getResources() : Resources.getSystem();
		return Math.round(dp * res.getDisplayMetrics().density);
	}

	// ------------------------------------------------------------------ preferences

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String readPrefStringParam(Context ctx, String key) {
		return prefs(ctx).getString(key, null);
	}

	public static int readPrefIntParam(Context ctx, String key) {
		return readPrefIntParam(ctx, key, 0);
	}

	public static int readPrefIntParam(Context ctx, String key, int defaultValue) {
		return prefs(ctx).getInt(key, defaultValue);
	}

	/** False when the value was never stored. */
	public static Boolean readPrefBoolParam(Context ctx, String key) {
		return prefs(ctx).getBoolean(key, false);
	}

	public static void updatePrefStringParam(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static void updatePrefIntParam(Context ctx, String key, int value) {
		prefs(ctx).edit().putInt(key, value).commit();
	}

	public static void clearPrefParam(Context ctx, String key) {
		prefs(ctx).edit().remove(key).commit();
	}

	public static String getGuid(Context ctx) {
		return readPrefStringParam(ctx, "guid");
	}

	/** The stored input history ("userdata") as a list. */
	public static Collection<String> getCollectionRepresentation(String data) {
		List<String> list = new ArrayList<String>();
		try {
			JSONArray history = new JSONArray(data);
			for (int i = 0; i < history.length(); i++)
				list.add(history.getString(i));
		} catch (JSONException e) {
			CrashReporter.logCrashLyticsLog("Unreadable input history: " + data);
		}
		return list;
	}

	/** The input history in the form getCollectionRepresentation reads. */
	public static String getStringRepresentation(Collection<String> list) {
		return new JSONArray(list).toString();
	}

	// ------------------------------------------------------------------ device and app facts

	public static String getDeviceID(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			// No system id: one made for this installation, kept in the preferences.
			id = readPrefStringParam(ctx, "deviceid");
			if (id == null) {
				id = UUID.randomUUID().toString();
				updatePrefStringParam(ctx, "deviceid", id);
			}
		}
		return id;
	}

	/** The device's line number, or null when it is unknown or the phone permission is not granted. */
	public static String getPhoneNumber(Context ctx) {
		try {
			return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	/** The e-mail of the device's Google account, or null when it has none. */
	public static String getDeviceEmail(Context ctx) {
		Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : null;
	}

	private static PackageInfo packageInfo(Context ctx, int flags) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), flags);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getAppVersion(Context ctx) {
		return packageInfo(ctx, 0).versionName;
	}

	/** Whether this version code differs from the one stored by syncVersionCode. */
	public static boolean isNewVersion(Context ctx) {
		return readPrefIntParam(ctx, "versioncode", -1) != packageInfo(ctx, 0).versionCode;
	}

	public static void syncVersionCode(Context ctx) {
		updatePrefIntParam(ctx, "versioncode", packageInfo(ctx, 0).versionCode);
	}

	/**
	 * The app's signature id: the SHA-1 of its signing certificate in hex, or its package name
	 * when it carries no signature.
	 */
	public static void loadSigAppId(Context ctx) {
		Signature[] sigs = packageInfo(ctx, PackageManager.GET_SIGNATURES).signatures;
		sigAppId = ctx.getPackageName();
		if (sigs != null && sigs.length > 0) {
			try {
				StringBuilder sb = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-1").digest(sigs[0].toByteArray()))
					sb.append(String.format("%02x", b & 0xff));
				sigAppId = sb.toString();
			} catch (Exception e) {
				CrashReporter.logCrashLyticsLog("Signature id: " + CrashReporter.getStackTrace(e));
			}
		}
	}

	public static String getSignatureAppId(Context ctx) {
		if (sigAppId == null && ctx != null)
			loadSigAppId(ctx);
		return sigAppId;
	}

	public static String getAPIServiceURL(Context ctx) {
		return ctx.getString(R.string.api_service_url);
	}

	/** The country of the location (upper-case ISO code), else of the network, else of the locale. */
	public static String getDeviceCountryCode(Context ctx, Location location) {
		String code = null;
		if (location != null && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(ctx, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (found != null && !found.isEmpty())
					code = found.get(0).getCountryCode();
			} catch (Exception e) {
				CrashReporter.logCrashLyticsLog("Geocoder: " + CrashReporter.getStackTrace(e));
			}
		}
		if (code == null || code.length() == 0)
			code = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
		if (code == null || code.length() == 0)
			code = Locale.getDefault().getCountry();
		return code.toUpperCase(Locale.US);
	}

	public static boolean isGPSEnabled(Context ctx) {
		return GPSManager.isGPSEnabled(ctx);
	}

	public static void showGPSDisabledAlertToUser(Activity act) {
		GPSManager.buildAlertMessageNoGps(act);
	}

	/** Whether the device has a speech recognizer to hand voice input to. */
	public static boolean isVoiceDectationAvailable(Context ctx) {
		return !ctx.getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	/**
	 * True when the process was started again without the login (the app was killed in the
	 * background and this screen restored): the app is started again from its launcher and this
	 * screen closes.
	 */
	public static boolean isAppKilled(Activity act) {
		if (APP_CONFIG != null)
			return false;
		Intent i = new Intent(act, AppLauncher.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(i);
		act.finish();
		return true;
	}

	// ------------------------------------------------------------------ application types and area view

	private static int appTypeIndex(String application) {
		for (int i = 0; i < APP_TYPES.length; i++)
			if (APP_TYPES[i].equalsIgnoreCase(application))
				return i;
		return 0;
	}

	/** The application type of the current search as an int (0 for sale, 1 for rent, 2 sold). */
	public static int getAppType() {
		SearchProvider server = SearchProvider.getInstance();
		return appTypeIndex(server != null ? server.getApplication() : null);
	}

	/** Saving (and alerts) is offered for listings for sale and for rent. */
	public static boolean isSaveEnabled(String application) {
		return "FOR_SALE".equalsIgnoreCase(application) || "FOR_RENT".equalsIgnoreCase(application);
	}

	public static void setAreaViewDataType(String application) {
		areaViewDataType = appTypeIndex(application);
	}

	public static int getAreaViewDataType() {
		return areaViewDataType;
	}

	public static String getAreaView(int dataType) {
		return APP_TYPES[dataType];
	}

	public static void clearSALocationParams() {
		saLocation = new SALocation();
	}

	/**
	 * Asks which listings of the area (for sale, for rent, sold) to show, then opens the area page
	 * of saLocation for that type in a web view that offers Area and Home again.
	 */
	public static void displayAreaViewDialog(final Activity act, int dataType, final int intentFlags) {
		new AlertDialog.Builder(act).setTitle("Area")
				.setSingleChoiceItems(APP_TYPE_TITLES, dataType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						areaViewDataType = which;
						SALocation l = saLocation;
						String url = DataProvider._baseUrl + "Page.action?name=area&applicationType=" + APP_TYPES[which]
								+ "&street=" + Uri.encode(l.street != null ? l.street : "") + "&city=" + Uri.encode(l.city != null ? l.city : "")
								+ "&state=" + Uri.encode(l.state != null ? l.state : "") + "&zip=" + Uri.encode(l.zip != null ? l.zip : "")
								+ "&guid=" + getGuid(act);
						Intent i = new Intent(act, SAWebView.class);
						i.putExtra("url", url);
						i.putExtra("area", true);
						i.putExtra("popup", "true");
						i.addFlags(intentFlags);
						act.startActivity(i);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	// ------------------------------------------------------------------ dialogs, keyboard, colours

	/** An alert with OK; when finish is true, OK also closes the activity. */
	public static void doAlertDialog(String message, final Activity act, final boolean finish) {
		doAlertDialog(message, act, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (finish)
					act.finish();
			}
		});
	}

	public static void doAlertDialog(String message, Activity act, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(act).setMessage(message).setCancelable(false).setPositiveButton("OK", ok).show();
	}

	/** A list of the view titles with their icons, the current one checked. */
	public static void displayViewTypes(String title, int checked, Activity act, String[] titles, final int[] icons,
			final DialogInterface.OnClickListener listener) {
		ListAdapter adapter = new ArrayAdapter<String>(act, android.R.layout.select_dialog_singlechoice, android.R.id.text1, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
				tv.setCompoundDrawablePadding(getPixels(8));
				return tv;
			}
		};
		new AlertDialog.Builder(act).setTitle(title).setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onClick(dialog, which);
			}
		}).show();
	}

	public static void hideKeyboard(Activity act, View v) {
		((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public static void showKeyboard(Activity act, View v) {
		v.requestFocus();
		((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	/** The trimmed text of the field ("" when empty). */
	public static String textFromEntry(EditText e) {
		return e.getText().toString().trim();
	}

	public static boolean isDarkColor(int color) {
		double light = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return light < 0.5;
	}

	/** The colour with the given alpha (0-255). */
	public static int adjustAlpha(int color, float alpha) {
		return Color.argb(Math.round(alpha), Color.red(color), Color.green(color), Color.blue(color));
	}

	public static boolean isValidName(String name) {
		return name.trim().matches("[\\p{L}'.-]+(\\s+[\\p{L}'.-]+)+");
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isValidData(String data, String regex) {
		return data.matches(regex);
	}

	// ------------------------------------------------------------------ URLs and query strings

	/** Key=value pairs of a query string, or of the query of a whole URL (the part after '?'). */
	public static Map<String, String> getQueryMap(String query) {
		if (query == null)
			return null;
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : query.substring(query.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0)
				map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		return map;
	}

	/** The pairs joined as a query string, or null when there are none. */
	public static String mapToQueryString(Map<String, String> map) {
		if (map == null || map.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : map.entrySet())
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		return sb.toString();
	}

	/**
	 * The URL with the characters its query may not hold (spaces, quotes, non-ASCII…) percent
	 * encoded; the query's separators and already encoded values stay as they are.
	 */
	public static String encode(String url) {
		int q = url.indexOf('?');
		return q < 0 ? url : url.substring(0, q + 1) + Uri.encode(url.substring(q + 1), "&=%+,;:/?@$");
	}

	/** The {placeholders} of DataProvider.clientVariables replaced by their values. */
	public static String replaceclientVaiables(String text) {
		if (text == null)
			return null;
		for (Map.Entry<String, String> e : DataProvider.clientVariables.entrySet())
			if (e.getValue() != null)
				text = text.replace(e.getKey(), e.getValue());
		return text;
	}

	/**
	 * A link a web page hands to the app: an agent id it carries is kept (the {AGENTID} of later
	 * pages), then the link goes to whatever handles it: the store for market: links, the app's
	 * launcher for links of the app's own scheme (a relaunch that applies their rebrand params).
	 */
	public static void processExtraData(String url, Map<String, String> queryMap, Activity act) {
		String agentId = queryMap != null ? queryMap.get("agentid") : null;
		if (agentId != null && agentId.length() > 0) {
			updatePrefStringParam(act, "agentid", agentId);
			DataProvider.clientVariables.put("{AGENTID}", agentId);
		}
		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// ------------------------------------------------------------------ screens

	private static Intent homeIntent(Context ctx) {
		Intent i = new Intent();
		i.setClassName(ctx, "com.lorranix.android.HomeScreen" + ctx.getString(R.string.home_template));
		return i;
	}

	/** Opens the home screen of the build's template; the launcher closes behind it. */
	public static void showHome(Activity act, Uri data) {
		Intent i = homeIntent(act);
		i.setData(data);
		act.startActivity(i);
		act.finish();
	}

	/** Shows the terms of use first when asked; accepting them is stored as "terms" and opens home. */
	public static void showHomeWithTermsOfUse(final Activity act, boolean showTerms, final Uri data) {
		if (!showTerms) {
			showHome(act, data);
			return;
		}
		new AlertDialog.Builder(act).setTitle("Terms of Use").setMessage(TERMS_OF_USE).setCancelable(false)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						prefs(act).edit().putBoolean("terms", true).commit();
						showHome(act, data);
					}
				}).setNegativeButton("Decline", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						act.finish();
					}
				}).show();
	}

	/** Back to the home screen: the screens above it close and it is built again. */
	public static void goHome(Activity act) {
		Intent i = homeIntent(act);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(i);
		act.finish();
	}

	/**
	 * After a web sign-in or rebrand: the reply (which the search provider has taken as the login
	 * when it carries a brand and menu) gives the app config, and the home screen is built again.
	 */
	public static void refreshHomeScreen(Response res, Activity act) {
		if (res.getAppConfig() != null)
			APP_CONFIG = res.getAppConfig();
		Intent i = homeIntent(act);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(i);
	}

	/** An intent for a manifest intent-filter action, with the extras put by their type. */
	public static Intent getIntentForFilterString(Activity act, String action, Map<String, Object> extras) {
		Intent i = new Intent(action);
		if (extras != null) {
			for (Map.Entry<String, Object> e : extras.entrySet()) {
				String k = e.getKey();
				Object v = e.getValue();
				if (v instanceof Integer)
					i.putExtra(k, ((Integer) v).intValue());
				else if (v instanceof String)
					i.putExtra(k, (String) v);
				else if (v instanceof Boolean)
					i.putExtra(k, ((Boolean) v).booleanValue());
				else if (v instanceof Long)
					i.putExtra(k, ((Long) v).longValue());
				else if (v instanceof Double)
					i.putExtra(k, ((Double) v).doubleValue());
				else if (v instanceof Parcelable)
					i.putExtra(k, (Parcelable) v);
				else if (v instanceof Serializable)
					i.putExtra(k, (Serializable) v);
			}
		}
		return i;
	}

	/** Opens the screen of the intent-filter action; finish also closes the calling screen. */
	public static void sendIntentWithFilters(Activity act, String action, Map<String, Object> extras, boolean finish) {
		act.startActivity(getIntentForFilterString(act, action, extras));
		if (finish)
			act.finish();
	}

	/** As sendIntentWithFilters, with the data URI (when given) and the categories the filter needs. */
	public static void sendIntentWithFiltersAndCategory(Activity act, String action, Map<String, Object> extras, String data,
			List<String> categories, boolean finish) {
		Intent i = getIntentForFilterString(act, action, extras);
		if (data != null)
			i.setData(Uri.parse(data));
		if (categories != null)
			for (String c : categories)
				i.addCategory(c);
		act.startActivity(i);
		if (finish)
			act.finish();
	}

	/** Opens the activity of the class name with one int extra. */
	public static void sendIntent(Activity act, String className, String key, int value) {
		Intent i = new Intent();
		i.setClassName(act, className);
		i.putExtra(key, value);
		act.startActivity(i);
	}

	// ------------------------------------------------------------------ search

	/** The result set a place belongs to: the PlaceResults at the top of its holders. */
	public static PlaceResults getSearchPlaceResults(AbstractPlace place) {
		AbstractPlace p = place;
		while (p != null && p._parent != null)
			p = p._parent;
		return p instanceof PlaceResults ? (PlaceResults) p : null;
	}

	public static void callSearchResults(Activity act, int searchType, int defaultView) {
		callSearchResults(act, searchType, defaultView, RESULTS_PER_PAGE);
	}

	/**
	 * Runs the search with the search provider's current parameters and opens its first page in
	 * the results screen (list or map as defaultView says); a search without results says so.
	 */
	public static void callSearchResults(final Activity act, final int searchType, final int defaultView, final int perPage) {
		new SearchRunnable(act, 1, "Searching...") {
			PlaceResults results = new PlaceResults();

			@Override
			protected void doSearch() {
				SearchProvider.getInstance().search(searchType, 0, results, perPage);
			}

			@Override
			protected void doneLoading() {
				if (results.isError() || results.getTotalPlaces() < 1) {
					String error = DataProvider.getLastError();
					doAlertDialog(error != null ? error : "No listings were found. Please try a different search.", act, false);
					return;
				}
				DataDictionary.getInstance().putData(DataDictionary.RESULT_LIST, results);
				Map<String, Object> extras = new LinkedHashMap<String, Object>();
				extras.put("defaultView", defaultView);
				extras.put("searchtype", searchType);
				extras.put("position", 0);
				extras.put(DataDictionary.CACHE_PARAM_KEY, DataDictionary.RESULT_LIST);
				sendIntentWithFilters(act, "CombinedResultScreen", extras, false);
			}
		}.go();
	}

	// ------------------------------------------------------------------ contacting the agent

	private static String phoneOf(BrandingInformation brand) {
		ContactInfo c = brand != null ? brand.getContactInfo() : null;
		String phone = c != null ? c.getPhone() : null;
		return phone != null ? phone : brand != null ? brand.getBrandNumber() : null;
	}

	private static String emailOf(BrandingInformation brand) {
		ContactInfo c = brand != null ? brand.getContactInfo() : null;
		return c != null && c.getEmail() != null ? c.getEmail() : brand != null ? brand.getEmail() : null;
	}

	private static String brandCode(BrandingInformation brand) {
		return brand != null ? brand.getBrinfoXmlObject().getBrandNumber() : null;
	}

	private static String about(Activity act, AbstractPlace place) {
		String address = place != null ? place.getAddress() : null;
		return address != null ? address.replaceAll("\\n", " ") : act.getString(R.string.app_name);
	}

	public static void displayContactDialog(Activity act, BrandingInformation brand, AbstractPlace place, String source) {
		displayContactDialog(act, brand, place, "etype=I", source);
	}

	/**
	 * Offers what the brand's contact info has: call and text (the text only for an agent brand,
	 * level 4, where the app config allows it) when there is a phone, e-mail when there is an
	 * address, and always the contact form. Without a brand, the place's brand or else the app's
	 * home brand is the one contacted.
	 */
	public static void displayContactDialog(final Activity act, BrandingInformation givenBrand, final AbstractPlace place,
			final String params, final String source) {
		final BrandingInformation brand = givenBrand != null ? givenBrand
				: place != null && place.getBrand() != null ? place.getBrand() : SearchProvider.getHomeBrand();
		final String phone = phoneOf(brand);
		final String email = emailOf(brand);
		final List<String> items = new ArrayList<String>();
		if (phone != null && phone.length() > 0) {
			items.add("Call " + phone);
			if (brand.getBrandLevel() == 4 && APP_CONFIG != null && "true".equalsIgnoreCase(APP_CONFIG.getValue("AGENT_CONTACT_SMS")))
				items.add("Text " + phone);
		}
		if (email != null && email.length() > 0)
			items.add("E-mail " + email);
		items.add("Send a message");
		ContactInfo c = brand != null ? brand.getContactInfo() : null;
		String title = c != null && c.getName() != null ? c.getName() : brand != null ? brand.getBrandName() : "Contact";
		new AlertDialog.Builder(act).setTitle(title).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String item = items.get(which);
				if (item.startsWith("Call "))
					doPhoneCall(phone, place, act, brand, source);
				else if (item.startsWith("Text "))
					textRealtor(act, params, place, brand, source);
				else if (item.startsWith("E-mail "))
					emailRealtor(act, place, params, email, "0", brand, source);
				else
					emailRealtor(act, place, params, email, "1", brand, source);
			}
		}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Logs the call with the server (a call about a listing, else a support call) and then opens
	 * the dialer with the number.
	 */
	public static void doPhoneCall(final String number, final AbstractPlace place, final Activity act, final BrandingInformation brand,
			final String source) {
		new SearchRunnable(act, 2, "") {
			@Override
			protected void doSearch() {
				LogProvider log = new LogProvider(act.getApplicationContext());
				if (place instanceof Property)
					log.LogPhoneCall(number, ((Property) place).getPropertyId(), "P", brandCode(brand), source);
				else
					log.LogSupportCall(number, brandCode(brand), source);
			}

			@Override
			protected void doneLoading() {
				act.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
			}
		}.go();
	}

	/**
	 * E-mails the agent: form "0" with an address opens the e-mail app; otherwise (form "1", or no
	 * address) the contact form sends the message as a lead with the tracking params.
	 */
	public static void emailRealtor(Activity act, AbstractPlace place, String params, String email, String form,
			BrandingInformation brand, String source) {
		String subject = about(act, place);
		if ("0".equals(form) && email != null && email.length() > 0) {
			Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, place != null ? "I would like more information about " + subject + "." : "");
			act.startActivity(i);
			return;
		}
		Intent i = new Intent(act, ContactFormT5.class);
		i.putExtra("email", new ContactFormT2.EmailInfo(email, subject,
				place != null ? "I would like more information about " + subject + "." : "", params));
		i.putExtra("propId", place instanceof Property ? ((Property) place).getPropertyId() : null);
		i.putExtra("origin", source);
		i.putExtra("brandCode", brandCode(brand));
		act.startActivity(i);
	}

	/** Opens the messages app to the agent's phone. */
	public static void textRealtor(Activity act, String params, AbstractPlace place, BrandingInformation brand, String source) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneOf(brand)));
		if (place != null)
			i.putExtra("sms_body", "I would like more information about " + about(act, place) + ".");
		act.startActivity(i);
	}
}
