package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorranix.android.addons.InternationalSearchBarObserver;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.fav.SavedFavoritesV2;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.AdvancedSearch;
import com.lorranix.android.search.PopupRefineActivity;
import com.lorranix.android.search.SAWebView;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.RefineSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the home screens (templates 4, 5, 7 and 8): the location fix, the menu item actions,
 * the address search and its country, province and city inputs.
 */
public abstract class HomeActivity extends AppActivity implements GPSCallback {
	/** Menu item types (the item's type element) that open a screen of their own. */
	public static final String MENU_SEARCH = "SEARCH";
	public static final String MENU_ADVANCED_SEARCH = "ADVANCED_SEARCH";
	public static final String MENU_SAVED_FAVORITES = "FAVORITES";
	public static final String MENU_CONTACT = "CONTACT";
	private static final int VOICE_REQUEST = 0;

	protected final String TAG = getClass().getSimpleName();
	/** Country, province and city picks of the search bar, sent as search parameters. */
	public static Map<String, String> serverInputs = new HashMap<String, String>();
	protected BrandingInformation _brandConfig;
	protected SearchProvider _server;
	protected GPSManager gpsManager;
	protected Location curentLocation;
	protected Menu curMenu;
	protected String countryCode;
	protected String provinceParam;
	protected RefineSettings refineSettings;
	protected Resources resources;
	protected int resultsPerPage = 25;
	protected InternationalSearchBarObserver searchBarObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ProjectUtil.isAppKilled(this))
			return;
		_server = SearchProvider.getInstance();
		_brandConfig = SearchProvider.getHomeBrand();
		gpsManager = new GPSManager();
		curentLocation = gpsManager.getBestLastKnownLocation(this);
		continueBuildingUI();
		// A screen that takes the search bar's searches gets the country, province and city picker.
		if (this instanceof InternationalSearchBarObserver.PerformSearch) {
			searchBarObserver = new InternationalSearchBarObserver(this, _server, serverInputs,
					(InternationalSearchBarObserver.PerformSearch) this);
			searchBarObserver.setupAddressField();
		}
	}

	/** Sets the screen's layout and fills it. */
	protected abstract void continueBuildingUI();

	protected abstract void addHeaderBar();

	@Override
	public void onResume() {
		super.onResume();
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}

	@Override
	public void onGPSUpdate(Location location) {
		curentLocation = location;
	}

	public void onClickAction(MenuItem item) {
		String label = item.getName();
		FlurryLogger.logFlurryEvent("01-Main Menu", "Menu Items", label);
		CrashReporter.logCrashLyticsLog("Menu Item:" + label + " pressed.");
		onClickActionWithoutLog(item, label);
	}

	/**
	 * Does what the menu item's fields say: an item that needs a sign-in asks for it first, a web
	 * page opens in SAWebView, refine settings open the refine popup, and the types SEARCH,
	 * ADVANCED_SEARCH, FAVORITES and CONTACT open the search results, the advanced search, the
	 * saved favorites and the contact dialog.
	 */
	public void onClickActionWithoutLog(MenuItem item, String label) {
		String type = item.getMenuType();
		if (item.isAuthenticate() && DataProvider.SECURE_LOGIN_SESSION_ID == null) {
			ProjectUtil.sendIntentWithFilters(this, "ProAuthenticate", null, false);
		} else if (item.getWebView() != null && item.getWebView().length() > 0) {
			Intent i = new Intent(this, SAWebView.class);
			i.putExtra("url", item.getWebView());
			startActivity(i);
		} else if (item.getRefineSettings() != null) {
			Intent i = new Intent(this, PopupRefineActivity.class);
			i.putExtra("data", item);
			startActivity(i);
		} else if (MENU_ADVANCED_SEARCH.equalsIgnoreCase(type)) {
			AdvancedSearch.cleanRetainedValues();
			List<String> categories = new ArrayList<String>();
			categories.add(getPackageName());
			String template = ProjectUtil.APP_CONFIG.getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
			categories.add(template != null ? template : "0");
			ProjectUtil.sendIntentWithFiltersAndCategory(this, "AdvancedSearch", null, null, categories, false);
		} else if (MENU_SAVED_FAVORITES.equalsIgnoreCase(type)) {
			startActivity(new Intent(this, SavedFavoritesV2.class));
		} else if (MENU_CONTACT.equalsIgnoreCase(type)) {
			ProjectUtil.displayContactDialog(this, _brandConfig, null, "etype=I", "M");
		} else if (MENU_SEARCH.equalsIgnoreCase(type)) {
			// The item's parameters (a query string) are the search: one naming a place (address,
			// city or zip) is an address search, otherwise it searches around the current location.
			_server.clearAdvancedSearchParams();
			_server.setApplication(item.getDataType() != null ? item.getDataType() : "FOR_SALE");
			Map<String, String> params = item.getParameters() != null
					? ProjectUtil.getQueryMap(item.getParameters()) : new HashMap<String, String>();
			for (Map.Entry<String, String> e : params.entrySet())
				_server.setAdvancedSearchParams(e.getKey(), e.getValue());
			boolean place = params.containsKey("address") || params.containsKey("city") || params.containsKey("zip");
			ProjectUtil.callSearchResults(this, place ? 2 : 10,
					ProjectUtil.readPrefIntParam(this, "default_view_new"), resultsPerPage);
		}
	}

	/**
	 * Searches the search bar's input: an address (for the US or no country chosen), or the chosen
	 * country's province and city.
	 */
	public void onSearch(View v) {
		CrashReporter.logCrashLyticsLog("Search button Clicked");
		int defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new");
		String country = searchBarObserver != null ? searchBarObserver.getCountryCode() : countryCode;
		String province = searchBarObserver != null ? searchBarObserver.getProvinceParam() : provinceParam;
		EditText addressField = (EditText) findViewById(R.id.addressField);
		if (country == null || "US".equals(country)) {
			String address = ProjectUtil.textFromEntry(addressField);
			if (address == null || address.length() < 1) {
				ProjectUtil.doAlertDialog("Address Please!!.", this, false);
				return;
			}
			FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Home Screen");
			_server.clearAdvancedSearchParams();
			_server.setApplication("FOR_SALE");
			_server.setAdvancedSearchParams("address", address);
			ProjectUtil.hideKeyboard(this, addressField);
			storeUserInput(address);
			ProjectUtil.callSearchResults(this, 2, defaultView, resultsPerPage);
		} else {
			if (province != null && serverInputs.get(province) == null) {
				ProjectUtil.doAlertDialog("Please select a province and city", this, false);
				return;
			}
			if (serverInputs.get("city") == null) {
				ProjectUtil.doAlertDialog("Please select a city", this, false);
				return;
			}
			FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", country);
			_server.clearAdvancedSearchParams();
			_server.setApplication("FOR_SALE");
			for (Map.Entry<String, String> e : serverInputs.entrySet())
				_server.setAdvancedSearchParams(e.getKey(), e.getValue());
			ProjectUtil.callSearchResults(this, 3, defaultView, resultsPerPage);
		}
	}

	public void listenVoice(View v) {
		Intent voice = new Intent();
		voice.setClassName(this, "com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(voice, VOICE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_REQUEST && resultCode == RESULT_OK) {
			Address address = (Address) data.getSerializableExtra("RETPARAM");
			((EditText) findViewById(R.id.addressField)).setText(address.getDisplayAddress());
			FlurryLogger.logFlurryEvent("01-Single line entry", "What was Used", "Voice");
		}
	}

	/** Adds a typed address to the input history that the advanced search suggests. */
	protected void storeUserInput(String input) {
		String stored = ProjectUtil.readPrefStringParam(this, "userdata");
		Collection<String> history = stored != null && stored.length() > 1
				? ProjectUtil.getCollectionRepresentation(stored) : new ArrayList<String>();
		List<String> list = new ArrayList<String>(history);
		list.remove(input);
		list.add(0, input);
		ProjectUtil.updatePrefStringParam(this, "userdata", ProjectUtil.getStringRepresentation(list));
	}

	/** Shows the app's device, server and session values. */
	protected void showDebugScreen() {
		String info = "Guid: " + ProjectUtil.getGuid(this)
				+ "\nVersion: " + ProjectUtil.getAppVersion(this)
				+ "\nServer: " + DataProvider._baseUrl
				+ "\nAPI: " + ProjectUtil.getAPIServiceURL(this)
				+ "\nSession: " + DataProvider._jsessionid
				+ "\nSigned in: " + (DataProvider.SECURE_LOGIN_SESSION_ID != null)
				+ "\nScreen: " + ProjectUtil.DEVICE_WIDTH + "x" + ProjectUtil.DEVICE_HEIGHT
				+ "\nTemplate: " + getString(R.string.home_template)
				+ "\nLocation: " + (curentLocation != null
						? curentLocation.getLatitude() + "," + curentLocation.getLongitude() : "none");
		new AlertDialog.Builder(this).setTitle("Debug").setMessage(info)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
