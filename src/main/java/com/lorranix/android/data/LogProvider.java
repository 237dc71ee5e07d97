/*
 * Sends usage tracking. The two call-logging methods hand request pieces, together with the
 * inherited _jsessionid, to the inherited getServerResponse. The static LogFlurryEvent1 reports a
 * named event to FlurryAgent, with optional key/value parameters. The public string constants
 * supply event labels. The instance methods need a Context at construction, which goes to
 * DataProvider, while the static helper works without an instance.
 */
package com.lorranix.android.data;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class LogProvider extends DataProvider
{
	private static final String TAG					= "LogProvider";

	/**
	 * These public labels often read differently from their constant names
	 * (EVENT_COMPARE_PROPS_CLICK holds "Similarly Sold Homes Click"), so anything matching
	 * recorded events must use the string values.
	 */
	public static final String SAVE_PROP_VIEW       = "Save Listings Clicked";
    public static final String SAVE_SEARCHES_VIEW   = "Save Searches Clicked";

    public static final String EXPLORE_AREA_VIEW    = "Explore Area From Main Menu Display";

	public static final String EVENT_LIST_VIEW 		= "List View";
	public static final String EVENT_MAP_VIEW		= "Map View";
	public static final String EVENT_MORE_RESULTS	= "Load More Locations";
	public static final String EVENT_MORE_PROPS		= "Load More Properties";
	public static final String EVENT_PROPERTY		= "Property Click";
	public static final String EVENT_NEXT_PROP		= "Next Property Click";
	public static final String EVENT_NEXT_PROP_DONE	= "Next Property Loaded";
	public static final String EVENT_PROP_DETAIL	= "Property Detail Display";
	public static final String EVENT_PREV_PROP		= "Previous Property Click";
	public static final String EVENT_PREV_PROP_DONE	= "Previous Property Loaded";
	public static final String EVENT_PHOTO_VIEW		= "Photo View Click";
	public static final String EVENT_CALL_CLICK		= "Call Button Click";
	public static final String EVENT_CALL_DECLINE	= "Call Decline";
	public static final String EVENT_CALL_CONFIRM	= "Call Confirm";
	public static final String EVENT_REFINE_BUTTON	= "Refine Button Click";
	public static final String EVENT_REFINE_EXEC	= "Refine Execution";
	public static final String EVENT_AREA_BUTTON	= "Area Button";
	public static final String EVENT_SEARCH_CLICK	= "Search Click";
	public static final String EVENT_SORT_CLICK		= "Sort Result Click";
	public static final String EVENT_ADVANCE_SEARCH	= "Advanced Search";
	public static final String EVENT_SAVE_SEARCH_CLICK	= "Save Search";
	public static final String EVENT_SAVE_SEARCH_EXEC	= "Save Search Execution";
	public static final String EVENT_AREA_STATS		= "Area Stats Menu";
	public static final String EVENT_WEBVIEW_DISPLAY	= "Interstitial Web View Display";
	public static final String EVENT_WEBVIEW_CLICK	= "Interstitial Web View Click";
	public static final String EVENT_SPLASH_DISPLAY	= "Interstitial Splash Display";
	public static final String EVENT_SPLASH_CLICK	= "Interstitial Splash Click";
	public static final String EVENT_SEARCH_EXEC	= "Search Execution";
	public static final String EVENT_EMAIL_CONFIRM	= "Email confirm";
	public static final String EVENT_PHOTO_BIG_VIEW	= "Big picture View Click";
	public static final String EVENT_TEXT_PROP		= "Text Listing Clicked";
	public static final String EVENT_TEXT_PROP_DONE	= "Text Listing Executed";
	public static final String EVENT_COMPARE_PROPS_CLICK	= "Similarly Sold Homes Click";
	public static final String EVENT_SAVE_FAV		= "Saved Favorites";
	public static final String EVENT_HOME_BUTTON	= "Home Button Click";
	public static final String EVENT_ADDITIONAL_FEATURES_CLICK = "Additional Features Click";
	public static final String EVENT_LOCATION		= "Location Click";
	public static final String EVENT_APP_CLICK		= "Application Click";
	public static final String EVENT_CHAN_CLICK		= "Channel Click";
	public static final String EVENT_SEARCH_AREA	= "Search Area";
	public static final String EVENT_SAVE_LISTING_CLICK = "Save Listing";
	public static final String EVENT_SAVE_LISTING_EXEC	= "Save Listing Execution";

    public LogProvider(Context ctx) 
    {
        super(ctx);
    }

	/**
	 * log phone call
	 */
	public void LogPhoneCall(String phone, String propid, String trackingtype, String account, String type)
	{
		// Arguments alternate literal URL fragments with values in the order they appear in the
		// request. First come the action and ";jsessionid=" with the session id, then phoneNumber,
		// propId, callType, origin and leadBrand. Note that type feeds origin and account feeds
		// leadBrand, and values are passed as given with no encoding here.
		getServerResponse("TrackPropertyCall.action;jsessionid=", _jsessionid,
		"?phoneNumber=", phone,
		"&propId=", propid,
		"&callType=", trackingtype,
		"&origin=", type,
		"&leadBrand=", account);
	}

	/**
	 * Log phone call for classroom, etc
	 */
	public void LogSupportCall(String phone, String account, String type)
	{
		// Same pattern as LogPhoneCall without a propId. The call type is fixed inside the literal
		// "&callType=S", so no value argument follows it.
		getServerResponse("TrackSupportCall.action;jsessionid=", _jsessionid,
				"?phoneNumber=", phone,
				"&callType=S",
				"&origin=", type,
				"&leadBrand=", account);
	}

	/**
	 * log crash report
	 */
	public void LogCrashReport(String sysInfo, String crashReport, String additionalInfo)
	{
	}

    /**
     * Varargs are read as alternating key, value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException on the last pair, and a non-String element throws
     * ClassCastException.
     */
    public static void LogFlurryEvent1(String event, Object... strings) {
		Map<String, String> parameters = new HashMap<String, String>();
        // The index advances twice per pass, once for the key and once for the value. For example
        // ("id", "42", "src", "map") yields {id=42, src=map}, and a repeated key keeps its last
        // value.
        for (int i = 0; i < strings.length; ) {
            parameters.put((String) strings[i++], (String) strings[i++]);
        }

        // With no parameters the single-argument onEvent overload is used instead of passing an
        // empty map.
        if (parameters.isEmpty()) {
        	FlurryAgent.onEvent(event);
        }
        else {
        	FlurryAgent.onEvent(event, parameters);
        }
	}
}
