package com.lorranix.android.data;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.model.Property;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.Response;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's server calls. Each is &lt;base&gt;&lt;Action&gt;.action;jsessionid=&lt;id&gt;?&lt;parameters&gt;
 * (DataProvider adds the base URL, ServerCache adds deviceLat and deviceLon once a fix is known):
 * <ul>
 * <li>GetGUID: phone, email, deviceId, appVersion, echo (install referrer)</li>
 * <li>Login, Register (loginActionNew): guid, phone, pin (empty), email, appVersion, deviceId,
 * height, width</li>
 * <li>ReBrand: the branding parameters as given (textcode, bcode, referrer …), deviceId, guid,
 * sigapp</li>
 * <li>Search: searchType, page (from 0), resultsPerPage, applicationType, latitude and longitude
 * (searchType 0, 10, 13, 16), then, except for searchType 16 (nearby), the advanced search
 * parameters as set (address, city, country, propertyType, statuses, minPrice …), and
 * listingNumber with searchType 6 (listing number search) alone</li>
 * <li>PropertyDetail: propId, searchType</li>
 * <li>LocationView: locationId, searchpos, page, resultsPerPage (10), searchType, then the
 * searchParameters of the search the building came with</li>
 * <li>RefineSettings: applicationType (getAdvancedSettingsWithCountryList), the advanced search
 * parameters, e.g. country (getAdvancedSettings), none (getAdvancedSettingsWithoutParams)</li>
 * <li>TrackLead: the given key=value pairs (name, phone, email, message, propId, tracking
 * parameters, origin, leadBrand)</li>
 * <li>SaveProperty: guid, propId, name, brandCode</li>
 * <li>SaveSearch: guid, name, brandCode, then the last search's parameters (as for Search,
 * without page and resultsPerPage)</li>
 * <li>GetFavorites: guid</li>
 * <li>EmailSharing: propId, type</li>
 * <li>webAuthenticateConform: the action and parameters the web page gave (e.g.
 * WebAuthenticate.action?action=…&amp;tgt=…&amp;guid=…)</li>
 * <li>GetLeadInfo (doAQGet): the URL as the screens build it</li>
 * </ul>
 * Listings come back as searchResults@page@totalPlaces@lastPage/{summaryText, searchInfo,
 * searchParameters/entry@key, addresses, property*, location*} or, for PropertyDetail, one
 * property; see Place below for the elements read.
 */
public class SearchProvider extends DataProvider {
	private static final int UNITS_PER_PAGE = 10;

	private static SearchProvider instance;
	private static BrandingInformation homeBrand;

	private Response loginResponse;
	private String application = "FOR_SALE";
	private String listingNumber;
	private final Map<String, String> advancedParams = new LinkedHashMap<String, String>();
	/** The parameters of the last search other than the nearby one, kept for saveCurrentSearch. */
	private String lastSearch = "";
	/** The server's id of each building (model.Location) read from a search. */
	private final Map<com.lorranix.android.model.Location, String> locationIds = new WeakHashMap<com.lorranix.android.model.Location, String>();

	private SearchProvider(Context ctx) {
		super(ctx);
	}

	public static SearchProvider getInstance() {
		return instance;
	}

	public static synchronized SearchProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new SearchProvider(ctx.getApplicationContext());
		}
		return instance;
	}

	public static BrandingInformation getHomeBrand() {
		return homeBrand;
	}

	public Response getLoginServerResp() {
		return loginResponse;
	}

	// ------------------------------------------------------------ launch

	public Response getRequestGUID(String phone, String email, String deviceId, String appVersion, String echo) {
		return request("GetGUID", "phone=" + enc(phone) + "&email=" + enc(email) + "&deviceId=" + enc(deviceId)
				+ "&appVersion=" + enc(appVersion) + "&echo=" + enc(echo));
	}

	/**
	 * Login.action or Register.action. Only a login document (a brand and a main menu) is a
	 * login: it becomes the login response and its brand the home brand, whose header image is
	 * fetched here, off the main thread. Anything else gives null (see getLastError).
	 */
	public Response loginActionNew(String action, String guid, String phone, String pin, String email,
			String appVersion, String deviceId, int height, int width) {
		Response res = request(action.replace(".action", ""), "guid=" + enc(guid) + "&phone=" + enc(phone)
				+ "&pin=" + enc(pin) + "&email=" + enc(email) + "&appVersion=" + enc(appVersion)
				+ "&deviceId=" + enc(deviceId) + "&height=" + height + "&width=" + width);
		return takeLogin(res) ? res : null;
	}

	private boolean takeLogin(Response res) {
		if (res == null || res.getBrinfo() == null || res.getMainMenu() == null) {
			return false;
		}
		loginResponse = res;
		homeBrand = new BrandingInformation(res.getBrinfo());
		homeBrand.getHeaderImage();
		return true;
	}

	public void reBrandUserWithEchoParams(String brandingParams, String deviceId, String guid, String sigapp) {
		request("ReBrand", brandingParams + (brandingParams.endsWith("&") ? "" : "&") + "deviceId=" + enc(deviceId)
				+ "&guid=" + enc(guid) + "&sigapp=" + enc(sigapp));
	}

	/**
	 * Confirms a sign-in or rebrand begun in a web page; a reply that is a login document
	 * replaces the login response and the home brand.
	 */
	public Response webAuthenticateConform(String action, String params) {
		Response res = getServerResponse(action, "?", params);
		if (res != null && res.getError() == null) {
			takeLogin(res);
		}
		return res;
	}

	public <T> void doAQGet(Activity act, StringBuilder url, Class<T> type, AjaxCallback<T> callback) {
		new AQuery(act).ajax(url.toString(), type, callback);
	}

	// ------------------------------------------------------------ search parameters

	public void setApplication(String application) {
		this.application = application;
	}

	public String getApplication() {
		return application;
	}

	public void setListingNumber(String number) {
		this.listingNumber = number;
	}

	public void setAdvancedSearchParams(String name, String value) {
		advancedParams.put(name, value);
	}

	public String getAdvancedSearchParams(String name) {
		return advancedParams.get(name);
	}

	public void removeAdvancedSearchParams(String name) {
		advancedParams.remove(name);
	}

	public void clearAdvancedSearchParams() {
		advancedParams.clear();
		listingNumber = null;
	}

	private String filterParams() {
		StringBuilder sb = new StringBuilder();
		if (application != null) {
			sb.append("&applicationType=").append(enc(application));
		}
		for (Map.Entry<String, String> e : advancedParams.entrySet()) {
			sb.append('&').append(e.getKey()).append('=').append(enc(e.getValue()));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------ listings

	/**
	 * Fetches page `page` of a search into results: its totals, summary and parameters, and its
	 * listings (model.Property) and buildings (model.Location) appended in order.
	 */
	public void search(int searchType, int page, PlaceResults results, int perPage) {
		StringBuilder q = new StringBuilder("searchType=").append(searchType);
		Location here = GPSManager.getCurrentLocation();
		if (here != null && (searchType == 0 || searchType == 10 || searchType == 13 || searchType == 16)) {
			q.append("&latitude=").append(here.getLatitude()).append("&longitude=").append(here.getLongitude());
			results.setPlaceCoordinates(here.getLatitude(), here.getLongitude());
		}
		if (searchType == 16) {
			q.append(application != null ? "&applicationType=" + enc(application) : "");
		} else {
			q.append(filterParams());
			if (searchType == 6 && listingNumber != null) {
				q.append("&listingNumber=").append(enc(listingNumber));
			}
			lastSearch = q.toString();
		}
		Doc doc = read(requestBody("Search", "page=" + page + "&resultsPerPage=" + perPage + "&" + q));
		Results r = doc != null ? doc.results : null;
		if (r == null) {
			results.setError();
			return;
		}
		results.init(r.places.size(), r.totalPlaces, searchType, r.lastPage);
		results.setCurrentPage(page);
		results.setResultSize(perPage);
		results.setTotalProperties(r.totalPlaces);
		results.setSummaryText(r.summaryText);
		results.setSearchInfo(r.searchInfo);
		results.setSearchParameters(r.searchParameters);
		results.setAddresses(r.addresses);
		if (results.getBrand() == null) {
			results.setBrand(homeBrand);
		}
		for (Place p : r.places) {
			results.addPlace(p instanceof LocationPlace ? toLocation(p) : toProperty(p, false));
		}
	}

	/** One listing in full, or null. */
	public Property getProperty(String propId, int searchType) {
		Doc doc = read(requestBody("PropertyDetail", "propId=" + enc(propId) + "&searchType=" + searchType));
		return doc != null && doc.property != null ? toProperty(doc.property, true) : null;
	}

	/** A page of the units of a building that came with a search, filtered as that search was. */
	public Property[] getLocationView(com.lorranix.android.model.Location location, int searchpos, int page, int searchType) {
		StringBuilder q = new StringBuilder("locationId=").append(enc(locationIds.get(location))).append("&searchpos=")
				.append(searchpos).append("&page=").append(page).append("&resultsPerPage=").append(UNITS_PER_PAGE)
				.append("&searchType=").append(searchType);
		PlaceResults search = ProjectUtil.getSearchPlaceResults(location);
		if (search != null && search.getSearchParameters() != null) {
			for (Map.Entry<String, String> e : search.getSearchParameters().entrySet()) {
				q.append('&').append(e.getKey()).append('=').append(enc(e.getValue()));
			}
		}
		Doc doc = read(requestBody("LocationView", q.toString()));
		if (doc == null || doc.results == null) {
			return null;
		}
		Property[] units = new Property[doc.results.places.size()];
		for (int i = 0; i < units.length; i++) {
			units[i] = toProperty(doc.results.places.get(i), false);
		}
		return units;
	}

	private Property toProperty(Place p, boolean complete) {
		Property prop = new Property(complete);
		fill(prop, p);
		prop.setId(p.propId);
		prop.setUnit(p.unit);
		prop.setCallNumber(p.phone);
		prop.setLister(p.lister);
		prop.setApplicationType(p.applicationType);
		if (p.displayAttributes != null) {
			DisplayAttributes da = p.displayAttributes;
			prop.setBasicInfo(da.getBeds(), da.getFullbaths(), da.getHalfbaths(), da.getDisplayPrice());
		}
		for (String url : p.images) {
			prop.addImageUrl(url);
		}
		prop.setShortIndicators(p.indicators);
		prop.setLongIndicators(p.longIndicators);
		prop.setDescription(p.description);
		prop.setInfoDisplayName(p.infoHeader);
		prop.setCompDisplay(p.compName);
		prop.setShowListerInBigPhoto(p.showListerInBigPhoto);
		for (Pair pair : p.infoPairs) {
			prop.addKeyValue(pair.key, pair.value);
		}
		List<String[]> categories = new ArrayList<String[]>();
		for (Category c : p.categories) {
			c.lines.add(0, c.title);
			categories.add(c.lines.toArray(new String[c.lines.size()]));
		}
		prop.setPropDetails(categories);
		return prop;
	}

	private com.lorranix.android.model.Location toLocation(Place p) {
		com.lorranix.android.model.Location loc = new com.lorranix.android.model.Location(p.totalPlaces);
		fill(loc, p);
		locationIds.put(loc, p.locationId);
		return loc;
	}

	private static void fill(com.lorranix.android.model.AbstractPlace place, Place p) {
		place.setAddress(p.street, p.city, p.state, p.zip);
		place.setPlaceCoordinates(p.latitude, p.longitude);
		place.setDistance(p.distance);
		place.setDisplayAttr(p.displayAttributes);
		place.setThumbnailUrl(p.thumbnail);
		if (p.details != null && p.details.disclaimer != null) {
			place.setDisclaimer(p.details.disclaimer.text);
			Image logo = p.details.disclaimer.logo;
			place.setDisclaimerLogo(logo != null ? logo.getImageURL() : null);
		}
	}

	// ------------------------------------------------------------ settings

	public Response getAdvancedSettingsWithCountryList(String params) {
		return request("RefineSettings", params != null ? params : "");
	}

	public RefineSettings getAdvancedSettingsWithoutParams() {
		return refineSettings(request("RefineSettings", ""));
	}

	/** The refine settings for the advanced search parameters set, e.g. the chosen country. */
	public RefineSettings getAdvancedSettings() {
		return refineSettings(request("RefineSettings", filterParams()));
	}

	private static RefineSettings refineSettings(Response res) {
		return res != null && res.getRefineSettings() != null ? new RefineSettings(res.getRefineSettings()) : null;
	}

	// ------------------------------------------------------------ leads, favorites, sharing

	public Response trackLead(String... params) {
		StringBuilder q = new StringBuilder();
		for (String p : params) {
			if (p != null && p.length() > 0) {
				q.append(q.length() > 0 ? "&" : "").append(p);
			}
		}
		return request("TrackLead", q.toString());
	}

	/** Saves a listing without alerts; the server's message, or null (see getLastError). */
	public String saveProperty(String propId, String name, String brandCode) {
		return message(request("SaveProperty", "guid=" + enc(ProjectUtil.getGuid(_context)) + "&propId=" + enc(propId)
				+ "&name=" + enc(name) + "&brandCode=" + enc(brandCode)));
	}

	/** Saves the last search without alerts; the server's message, or null (see getLastError). */
	public String saveCurrentSearch(String name, String brandCode) {
		return message(request("SaveSearch", "guid=" + enc(ProjectUtil.getGuid(_context)) + "&name=" + enc(name)
				+ "&brandCode=" + enc(brandCode) + "&" + lastSearch));
	}

	private static String message(Response res) {
		return res != null && res.getError() == null ? res.getMessage() : null;
	}

	/** The guid's saved listings and saved searches. */
	public Response getFavorites() {
		return request("GetFavorites", "guid=" + enc(ProjectUtil.getGuid(_context)));
	}

	public Response getEmailSharingData(String propId, String type) {
		return request("EmailSharing", "propId=" + enc(propId) + "&type=" + enc(type));
	}

	// ------------------------------------------------------------ transport

	private Response request(String action, String query) {
		return toResponse(requestBody(action, query));
	}

	private StringBuilder requestBody(String action, String query) {
		return getServerResponseAsString(action, ".action;jsessionid=", _jsessionid, "?", query);
	}

	private static Doc read(StringBuilder body) {
		try {
			return body != null ? new Persister().read(Doc.class, body.toString(), false) : null;
		} catch (Exception e) {
			Log.e("SearchProvider", "Unreadable listings", e);
			return null;
		}
	}

	private static String enc(String value) {
		try {
			return value != null ? URLEncoder.encode(value, "UTF-8") : "";
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------ listing documents

	@Root(name = "response", strict = false)
	static class Doc {
		@Element(name = "searchResults", required = false)
		Results results;
		@Element(name = "property", required = false)
		Place property;
	}

	@Root(strict = false)
	static class Results {
		@Attribute(required = false)
		int totalPlaces;
		@Attribute(required = false)
		int lastPage;
		@Element(required = false)
		String summaryText;
		@Element(required = false)
		String searchInfo;
		@ElementMap(entry = "entry", key = "key", attribute = true, required = false)
		Map<String, String> searchParameters;
		@Element(required = false)
		Addresses addresses;
		@ElementListUnion({ @ElementList(entry = "property", inline = true, type = Place.class),
				@ElementList(entry = "location", inline = true, type = LocationPlace.class) })
		List<Place> places = new ArrayList<Place>();
	}

	/** A listing (property) or, as LocationPlace, a building with units (location). */
	@Root(strict = false)
	static class Place {
		@Element(required = false)
		String propId;
		@Element(required = false)
		String locationId;
		@Element(required = false)
		String street;
		@Element(required = false)
		String city;
		@Element(required = false)
		String state;
		@Element(required = false)
		String zip;
		@Element(required = false)
		String unit;
		@Element(required = false)
		double latitude;
		@Element(required = false)
		double longitude;
		@Element(required = false)
		String distance;
		@Element(required = false)
		String applicationType;
		@Element(required = false)
		int totalPlaces;
		@Element(required = false)
		DisplayAttributes displayAttributes;
		@Element(required = false)
		String lister;
		@Element(required = false)
		String phone;
		@Element(required = false)
		String thumbnail;
		@ElementList(entry = "image", required = false)
		List<String> images = new ArrayList<String>();
		@Element(required = false)
		Indicators indicators;
		@Element(required = false)
		Details details;
		@Element(required = false)
		String description;
		@Element(required = false)
		String infoHeader;
		@ElementList(entry = "pair", required = false)
		List<Pair> infoPairs = new ArrayList<Pair>();
		@ElementList(entry = "category", required = false)
		List<Category> categories = new ArrayList<Category>();
		@Element(required = false)
		String compName;
		@Element(required = false)
		boolean showListerInBigPhoto;
		@Element(required = false)
		Indicators longIndicators;
	}

	@Root(strict = false)
	static class LocationPlace extends Place {
	}

	@Root(strict = false)
	static class Details {
		@Element(required = false)
		Disclaimer disclaimer;
	}

	@Root(strict = false)
	static class Disclaimer {
		@Element(required = false)
		String text;
		@Element(required = false)
		Image logo;
	}

	@Root(strict = false)
	static class Pair {
		@Attribute
		String key;
		@Text(required = false)
		String value;
	}

	@Root(strict = false)
	static class Category {
		@Attribute(required = false)
		String title;
		@ElementList(entry = "line", inline = true, required = false)
		List<String> lines = new ArrayList<String>();
	}
}
