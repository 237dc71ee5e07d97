/*
 * Stand-in for the app's backend (stubs/, see README): not app code. Details below.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's backend (not part of the app): a small HTTP server on 127.0.0.1:18230,
 * plain JDK, its data in data.json beside this file (read from the project root's
 * stubs/server/standin/server/data.json), its state (devices, sessions, sign-ins, favorites,
 * leads, calls) in memory for the life of the JVM. Every reply is computed from the request and
 * the data.
 *
 * <h3>Sessions</h3>
 * A request's device (guid) is its {@code guid} parameter, else the one of its session:
 * {@code ;jsessionid=<id>} in the path, a {@code jsessionid} parameter, or the JSESSIONID cookie.
 * Replies for a known device carry the header {@code jsessionid: <id>} and
 * {@code Set-Cookie: JSESSIONID=<id>; Path=/}. Errors are HTTP 200 with
 * {@code <response><error><errorMessage>…</errorMessage></error></response>}.
 *
 * <h3>XML actions: GET http://127.0.0.1:18230/sa/&lt;Action&gt;.action?… (".action" optional; routed on the
 * path before ';'; deviceLat/deviceLon and unknown parameters accepted)</h3>
 * <ul>
 * <li>GetGUID — deviceId, echo (install referrer: its textcode/bcode/referrer pick the first brand);
 * phone, email, appVersion ignored. Same deviceId, same guid. → {@code <guid>}</li>
 * <li>Register, Login — guid (phone, email, appVersion, deviceId, height, width ignored). → login
 * document: {@code authenticate/authenticated} (device signed in, or a known X-LORRANIX-TGT header),
 * {@code appConfig/entry@key}, {@code brinfo}, {@code mainMenu}. Unknown guid → error.</li>
 * <li>ReBrand — guid, textcode | bcode | referrer (a brand's code; deviceId, sigapp ignored);
 * remembers the brand for the guid. → {@code <message>}; no brand matches → error.</li>
 * <li>Search — searchType, page (0-based), resultsPerPage (default 10), applicationType
 * (FOR_SALE default | FOR_RENT | RECENTLY_SOLD), latitude + longitude (or deviceLat + deviceLon
 * for searchType 0, 10, 13, 16) with distance (miles, default 25), address (every word in the
 * listing's address), street, number, city, state, province, zip, country, propertyType (comma
 * list, ALL = any), statuses (comma list), minPrice, maxPrice, beds, baths, homeSize (sq ft),
 * lotSize (acres), openHouses (any value: has an open house), priceChanges (D down | U up),
 * newListings=true, listingNumber (alone decides). → searchResults (below).</li>
 * <li>PropertyDetail — propId (searchType ignored). → {@code <response><property>} in full.</li>
 * <li>LocationView — locationId, page, resultsPerPage (+ the Search filters, applicationType only
 * when given). → searchResults of the building's units.</li>
 * <li>RefineSettings — applicationType, country (adds the CITY group of that country). →
 * refineSettings.</li>
 * <li>GetLeadInfo — guid, latitude, longitude (outputType, sigapp, origin, showJSON ignored). →
 * {@code brinfo} of the brand's agent nearest to the point (brandLevel 4, contactInfo), or of the
 * brand when it has no agents.</li>
 * <li>TrackPropertyCall — phoneNumber, propId, callType, origin, leadBrand; TrackSupportCall —
 * phoneNumber, callType, origin, leadBrand. Recorded (see {@link #recorded}). → {@code <message>}.</li>
 * <li>TrackLead — name, phone, email, message, propId, origin, leadBrand (+ any tracking params).
 * Needs name and e-mail or phone. Stored. → {@code <message>Successful</message>} or error.</li>
 * <li>SaveProperty — guid, propId, name, brandCode; SaveSearch — guid, name, brandCode and the
 * search parameters (as for Search). Stored without alerts. → {@code <message>}.</li>
 * <li>GetFavorites — guid. → {@code savedProperties/savedProperty}, {@code savedSearches/savedSearch}.</li>
 * <li>EmailSharing — propId, type (O = open house). → {@code share/message}, {@code share/url}.</li>
 * <li>SignIn — GET: the HTML sign-in page (protocol = the app's package, default
 * com.lorranix.android.sampleagent; guid or session). GET or POST with user + password: checked
 * against the data's users; right → 302 to
 * {@code <protocol>://Authenticate?action=WebAuthenticate.action&type=TGT&tgt=<ticket>&guid=<guid>},
 * wrong → the page with its error.</li>
 * <li>WebAuthenticate — tgt, guid: signs the device in with the ticket's user. → login document
 * with {@code <message>} and authenticated true; unknown ticket → error.</li>
 * <li>Page — name=agents (HTML: the brands, each linking
 * {@code <protocol>://Rebrand?action=WebRebrand.action&bcode=<number>&guid=<guid>}, and an
 * exitwebview link), name=listing + propId (HTML of the listing), name=area + city, state,
 * applicationType (HTML: that city's listings of that type).</li>
 * <li>WebRebrand — guid, textcode | bcode | referrer. → login document of the new brand with
 * {@code <message>}.</li>
 * </ul>
 *
 * <h3>Element names</h3>
 * Root {@code response}; children guid, message, error/errorMessage, authenticate/authenticated,
 * appConfig/entry@key, brinfo (name, brandLevel, brandNumber, phone, email, splashBackgroundColor,
 * highlightedColor, headerColor, headerTextColor, textColor, textColor2, backgroundColor,
 * backgroundColor2, buttonsColor, buttonsTextColor, masterImage@type/{imageUrl,lastModified},
 * contactInfo/{name,phone,email,agentPhoto/imageUrl}), mainMenu/{loginSplashImage, menu/menuItem
 * @segment @authenticate {menuId, shortName, name, type, dataType, parameters, webView,
 * image (grid icon), icon (list icon), refineSettings, menu}}, refineSettings/{title,
 * countryList@name@label/country@code@name/{provinceStateList@name@label/provienceState@code@name/city*,
 * city*}, refineOptions@type@name@label@inputType@selectedIndex/refineOption@value@displayValue@selected},
 * share/{message,url}, savedProperties/savedProperty/{name, applicationType, prop (a property),
 * image/imageUrl, notificationSettings}, savedSearches/savedSearch/{name, areaInfo, searchInfo,
 * applicationType, notificationSettings}; notificationSettings/{instant, daily, weekly, active,
 * delivery, notificationMethod, notificationSubscriptionSnowflake, subscriptionName}.
 * Menu item types: SEARCH (dataType + parameters), REFINE (refineSettings), ADVANCED_SEARCH,
 * FAVORITES, WEB (webView, with {protocol} and {jsessionid} placeholders), CONTACT; the first
 * top-level item is a GROUP holding them all (segments "12" grid and fly-out, "2" fly-out only).
 * Refine groups (type → request parameter): DATA_TYPE → applicationType, STATUS → statuses,
 * PROPERTY_TYPE → propertyType, MIN_PRICE → minPrice, MAX_PRICE → maxPrice, BEDS → beds,
 * BATHS → baths, HOME_SIZE → homeSize, LOT_SIZE → lotSize, SEARCH_DISTANCE → distance,
 * COUNTRY → country, CITY → city, LOCATION → address; countryList name "country", provinces
 * name "province".
 * <p>
 * searchResults@searchType@applicationType@page@resultsPerPage@totalPlaces@lastPage (lastPage =
 * number of pages) / {summaryText, searchInfo, searchParameters/entry@key, addresses/address/
 * displayAddress (when an address matches several cities), property*, location*}.
 * property: propId, street, city, state, zip, country, unit, locationId, latitude, longitude,
 * distance ("0.8 mi", point searches), applicationType, propertyType, price, displayAttributes/
 * {displayPrice, beds, baths, fullbaths, halfbaths, sqft, acres, listingstatus,
 * listingid/{label,value}}, courtesy/{label,value}, lister, phone, thumbnail, images/image*,
 * indicators/indicator*, details/disclaimer/{text, logo/imageUrl, logoInSearchResult}; in full
 * also description, infoHeader, infoPairs/pair@key, categories/category@title/line*, compName,
 * showListerInBigPhoto, longIndicators/indicator*. indicator: type (NL, PR, OH), message,
 * pchange/{previousPrice, percentChange, changeDirection}, schedules/schedule/{display, startTime,
 * endTime (yyyy-MM-dd HH:mm), type, remarks}. location: locationId, name, street, city, state,
 * zip, country, latitude, longitude, distance, totalPlaces (matching units), thumbnail,
 * displayAttributes/displayPrice, details/disclaimer.
 *
 * <h3>JSON: /api/notification/subscription</h3>
 * POST creates, PUT changes a subscription of body user_guid: notification_type saved_search
 * (subscription_name, searchInfo, applicationType, the search parameters) or saved_property
 * (subscribe_for_id, notification_method array); frequency_instant|daily|weekly, email, push, sms,
 * active (PUT; a POST without it is active when a frequency is on), found on PUT by notification_subscription_snowflake, else by old_subscription_name
 * or subscribe_for_id. Header X-LORRANIX-TGT must be a ticket from the sign-in, else 401.
 * → 201 / 200 {@code {"message", "notification_subscription_snowflake"}}; 404 when not found.
 * Subscriptions show in GetFavorites.
 *
 * <h3>Images</h3>
 * /img/&lt;name&gt;.png?id=&lt;name&gt; (every image URL handed out): a solid PNG, colour from the
 * name, width/height parameters honoured (1 to 800).
 */
public final class StandInServer
{
	public static final int PORT = 18230;
	static final String HOST = "http://127.0.0.1:" + PORT + "/";
	static final String BASE = HOST + "sa/";
	static final String DATA_FILE = "stubs/server/standin/server/data.json";
	static final String DEFAULT_PROTOCOL = "com.lorranix.android.sampleagent";
	static final Set<String> TRANSPORT = new LinkedHashSet<String>(Arrays.asList("guid", "page", "resultsPerPage",
			"searchType", "jsessionid", "deviceLat", "deviceLon", "deviceId", "sigapp", "brandCode", "name", "outputType",
			"origin", "showJSON"));

	private static HttpServer server;
	private static Map<String, Object> data;
	private static final Object LOCK = new Object();
	private static int counter;

	static class Device
	{
		String guid, deviceId, brand, session, user;
		boolean registered;
	}

	static class Fav
	{
		String id, kind, guid, name, listingId, app, method = "";
		String delivery = "";
		boolean alerts, instant, daily, weekly;
		Map<String, String> params = new LinkedHashMap<String, String>();
	}

	private static final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private static final Map<String, String> sessions = new HashMap<String, String>();
	private static final Map<String, String> tickets = new HashMap<String, String>();
	private static final List<Fav> favorites = new ArrayList<Fav>();
	private static final Map<String, List<Map<String, String>>> records = new HashMap<String, List<Map<String, String>>>();

	/**
	 * Starts the server once per JVM and returns its base URL. The mark in the system properties
	 * covers a second copy of this class in another class loader (e.g. another Robolectric
	 * sandbox) of the same JVM: the first copy serves.
	 */
	public static synchronized String start()
	{
		if (server == null && System.getProperties().get("standin.server") == null)
		{
			try
			{
				data = (Map<String, Object>) parseJson(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
				final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
				s.createContext("/", ex -> {
					try
					{
						handle(ex);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						send(ex, 500, "text/plain", String.valueOf(e), null);
					}
					finally
					{
						ex.close();
					}
				});
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "standin-server");
					t.setDaemon(true);
					return t;
				}));
				// Started from a daemon thread so that its dispatcher thread is a daemon too.
				Thread t = new Thread(s::start);
				t.setDaemon(true);
				t.start();
				t.join();
				server = s;
				System.getProperties().put("standin.server", HOST);
			}
			catch (Exception e)
			{
				throw new IllegalStateException("stand-in server did not start", e);
			}
		}
		return HOST;
	}

	/**
	 * What the server recorded: kind "call" (TrackPropertyCall, TrackSupportCall), "lead"
	 * (TrackLead) or "save" (SaveProperty, SaveSearch), each a map of the request's parameters plus "action".
	 */
	public static List<Map<String, String>> recorded(String kind)
	{
		synchronized (LOCK)
		{
			List<Map<String, String>> l = records.get(kind);
			return l == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(l);
		}
	}

	// ------------------------------------------------------------------ routing

	private static void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> q = params(ex);
		if (path.startsWith("/img/"))
		{
			String name = path.substring(5).replaceAll("\\.png$", "");
			int w = clamp(q.get("width"), 100), h = clamp(q.get("height"), w * 3 / 4 < 1 ? 1 : w * 3 / 4);
			byte[] png = png(w, h, colour(name));
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			return;
		}
		synchronized (LOCK)
		{
			if (path.startsWith("/api/"))
			{
				api(ex, path.substring(5), q);
				return;
			}
			if (!path.startsWith("/sa/"))
			{
				send(ex, 404, "text/plain", "not found", null);
				return;
			}
			String seg = path.substring(4);
			String sid = null;
			int semi = seg.indexOf(';');
			if (semi >= 0)
			{
				Map<String, String> pp = query(seg.substring(semi + 1).replace(';', '&'));
				sid = pp.get("jsessionid");
				seg = seg.substring(0, semi);
			}
			String action = decode(seg).replaceAll("\\.action$", "");
			if (empty(sid))
				sid = q.get("jsessionid");
			if (empty(sid))
				sid = cookie(ex.getRequestHeaders().getFirst("Cookie"));
			Device d = devices.get(q.get("guid"));
			if (d == null && empty(q.get("guid")) && sid != null && sessions.containsKey(sid))
				d = devices.get(sessions.get(sid));
			if ("GetGUID".equals(action))
				d = newGuid(q);
			String[] out = xmlAction(action, q, d, ex);
			if (out == null)
				return;
			if (d != null)
			{
				ex.getResponseHeaders().set("jsessionid", d.session);
				ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + d.session + "; Path=/");
			}
			send(ex, 200, out[0], out[1], null);
		}
	}

	/** Answers one action: {content type, body}, or null when it answered itself. */
	private static String[] xmlAction(String a, Map<String, String> q, Device d, HttpExchange ex) throws IOException
	{
		String x = "text/xml; charset=UTF-8";
		boolean needsDevice = Arrays.asList("Register", "Login", "ReBrand", "GetLeadInfo", "SaveProperty", "SaveSearch",
				"GetFavorites", "WebRebrand", "WebAuthenticate").contains(a);
		if (needsDevice && d == null)
			return new String[] { x, error("Unknown device. Please restart the app to register it again.") };
		switch (a)
		{
		case "GetGUID":
			return new String[] { x, "<response>" + el("guid", d.guid) + "</response>" };
		case "Register":
			d.registered = true;
			return new String[] { x, loginDoc(d, null, ex) };
		case "Login":
			return new String[] { x, loginDoc(d, null, ex) };
		case "ReBrand":
		case "WebRebrand":
		{
			Map<String, Object> b = brandByCodes(q);
			if (b == null)
				return new String[] { x, error("No brand matches that code.") };
			d.brand = s(b, "code");
			String msg = "Welcome to " + s(b, "name") + ".";
			return new String[] { x, "ReBrand".equals(a) ? "<response>" + el("message", msg) + "</response>" : loginDoc(d, msg, ex) };
		}
		case "Search":
			return new String[] { x, searchDoc(q, null) };
		case "LocationView":
			if (find(list("locations"), "id", q.get("locationId")) == null)
				return new String[] { x, error("No such building.") };
			return new String[] { x, searchDoc(q, q.get("locationId")) };
		case "PropertyDetail":
		{
			Map<String, Object> l = find(list("listings"), "id", q.get("propId"));
			if (l == null)
				return new String[] { x, error("This listing is no longer available.") };
			StringBuilder sb = new StringBuilder("<response>");
			property(sb, l, null, true);
			return new String[] { x, sb.append("</response>").toString() };
		}
		case "RefineSettings":
			return new String[] { x, "<response>" + refineSettings(q) + "</response>" };
		case "GetLeadInfo":
			return new String[] { x, "<response>" + leadInfo(d, q) + "</response>" };
		case "TrackPropertyCall":
		case "TrackSupportCall":
			return new String[] { x, "<response>" + el("message", "Call recorded (" + record("call", a, q) + ").") + "</response>" };
		case "TrackLead":
			if (empty(q.get("name")) || (empty(q.get("email")) && empty(q.get("phone"))))
				return new String[] { x, error("Please give your name and an e-mail address or phone number.") };
			record("lead", a, q);
			return new String[] { x, "<response>" + el("message", "Successful") + "</response>" };
		case "SaveProperty":
		case "SaveSearch":
			record("save", a, q);
			return new String[] { x, save(a, d, q) };
		case "GetFavorites":
			return new String[] { x, favoritesDoc(d) };
		case "EmailSharing":
		{
			Map<String, Object> l = find(list("listings"), "id", q.get("propId"));
			if (l == null)
				return new String[] { x, error("This listing is no longer available.") };
			String msg = ("O".equalsIgnoreCase(q.get("type")) && !list(l, "open").isEmpty() ? "Open house at " + address(l) + ": "
					+ schedule(list(l, "open").get(0))[0] + ". " : "Take a look at " + address(l) + ". ") + price(l) + ", "
					+ i(l, "beds") + " beds, " + baths(l) + " baths.";
			return new String[] { x, "<response><share>" + el("message", msg) + el("url", BASE + "Page.action?name=listing&propId=" + s(l, "id"))
					+ "</share></response>" };
		}
		case "WebAuthenticate":
		{
			String user = tickets.get(q.get("tgt"));
			if (user == null)
				return new String[] { x, error("Your sign-in has expired. Please sign in again.") };
			d.user = user;
			return new String[] { x, loginDoc(d, "Signed in as " + s(find(list("users"), "user", user), "name") + ".", ex) };
		}
		case "SignIn":
			return signIn(q, d, ex);
		case "Page":
			return new String[] { "text/html; charset=UTF-8", page(q, d) };
		default:
			return new String[] { x, error("Unknown action " + a + ".") };
		}
	}

	// ------------------------------------------------------------------ devices, brands, login

	private static Device newGuid(Map<String, String> q)
	{
		String dev = q.get("deviceId");
		for (Device d : devices.values())
			if (dev != null && dev.equals(d.deviceId))
				return d;
		Device d = new Device();
		d.guid = UUID.randomUUID().toString();
		d.deviceId = dev;
		d.session = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
		Map<String, String> codes = query(q.get("echo"));
		codes.putAll(q);
		Map<String, Object> b = brandByCodes(codes);
		d.brand = s(b != null ? b : list("brands").get(0), "code");
		devices.put(d.guid, d);
		sessions.put(d.session, d.guid);
		return d;
	}

	private static Map<String, Object> brandByCodes(Map<String, String> q)
	{
		for (String k : new String[] { "textcode", "bcode", "referrer" })
			for (Map<String, Object> b : list("brands"))
				for (Object c : list(b, "codes"))
					if (q.get(k) != null && q.get(k).trim().equalsIgnoreCase((String) c))
						return b;
		return null;
	}

	private static Map<String, Object> brand(Device d)
	{
		Map<String, Object> b = find(list("brands"), "code", d.brand);
		return b != null ? b : list("brands").get(0);
	}

	private static String loginDoc(Device d, String message, HttpExchange ex)
	{
		Map<String, Object> b = brand(d);
		boolean auth = d.user != null || tickets.containsKey(ex.getRequestHeaders().getFirst("X-LORRANIX-TGT"));
		StringBuilder sb = new StringBuilder("<response>");
		if (message != null)
			sb.append(el("message", message));
		sb.append("<authenticate>").append(el("authenticated", String.valueOf(auth))).append("</authenticate><appConfig>");
		for (Map.Entry<String, Object> e : ((Map<String, Object>) b.get("config")).entrySet())
			sb.append("<entry key=\"").append(esc(e.getKey())).append("\">").append(esc(String.valueOf(e.getValue()))).append("</entry>");
		sb.append("</appConfig>").append(brinfo(b, null));
		String upd = s(b, "updated");
		sb.append("<mainMenu><loginSplashImage>").append(image("splash-" + s(b, "code"), upd)).append("</loginSplashImage>");
		sb.append("<menu><menuItem segment=\"0\">").append(el("menuId", "0")).append(el("name", "Main")).append(el("type", "GROUP")).append("<menu>");
		for (Map<String, Object> m : list("menu"))
		{
			sb.append("<menuItem segment=\"").append(s(m, "segment")).append("\" authenticate=\"false\">");
			sb.append(el("menuId", s(m, "id"))).append(el("shortName", s(m, "short"))).append(el("name", s(m, "name"))).append(el("type", s(m, "type")));
			sb.append(el("dataType", s(m, "dataType"))).append(el("parameters", s(m, "parameters")));
			if (m.get("web") != null)
				sb.append(el("webView", s(m, "web").replace("{base}", BASE)));
			sb.append("<image>").append(image("icon-" + s(m, "id"), upd)).append("</image><icon>").append(image("icon-" + s(m, "id"), upd)).append("</icon>");
			Map<String, Object> r = (Map<String, Object>) m.get("refine");
			if (r != null)
			{
				sb.append("<refineSettings>").append(el("title", s(r, "title")));
				for (Object t : list(r, "options"))
					sb.append(refineOptions((String) t, s(m, "dataType"), null, "PROPERTY_TYPE".equals(t) ? "MULTI-SELECT" : null));
				sb.append("</refineSettings>");
			}
			sb.append("</menuItem>");
		}
		return sb.append("</menu></menuItem></menu></mainMenu></response>").toString();
	}

	/** The brand's brinfo; with an agent, the agent's (brand level 4). */
	private static String brinfo(Map<String, Object> b, Map<String, Object> agent)
	{
		Map<String, Object> c = (Map<String, Object>) b.get("colors"), who = agent != null ? agent : (Map<String, Object>) b.get("contact");
		StringBuilder sb = new StringBuilder("<brinfo>");
		sb.append(el("name", agent != null ? s(agent, "name") : s(b, "name"))).append(el("brandLevel", agent != null ? "4" : s(b, "level")));
		sb.append(el("brandNumber", s(b, "number"))).append(el("phone", s(who, "phone"))).append(el("email", s(who, "email")));
		String[][] cols = { { "splashBackgroundColor", "splash" }, { "highlightedColor", "highlight" }, { "headerColor", "header" },
				{ "headerTextColor", "headerText" }, { "textColor", "text" }, { "textColor2", "text2" }, { "backgroundColor", "background" },
				{ "backgroundColor2", "background2" }, { "buttonsColor", "buttons" }, { "buttonsTextColor", "buttonsText" } };
		for (String[] col : cols)
			sb.append(el(col[0], s(c, col[1])));
		sb.append("<masterImage type=\"brand\">").append(image("brand-" + s(b, "code"), s(b, "updated"))).append("</masterImage>");
		sb.append("<contactInfo>").append(el("name", s(who, "name"))).append(el("phone", s(who, "phone"))).append(el("email", s(who, "email")));
		sb.append("<agentPhoto>").append(image("agent-" + slug(s(who, "name")), s(b, "updated"))).append("</agentPhoto></contactInfo>");
		return sb.append("</brinfo>").toString();
	}

	private static String leadInfo(Device d, Map<String, String> q)
	{
		Map<String, Object> b = brand(d), best = null;
		double lat = num(q.get("latitude")), lon = num(q.get("longitude")), bestMiles = Double.MAX_VALUE;
		for (Map<String, Object> a : list(b, "agents"))
		{
			double m = miles(lat, lon, dbl(a, "lat"), dbl(a, "lon"));
			if (m < bestMiles)
			{
				bestMiles = m;
				best = a;
			}
		}
		return brinfo(b, best);
	}

	// ------------------------------------------------------------------ search

	private static String searchDoc(Map<String, String> q, String locationId)
	{
		String app = locationId != null ? q.get("applicationType") : def(q.get("applicationType"), "FOR_SALE");
		int type = (int) num(q.get("searchType"));
		double[] point = null;
		if (!empty(q.get("latitude")) && !empty(q.get("longitude")))
			point = new double[] { num(q.get("latitude")), num(q.get("longitude")) };
		else if (!empty(q.get("deviceLat")) && Arrays.asList(0, 10, 13, 16).contains(type))
			point = new double[] { num(q.get("deviceLat")), num(q.get("deviceLon")) };
		if (locationId != null)
			point = null;
		List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : list("listings"))
			if ((locationId == null || locationId.equals(s(l, "location"))) && matches(l, q, app, point))
				hits.add(l);
		if (point != null)
		{
			final double[] p = point;
			Collections.sort(hits, (x, y) -> Double.compare(miles(p[0], p[1], dbl(x, "lat"), dbl(x, "lon")), miles(p[0], p[1], dbl(y, "lat"), dbl(y, "lon"))));
		}
		// Units of one building become one place, unless the building itself is listed.
		List<Object> places = new ArrayList<Object>();
		Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<String, List<Map<String, Object>>>();
		for (Map<String, Object> l : hits)
		{
			String loc = locationId == null ? s(l, "location") : null;
			if (loc == null)
				places.add(l);
			else if (!groups.containsKey(loc))
			{
				groups.put(loc, new ArrayList<Map<String, Object>>());
				places.add(loc);
			}
			if (loc != null)
				groups.get(loc).add(l);
		}
		int per = (int) num(def(q.get("resultsPerPage"), "10"));
		per = per < 1 ? 10 : per;
		int page = Math.max(0, (int) num(q.get("page")));
		int pages = (places.size() + per - 1) / per;
		StringBuilder sb = new StringBuilder("<response><searchResults searchType=\"").append(type).append("\" applicationType=\"")
				.append(esc(def(app, ""))).append("\" page=\"").append(page).append("\" resultsPerPage=\"").append(per)
				.append("\" totalPlaces=\"").append(places.size()).append("\" lastPage=\"").append(pages).append("\">");
		sb.append(el("summaryText", summary(q, app, point, locationId))).append(el("searchInfo", searchInfo(q)));
		sb.append("<searchParameters>");
		if (app != null)
			sb.append("<entry key=\"applicationType\">").append(esc(app)).append("</entry>");
		for (Map.Entry<String, String> e : q.entrySet())
			if (!TRANSPORT.contains(e.getKey()) && !"applicationType".equals(e.getKey()))
				sb.append("<entry key=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</entry>");
		sb.append("</searchParameters>");
		Set<String> cities = new LinkedHashSet<String>();
		for (Map<String, Object> l : hits)
			cities.add(s(l, "city") + ", " + s(l, "state"));
		if (!empty(q.get("address")) && cities.size() > 1)
		{
			sb.append("<addresses>");
			for (String c : cities)
				sb.append("<address>").append(el("displayAddress", c)).append("</address>");
			sb.append("</addresses>");
		}
		for (int n = page * per; n < places.size() && n < (page + 1) * per; n++)
		{
			Object p = places.get(n);
			if (p instanceof Map)
				property(sb, (Map<String, Object>) p, point, false);
			else
				location(sb, find(list("locations"), "id", (String) p), groups.get(p), point);
		}
		return sb.append("</searchResults></response>").toString();
	}

	private static boolean matches(Map<String, Object> l, Map<String, String> q, String app, double[] point)
	{
		if (!empty(q.get("listingNumber")))
			return q.get("listingNumber").trim().equalsIgnoreCase(s(l, "id"));
		if (app != null && !app.equalsIgnoreCase(s(l, "app")))
			return false;
		if (point != null && miles(point[0], point[1], dbl(l, "lat"), dbl(l, "lon")) > (num(q.get("distance")) > 0 ? num(q.get("distance")) : 25))
			return false;
		if (!empty(q.get("address")))
		{
			List<String> words = Arrays.asList(words(address(l) + " " + s(l, "country")));
			for (String w : words(q.get("address")))
				if (!words.contains(w))
					return false;
		}
		String[][] eq = { { "street", "street" }, { "city", "city" }, { "state", "state" }, { "province", "state" }, { "zip", "zip" }, { "country", "country" } };
		for (String[] e : eq)
			if (!empty(q.get(e[0])) && !q.get(e[0]).trim().equalsIgnoreCase(s(l, e[1])))
				return false;
		if (!empty(q.get("number")) && !s(l, "street").startsWith(q.get("number").trim() + " "))
			return false;
		List<String> types = Arrays.asList(def(q.get("propertyType"), "ALL").toUpperCase(Locale.US).split(","));
		if (!types.contains("ALL") && !types.contains(s(l, "ptype")))
			return false;
		if (!empty(q.get("statuses")) && !Arrays.asList(q.get("statuses").toUpperCase(Locale.US).split(",")).contains(s(l, "status")))
			return false;
		double price = dbl(l, "price");
		if ((!empty(q.get("minPrice")) && price < num(q.get("minPrice"))) || (!empty(q.get("maxPrice")) && price > num(q.get("maxPrice"))))
			return false;
		if (i(l, "beds") < num(q.get("beds")) || i(l, "full") + 0.5 * i(l, "half") < num(q.get("baths")) || i(l, "sqft") < num(q.get("homeSize"))
				|| dbl(l, "acres") < num(q.get("lotSize")))
			return false;
		if (!empty(q.get("openHouses")) && list(l, "open").isEmpty())
			return false;
		if (!empty(q.get("priceChanges")) && (l.get("was") == null || !q.get("priceChanges").equalsIgnoreCase(dbl(l, "was") > price ? "D" : "U")))
			return false;
		return !"true".equalsIgnoreCase(q.get("newListings")) || Boolean.TRUE.equals(l.get("new"));
	}

	private static String summary(Map<String, String> q, String app, double[] point, String locationId)
	{
		String what = "FOR_RENT".equals(app) ? "Rentals" : "RECENTLY_SOLD".equals(app) ? "Recently sold homes" : "FOR_SALE".equals(app) ? "Homes for sale" : "Homes";
		if (!empty(q.get("listingNumber")))
			return "Listing " + q.get("listingNumber").trim();
		if (locationId != null)
			return what + " at " + s(find(list("locations"), "id", locationId), "name");
		if (!empty(q.get("address")))
			return what + " at " + q.get("address").trim();
		if (!empty(q.get("city")))
			return what + " in " + q.get("city") + (empty(q.get("country")) ? "" : ", " + q.get("country"));
		if (!empty(q.get("country")))
			return what + " in " + s(find(list("countries"), "code", q.get("country")), "name");
		return point != null ? what + " near you" : what;
	}

	/** The filters of a search in words, e.g. "$300,000 - $900,000, 2+ beds, Condo". */
	private static String searchInfo(Map<String, String> q)
	{
		List<String> parts = new ArrayList<String>();
		NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
		if (!empty(q.get("minPrice")) || !empty(q.get("maxPrice")))
			parts.add((empty(q.get("minPrice")) ? "Up to" : "$" + nf.format(num(q.get("minPrice"))) + " -")
					+ (empty(q.get("maxPrice")) ? " and up" : " $" + nf.format(num(q.get("maxPrice")))));
		String[][] mins = { { "beds", "+ beds" }, { "baths", "+ baths" }, { "homeSize", "+ sq ft" }, { "lotSize", "+ acres" }, { "distance", " mi radius" } };
		for (String[] m : mins)
			if (!empty(q.get(m[0])))
				parts.add(q.get(m[0]) + m[1]);
		if (!empty(q.get("propertyType")) && !q.get("propertyType").toUpperCase(Locale.US).contains("ALL"))
			for (String t : q.get("propertyType").split(","))
				parts.add(label(t));
		if (!empty(q.get("statuses")))
			for (String t : q.get("statuses").split(","))
				parts.add(label(t));
		if (!empty(q.get("openHouses")))
			parts.add("Open houses");
		if (!empty(q.get("priceChanges")))
			parts.add("D".equalsIgnoreCase(q.get("priceChanges")) ? "Price reduced" : "Price raised");
		if ("true".equalsIgnoreCase(q.get("newListings")))
			parts.add("New listings");
		return parts.isEmpty() ? "Any price, any size" : String.join(", ", parts);
	}

	// ------------------------------------------------------------------ listings

	private static void property(StringBuilder sb, Map<String, Object> l, double[] point, boolean full)
	{
		String id = s(l, "id");
		sb.append("<property>").append(el("propId", id));
		for (String k : new String[] { "street", "city", "state", "zip", "country", "unit" })
			sb.append(el(k, s(l, k)));
		sb.append(el("locationId", s(l, "location"))).append(el("latitude", s(l, "lat"))).append(el("longitude", s(l, "lon")));
		if (point != null)
			sb.append(el("distance", String.format(Locale.US, "%.1f mi", miles(point[0], point[1], dbl(l, "lat"), dbl(l, "lon")))));
		sb.append(el("applicationType", s(l, "app"))).append(el("propertyType", s(l, "ptype"))).append(el("price", String.valueOf((long) dbl(l, "price"))));
		sb.append("<displayAttributes>").append(el("displayPrice", price(l))).append(el("beds", String.valueOf(i(l, "beds"))));
		sb.append(el("baths", baths(l))).append(el("fullbaths", String.valueOf(i(l, "full"))));
		if (i(l, "half") > 0)
			sb.append(el("halfbaths", String.valueOf(i(l, "half"))));
		if (i(l, "sqft") > 0)
			sb.append(el("sqft", NumberFormat.getIntegerInstance(Locale.US).format(i(l, "sqft"))));
		if (l.get("acres") != null)
			sb.append(el("acres", s(l, "acres")));
		sb.append(el("listingstatus", label(s(l, "status")))).append("<listingid>").append(el("label", "MLS#")).append(el("value", id)).append("</listingid>");
		sb.append("</displayAttributes><courtesy>").append(el("label", "Courtesy of")).append(el("value", s(l, "broker"))).append("</courtesy>");
		sb.append(el("lister", "Courtesy of " + s(l, "broker"))).append(el("phone", phone(l)));
		sb.append(el("thumbnail", img(id + "-1"))).append("<images>");
		for (int n = 1; n <= Math.max(1, i(l, "photos")); n++)
			sb.append(el("image", img(id + "-" + n)));
		sb.append("</images>").append(indicators("indicators", l, false)).append(disclaimer(s(l, "broker")));
		if (full)
		{
			String desc = description(l);
			sb.append(el("description", desc)).append(el("infoHeader", "Property Details")).append("<infoPairs>");
			String[][] pairs = { { "Type", label(s(l, "ptype")) }, { "Status", label(s(l, "status")) }, { "Year Built", s(l, "year") },
					{ "Square Feet", i(l, "sqft") > 0 ? String.valueOf(i(l, "sqft")) : null }, { "Lot (acres)", s(l, "acres") },
					{ "Price per Sq Ft", i(l, "sqft") > 0 ? "$" + Math.round(dbl(l, "price") / i(l, "sqft")) : null }, { "MLS#", id } };
			for (String[] p : pairs)
				if (p[1] != null)
					sb.append("<pair key=\"").append(esc(p[0])).append("\">").append(esc(p[1])).append("</pair>");
			sb.append("</infoPairs><categories><category title=\"Description\">").append(el("line", desc)).append("</category>");
			sb.append("<category title=\"Features\">").append(el("line", i(l, "beds") + " bedrooms")).append(el("line", i(l, "full") + " full and " + i(l, "half") + " half baths"));
			if (l.get("acres") != null)
				sb.append(el("line", "Lot of " + s(l, "acres") + " acres"));
			sb.append("</category>");
			if (!list(l, "open").isEmpty())
			{
				sb.append("<category title=\"Open House\">");
				for (Map<String, Object> o : list(l, "open"))
					sb.append(el("line", schedule(o)[0]));
				sb.append("</category>");
			}
			sb.append("</categories>").append(el("compName", "Similar homes sold in " + s(l, "city")));
			sb.append(el("showListerInBigPhoto", "true")).append(indicators("longIndicators", l, true));
		}
		sb.append("</property>");
	}

	private static void location(StringBuilder sb, Map<String, Object> loc, List<Map<String, Object>> units, double[] point)
	{
		double lo = Double.MAX_VALUE, hi = 0;
		for (Map<String, Object> u : units)
		{
			lo = Math.min(lo, dbl(u, "price"));
			hi = Math.max(hi, dbl(u, "price"));
		}
		NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
		sb.append("<location>").append(el("locationId", s(loc, "id"))).append(el("name", s(loc, "name")));
		for (String k : new String[] { "street", "city", "state", "zip", "country" })
			sb.append(el(k, s(loc, k)));
		sb.append(el("latitude", s(loc, "lat"))).append(el("longitude", s(loc, "lon")));
		if (point != null)
			sb.append(el("distance", String.format(Locale.US, "%.1f mi", miles(point[0], point[1], dbl(loc, "lat"), dbl(loc, "lon")))));
		sb.append(el("totalPlaces", String.valueOf(units.size()))).append(el("thumbnail", img(s(loc, "id") + "-1")));
		sb.append("<displayAttributes>").append(el("displayPrice", "$" + nf.format(lo) + (hi > lo ? " - $" + nf.format(hi) : ""))).append("</displayAttributes>");
		sb.append(disclaimer(s(units.get(0), "broker"))).append("</location>");
	}

	/** Short badges (NL, PR, OH) or, long, the same with full messages. */
	private static String indicators(String tag, Map<String, Object> l, boolean long_)
	{
		StringBuilder sb = new StringBuilder("<" + tag + ">");
		if (Boolean.TRUE.equals(l.get("new")))
			sb.append("<indicator>").append(el("type", "NL")).append(el("message", long_ ? "New to the market" : "New")).append("</indicator>");
		if (l.get("was") != null)
		{
			double was = dbl(l, "was"), now = dbl(l, "price");
			String dir = was > now ? "D" : "U", pct = String.format(Locale.US, "%.1f", Math.abs(now - was) * 100 / was);
			String prev = "$" + NumberFormat.getIntegerInstance(Locale.US).format(was);
			sb.append("<indicator>").append(el("type", "PR")).append(el("message", (long_ ? "Price " + ("D".equals(dir) ? "reduced" : "raised") + " from " + prev + " by " : ("D".equals(dir) ? "-" : "+")) + pct + "%"));
			sb.append("<pchange>").append(el("previousPrice", prev)).append(el("percentChange", pct)).append(el("changeDirection", dir)).append("</pchange></indicator>");
		}
		List<Map<String, Object>> open = list(l, "open");
		if (!open.isEmpty())
		{
			sb.append("<indicator>").append(el("type", "OH")).append(el("message", (long_ ? "Open house " : "Open ") + schedule(open.get(0))[long_ ? 0 : 1])).append("<schedules>");
			for (Map<String, Object> o : open)
				sb.append("<schedule>").append(el("display", schedule(o)[0])).append(el("startTime", s(o, "start"))).append(el("endTime", s(o, "end")))
						.append(el("type", s(o, "type"))).append(el("remarks", s(o, "remarks"))).append("</schedule>");
			sb.append("</schedules></indicator>");
		}
		return sb.append("</" + tag + ">").toString();
	}

	/** {long display, short display} of an open house, e.g. "Sat, May 18 1:00 PM - 4:00 PM", "Sat 1:00 PM". */
	private static String[] schedule(Map<String, Object> o)
	{
		try
		{
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			java.util.Date a = in.parse(s(o, "start")), b = in.parse(s(o, "end"));
			return new String[] { new SimpleDateFormat("EEE, MMM d h:mm a", Locale.US).format(a) + " - " + new SimpleDateFormat("h:mm a", Locale.US).format(b),
					new SimpleDateFormat("EEE h:mm a", Locale.US).format(a) };
		}
		catch (java.text.ParseException e)
		{
			return new String[] { s(o, "start"), s(o, "start") };
		}
	}

	private static String disclaimer(String broker)
	{
		return "<details><disclaimer>" + el("text", "Listing courtesy of " + broker + ". Information is deemed reliable but not guaranteed; data of the Sample MLS.")
				+ "<logo>" + image("mls-logo", "2024-01-01T00:00:00") + "</logo>" + el("logoInSearchResult", "true") + "</disclaimer></details>";
	}

	private static String description(Map<String, Object> l)
	{
		String what = i(l, "beds") > 0 ? i(l, "beds") + "-bedroom " + label(s(l, "ptype")).toLowerCase(Locale.US) : label(s(l, "ptype"));
		return what + " on " + s(l, "street") + (l.get("unit") != null ? ", unit " + s(l, "unit") : "") + " in " + s(l, "city")
				+ (l.get("year") != null ? ", built in " + s(l, "year") : "") + (i(l, "sqft") > 0 ? ", " + i(l, "sqft") + " sq ft" : "")
				+ (l.get("acres") != null ? " on " + s(l, "acres") + " acres" : "") + ". Offered by " + s(l, "broker") + " at " + price(l) + ".";
	}

	private static String price(Map<String, Object> l)
	{
		return "$" + NumberFormat.getIntegerInstance(Locale.US).format(dbl(l, "price")) + ("FOR_RENT".equals(s(l, "app")) ? "/mo" : "");
	}

	private static String baths(Map<String, Object> l)
	{
		return i(l, "half") > 0 ? i(l, "full") + "." + 5 * i(l, "half") : String.valueOf(i(l, "full"));
	}

	private static String address(Map<String, Object> l)
	{
		return s(l, "street") + (l.get("unit") != null ? " #" + s(l, "unit") : "") + ", " + s(l, "city") + ", " + s(l, "state") + " " + s(l, "zip");
	}

	/** The phone of the broker's office: the brand's whose name it is, else the first brand's. */
	private static String phone(Map<String, Object> l)
	{
		for (Map<String, Object> b : list("brands"))
			if (s(l, "broker").equals(s(b, "name")))
				return s(b, "phone");
		return s(list("brands").get(0), "phone");
	}

	static String label(String code)
	{
		String[] w = code.trim().toLowerCase(Locale.US).split("_");
		StringBuilder sb = new StringBuilder();
		for (String s : w)
			sb.append(sb.length() > 0 ? "-" : "").append(s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1));
		return "Single-Family".equals(sb.toString()) ? "Single Family" : sb.toString();
	}

	// ------------------------------------------------------------------ refine settings

	private static String refineSettings(Map<String, String> q)
	{
		String app = def(q.get("applicationType"), "FOR_SALE");
		StringBuilder sb = new StringBuilder("<refineSettings>").append(el("title", "Refine Search"));
		sb.append("<countryList name=\"country\" label=\"Country\">");
		for (Map<String, Object> c : list("countries"))
		{
			sb.append("<country code=\"").append(esc(s(c, "code"))).append("\" name=\"").append(esc(s(c, "name"))).append("\">");
			if (!list(c, "provinces").isEmpty())
			{
				sb.append("<provinceStateList name=\"province\" label=\"").append(esc(s(c, "provinceLabel"))).append("\">");
				for (Map<String, Object> p : list(c, "provinces"))
				{
					sb.append("<provienceState code=\"").append(esc(s(p, "code"))).append("\" name=\"").append(esc(s(p, "name"))).append("\">");
					for (Object city : list(p, "cities"))
						sb.append(el("city", (String) city));
					sb.append("</provienceState>");
				}
				sb.append("</provinceStateList>");
			}
			for (Object city : list(c, "cities"))
				sb.append(el("city", (String) city));
			sb.append("</country>");
		}
		sb.append("</countryList>");
		for (String t : new String[] { "DATA_TYPE", "STATUS", "PROPERTY_TYPE", "MIN_PRICE", "MAX_PRICE", "BEDS", "BATHS", "HOME_SIZE", "LOT_SIZE", "SEARCH_DISTANCE", "COUNTRY" })
			sb.append(refineOptions(t, app, null, null));
		if (!empty(q.get("country")))
			sb.append(refineOptions("CITY", app, q.get("country"), null));
		return sb.append("</refineSettings>").toString();
	}

	/** One refineOptions group of a type; its choices come from the data where the data has them. */
	private static String refineOptions(String type, String app, String country, String inputType)
	{
		app = def(app, "FOR_SALE");
		List<String[]> o = new ArrayList<String[]>();
		String name, lbl, input = "RANGE";
		int selected = 0;
		boolean rent = "FOR_RENT".equals(app);
		long[] ladder = rent ? new long[] { 500, 1000, 1500, 2000, 3000, 4000, 5000, 7500 }
				: new long[] { 100000, 200000, 300000, 500000, 750000, 1000000, 1500000, 2000000, 3000000 };
		NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
		switch (type)
		{
		case "DATA_TYPE":
			name = "applicationType"; lbl = "Search Type"; input = "SINGLE-SELECT";
			for (String a : new String[] { "FOR_SALE", "FOR_RENT", "RECENTLY_SOLD" })
			{
				if (a.equals(app))
					selected = o.size();
				o.add(new String[] { a, a.equals("FOR_SALE") ? "For Sale" : a.equals("FOR_RENT") ? "For Rent" : "Sold", String.valueOf(a.equals(app)) });
			}
			break;
		case "STATUS":
		case "PROPERTY_TYPE":
		{
			boolean st = "STATUS".equals(type);
			name = st ? "statuses" : "propertyType"; lbl = st ? "Status" : "Property Type"; input = "MULTI-SELECT";
			o.add(new String[] { st ? "" : "ALL", "All", "false" });
			Set<String> seen = new LinkedHashSet<String>();
			for (Map<String, Object> l : list("listings"))
				if (!st || app.equals(s(l, "app")))
					seen.add(s(l, st ? "status" : "ptype"));
			for (String v : seen)
				o.add(new String[] { v, label(v), String.valueOf(st && "ACTIVE".equals(v) || st && seen.size() == 1) });
			break;
		}
		case "MIN_PRICE":
		case "MAX_PRICE":
		{
			boolean min = "MIN_PRICE".equals(type);
			name = min ? "minPrice" : "maxPrice"; lbl = min ? "Min Price" : "Max Price";
			o.add(new String[] { min ? "0" : "999999999", min ? "No Min" : "No Max", "false" });
			for (long v : ladder)
				o.add(new String[] { String.valueOf(v), "$" + nf.format(v), "false" });
			break;
		}
		case "BEDS":
		case "BATHS":
		{
			boolean beds = "BEDS".equals(type);
			name = beds ? "beds" : "baths"; lbl = beds ? "Beds" : "Baths";
			o.add(new String[] { "0", "Any", "false" });
			for (int n = 1; n <= (beds ? 5 : 4); n++)
				o.add(new String[] { String.valueOf(n), n + "+", "false" });
			break;
		}
		case "HOME_SIZE":
			name = "homeSize"; lbl = "Home Size";
			o.add(new String[] { "0", "Any", "false" });
			for (int v : new int[] { 500, 1000, 1500, 2000, 3000 })
				o.add(new String[] { String.valueOf(v), nf.format(v) + "+ sq ft", "false" });
			break;
		case "LOT_SIZE":
			name = "lotSize"; lbl = "Lot Size";
			o.add(new String[] { "0", "Any", "false" });
			for (String v : new String[] { "0.1", "0.25", "0.5", "1", "5" })
				o.add(new String[] { v, v + "+ acres", "false" });
			break;
		case "SEARCH_DISTANCE":
			name = "distance"; lbl = "Distance";
			o.add(new String[] { "0", "Any", "false" });
			for (int v : new int[] { 1, 2, 5, 10, 25, 50 })
				o.add(new String[] { String.valueOf(v), v + " mi", "false" });
			break;
		case "COUNTRY":
			name = "country"; lbl = "Country"; input = "SINGLE-SELECT";
			for (Map<String, Object> c : list("countries"))
				o.add(new String[] { s(c, "code"), s(c, "name"), "false" });
			break;
		case "CITY":
		{
			name = "city"; lbl = "City"; input = "SINGLE-SELECT";
			Map<String, Object> c = find(list("countries"), "code", country);
			List<Object> cities = new ArrayList<Object>(list(c, "cities"));
			for (Map<String, Object> p : list(c, "provinces"))
				cities.addAll(list(p, "cities"));
			for (Object city : cities)
				o.add(new String[] { (String) city, (String) city, "false" });
			break;
		}
		default: // LOCATION
			name = "address"; lbl = "Where"; input = "LOCATION";
		}
		StringBuilder sb = new StringBuilder("<refineOptions type=\"" + type + "\" name=\"" + name + "\" label=\"" + esc(lbl) + "\" inputType=\""
				+ def(inputType, input) + "\" selectedIndex=\"" + selected + "\">");
		for (String[] v : o)
			sb.append("<refineOption value=\"").append(esc(v[0])).append("\" displayValue=\"").append(esc(v[1])).append("\" selected=\"").append(v[2]).append("\"/>");
		return sb.append("</refineOptions>").toString();
	}

	// ------------------------------------------------------------------ favorites

	private static String save(String a, Device d, Map<String, String> q)
	{
		boolean prop = "SaveProperty".equals(a);
		Map<String, Object> l = prop ? find(list("listings"), "id", q.get("propId")) : null;
		if (prop && l == null)
			return error("This listing is no longer available.");
		Fav f = new Fav();
		f.id = "fav-" + (++counter);
		f.kind = prop ? "saved_property" : "saved_search";
		f.guid = d.guid;
		f.listingId = prop ? s(l, "id") : null;
		f.name = !empty(q.get("name")) ? q.get("name") : prop ? address(l) : "My search";
		f.app = prop ? s(l, "app") : def(q.get("applicationType"), "FOR_SALE");
		if (!prop)
			for (Map.Entry<String, String> e : q.entrySet())
				if (!TRANSPORT.contains(e.getKey()))
					f.params.put(e.getKey(), e.getValue());
		favorites.add(f);
		return "<response>" + el("message", "\"" + f.name + "\" is saved to your favorites.") + "</response>";
	}

	private static String favoritesDoc(Device d)
	{
		StringBuilder sp = new StringBuilder("<savedProperties>"), ss = new StringBuilder("<savedSearches>");
		for (Fav f : favorites)
		{
			if (!f.guid.equals(d.guid))
				continue;
			String settings = f.alerts || f.id.startsWith("sub-") ? "<notificationSettings>" + el("instant", "" + f.instant) + el("daily", "" + f.daily)
					+ el("weekly", "" + f.weekly) + el("active", "" + f.alerts) + el("delivery", f.delivery) + el("notificationMethod", f.method)
					+ el("notificationSubscriptionSnowflake", f.id) + el("subscriptionName", f.name) + "</notificationSettings>" : "";
			if ("saved_property".equals(f.kind))
			{
				Map<String, Object> l = find(list("listings"), "id", f.listingId);
				sp.append("<savedProperty>").append(el("name", f.name)).append(el("applicationType", f.app)).append("<image>").append(image(f.listingId + "-1", null)).append("</image>");
				StringBuilder p = new StringBuilder();
				property(p, l, null, false);
				sp.append(p.toString().replaceFirst("^<property>", "<prop>").replaceFirst("</property>$", "</prop>")).append(settings).append("</savedProperty>");
			}
			else
			{
				Map<String, String> q = new LinkedHashMap<String, String>(f.params);
				String area = summary(q, f.app, !empty(q.get("latitude")) ? new double[2] : null, null);
				ss.append("<savedSearch>").append(el("name", f.name)).append(el("areaInfo", area)).append(el("searchInfo", def(q.get("searchInfo"), searchInfo(q))))
						.append(el("applicationType", f.app)).append(settings).append("</savedSearch>");
			}
		}
		return "<response>" + sp + "</savedProperties>" + ss + "</savedSearches></response>";
	}

	private static void api(HttpExchange ex, String path, Map<String, String> q) throws IOException
	{
		String m = ex.getRequestMethod();
		if (!"notification/subscription".equals(path) || !("POST".equals(m) || "PUT".equals(m)))
		{
			json(ex, 404, "No such service.", null);
			return;
		}
		if (!tickets.containsKey(ex.getRequestHeaders().getFirst("X-LORRANIX-TGT")))
		{
			json(ex, 401, "Please sign in to save with alerts.", null);
			return;
		}
		Map<String, Object> b;
		try
		{
			b = (Map<String, Object>) parseJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (RuntimeException e)
		{
			json(ex, 400, "The request is not JSON.", null);
			return;
		}
		String kind = s(b, "notification_type"), guid = s(b, "user_guid");
		boolean prop = "saved_property".equals(kind);
		Fav f = null;
		if ("PUT".equals(m))
		{
			for (Fav x : favorites)
				if (x.guid.equals(guid) && x.kind.equals(kind) && (!empty(s(b, "notification_subscription_snowflake")) ? x.id.equals(s(b, "notification_subscription_snowflake"))
						: prop ? x.listingId.equals(s(b, "subscribe_for_id")) : x.name.equals(s(b, "old_subscription_name"))))
					f = x;
			if (f == null)
			{
				json(ex, 404, "No such saved " + (prop ? "listing." : "search."), null);
				return;
			}
			if (!f.id.startsWith("sub-"))
				f.id = "sub-" + (++counter);
		}
		else
		{
			if (prop && find(list("listings"), "id", s(b, "subscribe_for_id")) == null)
			{
				json(ex, 400, "This listing is no longer available.", null);
				return;
			}
			f = new Fav();
			f.id = "sub-" + (++counter);
			f.kind = kind;
			f.guid = guid;
			f.listingId = s(b, "subscribe_for_id");
			Set<String> own = new LinkedHashSet<String>(Arrays.asList("application_snowflake", "user_guid", "frequency_instant", "frequency_daily",
					"frequency_weekly", "email", "push", "sms", "subscription_name", "notification_type", "applicationType", "notification_method", "subscribe_for_id"));
			for (Map.Entry<String, Object> e : b.entrySet())
				if (!own.contains(e.getKey()) && e.getValue() instanceof String)
					f.params.put(e.getKey(), (String) e.getValue());
			favorites.add(f);
		}
		f.name = def(s(b, "subscription_name"), f.name);
		f.app = def(s(b, "applicationType"), def(f.app, "FOR_SALE"));
		if (b.containsKey("searchInfo"))
			f.params.put("searchInfo", s(b, "searchInfo"));
		f.instant = "true".equals(s(b, "frequency_instant"));
		f.daily = "true".equals(s(b, "frequency_daily"));
		f.weekly = "true".equals(s(b, "frequency_weekly"));
		f.alerts = b.containsKey("active") ? "true".equals(s(b, "active")) : f.instant || f.daily || f.weekly;
		List<String> del = new ArrayList<String>();
		for (String k : new String[] { "email", "push", "sms" })
			if ("true".equals(s(b, k)))
				del.add(k);
		f.delivery = String.join(",", del);
		if (b.get("notification_method") instanceof List)
			f.method = String.join(",", (List<String>) (List<?>) b.get("notification_method"));
		String how = f.alerts ? " Alerts " + (f.instant ? "instantly" : f.daily ? "daily" : f.weekly ? "weekly" : "off") + (del.isEmpty() ? "" : " by " + f.delivery) + "." : " Alerts are off.";
		json(ex, "PUT".equals(m) ? 200 : 201, "\"" + f.name + "\" is " + ("PUT".equals(m) ? "updated." : "saved.") + how, f.id);
	}

	private static void json(HttpExchange ex, int code, String message, String id)
	{
		send(ex, code, "application/json; charset=UTF-8", "{\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
				+ (id != null ? ",\"notification_subscription_snowflake\":\"" + id + "\"" : "") + "}", null);
	}

	// ------------------------------------------------------------------ web pages

	private static String[] signIn(Map<String, String> q, Device d, HttpExchange ex)
	{
		String protocol = def(q.get("protocol"), DEFAULT_PROTOCOL), err = null;
		String guid = d != null ? d.guid : q.get("guid");
		if (q.containsKey("user"))
		{
			Map<String, Object> u = find(list("users"), "user", q.get("user"));
			if (u != null && s(u, "password").equals(q.get("password")))
			{
				String ticket = "TGT-" + (++counter) + "-" + UUID.randomUUID().toString().replace("-", "");
				tickets.put(ticket, s(u, "user"));
				ex.getResponseHeaders().set("Location", protocol + "://Authenticate?action=WebAuthenticate.action&type=TGT&tgt=" + ticket
						+ (guid != null ? "&guid=" + guid : ""));
				send(ex, 302, "text/plain", "", null);
				return null;
			}
			err = "Wrong user name or password.";
		}
		String page = "<html><head><title>Sign in</title></head><body><h2>Sign in</h2>" + (err != null ? "<p style=\"color:red\">" + esc(err) + "</p>" : "")
				+ "<form method=\"post\" action=\"/sa/SignIn.action\"><input type=\"hidden\" name=\"protocol\" value=\"" + esc(protocol) + "\">"
				+ (guid != null ? "<input type=\"hidden\" name=\"guid\" value=\"" + esc(guid) + "\">" : "")
				+ "<p>User <input name=\"user\" value=\"" + esc(def(q.get("user"), "")) + "\"></p><p>Password <input type=\"password\" name=\"password\"></p>"
				+ "<p><input type=\"submit\" value=\"Sign in\"></p></form><p><a href=\"" + esc(protocol) + "://exitwebview\">Cancel</a></p></body></html>";
		return new String[] { "text/html; charset=UTF-8", page };
	}

	private static String page(Map<String, String> q, Device d)
	{
		String protocol = def(q.get("protocol"), DEFAULT_PROTOCOL), guid = d != null ? d.guid : def(q.get("guid"), "");
		StringBuilder sb = new StringBuilder("<html><body>");
		if ("agents".equals(q.get("name")))
		{
			sb.append("<h2>Our agents</h2><ul>");
			for (Map<String, Object> b : list("brands"))
				sb.append("<li><a href=\"").append(esc(protocol + "://Rebrand?action=WebRebrand.action&bcode=" + s(b, "number") + "&guid=" + guid)).append("\">")
						.append(esc(s(b, "name"))).append("</a> <a href=\"tel:").append(s(b, "phone")).append("\">").append(s(b, "phone")).append("</a> <a href=\"mailto:")
						.append(s(b, "email")).append("\">").append(esc(s(b, "email"))).append("</a></li>");
			sb.append("</ul>");
		}
		else if ("listing".equals(q.get("name")) && find(list("listings"), "id", q.get("propId")) != null)
		{
			Map<String, Object> l = find(list("listings"), "id", q.get("propId"));
			sb.append("<h2>").append(esc(address(l))).append("</h2><img src=\"").append(esc(img(s(l, "id") + "-1"))).append("\"><p>").append(esc(description(l))).append("</p>");
		}
		else if ("area".equals(q.get("name")))
		{
			sb.append("<h2>").append(esc(def(q.get("city"), "") + ", " + def(q.get("state"), ""))).append("</h2><ul>");
			for (Map<String, Object> l : list("listings"))
				if (s(l, "city").equalsIgnoreCase(def(q.get("city"), "")) && s(l, "app").equals(def(q.get("applicationType"), "FOR_SALE")))
					sb.append("<li>").append(esc(address(l))).append(": ").append(price(l)).append("</li>");
			sb.append("</ul>");
		}
		else
			sb.append("<p>No such page.</p>");
		return sb.append("<p><a href=\"").append(esc(protocol)).append("://exitwebview\">Close</a></p></body></html>").toString();
	}

	// ------------------------------------------------------------------ XML, HTTP and data helpers

	private static String error(String message)
	{
		return "<response><error>" + el("errorMessage", message) + "</error></response>";
	}

	private static String el(String name, String value)
	{
		return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String img(String name)
	{
		return HOST + "img/" + name + ".png?id=" + name;
	}

	private static String image(String name, String lastModified)
	{
		return el("imageUrl", img(name)) + el("lastModified", lastModified);
	}

	private static String slug(String s)
	{
		return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	private static String[] words(String s)
	{
		return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9 ]+", " ").trim().split(" +");
	}

	private static int record(String kind, String action, Map<String, String> q)
	{
		Map<String, String> r = new LinkedHashMap<String, String>(q);
		r.put("action", action);
		if (!records.containsKey(kind))
			records.put(kind, new ArrayList<Map<String, String>>());
		records.get(kind).add(r);
		StringBuilder line = new StringBuilder("server: ").append(kind).append(' ').append(action);
		for (Map.Entry<String, String> e : q.entrySet())
			line.append(' ').append(e.getKey()).append('=').append(e.getValue());
		System.out.println(line);
		return records.get(kind).size();
	}

	private static double miles(double lat1, double lon1, double lat2, double lon2)
	{
		double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static void send(HttpExchange ex, int code, String type, String body, Map<String, String> headers)
	{
		try
		{
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			OutputStream os = ex.getResponseBody();
			os.write(b);
		}
		catch (IOException e)
		{
			// the client went away
		}
	}

	/** Query and, for a form POST, body parameters. */
	private static Map<String, String> params(HttpExchange ex) throws IOException
	{
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && ex.getRequestURI().getRawPath().startsWith("/sa/") && ct != null && ct.startsWith("application/x-www-form-urlencoded"))
			q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		return q;
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null)
			for (String p : raw.split("&"))
				if (!p.isEmpty())
				{
					int e = p.indexOf('=');
					q.put(decode(e < 0 ? p : p.substring(0, e)), e < 0 ? "" : decode(p.substring(e + 1)));
				}
		return q;
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e)
		{
			return s;
		}
	}

	private static String cookie(String header)
	{
		if (header != null)
			for (String c : header.split(";"))
				if (c.trim().startsWith("JSESSIONID="))
					return c.trim().substring(11);
		return null;
	}

	private static boolean empty(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	private static String def(String s, String d)
	{
		return empty(s) ? d : s;
	}

	private static double num(String s)
	{
		try
		{
			return empty(s) ? 0 : Double.parseDouble(s.trim().replace(",", ""));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static int clamp(String s, int d)
	{
		int v = (int) num(s);
		return v < 1 ? d : Math.min(v, 800);
	}

	private static List<Map<String, Object>> list(String key)
	{
		return list(data, key);
	}

	/** A list of the data (of objects, or of strings read as Object). */
	private static List<Map<String, Object>> list(Map<String, Object> m, String key)
	{
		Object v = m == null ? null : m.get(key);
		return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<Map<String, Object>>();
	}

	private static Map<String, Object> find(List<Map<String, Object>> l, String key, String value)
	{
		for (Map<String, Object> m : l)
			if (value != null && value.trim().equalsIgnoreCase(s(m, key)))
				return m;
		return null;
	}

	/** A data value as text: whole numbers without ".0", null when absent. */
	private static String s(Map<String, Object> m, String key)
	{
		Object v = m == null ? null : m.get(key);
		if (v instanceof Double && (Double) v == Math.rint((Double) v) && Math.abs((Double) v) < 1e15)
			return String.valueOf(((Double) v).longValue());
		return v == null ? null : String.valueOf(v);
	}

	private static double dbl(Map<String, Object> m, String key)
	{
		return m.get(key) instanceof Number ? ((Number) m.get(key)).doubleValue() : 0;
	}

	private static int i(Map<String, Object> m, String key)
	{
		return (int) dbl(m, key);
	}

	/** A small JSON reader: objects become LinkedHashMaps, arrays Lists, numbers Doubles. */
	static Object parseJson(String s)
	{
		int[] p = { 0 };
		Object v = value(s, p);
		return v;
	}

	private static Object value(String s, int[] p)
	{
		while (Character.isWhitespace(s.charAt(p[0])))
			p[0]++;
		char c = s.charAt(p[0]);
		if (c == '{' || c == '[')
		{
			boolean obj = c == '{';
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			List<Object> l = new ArrayList<Object>();
			p[0]++;
			while (true)
			{
				while (Character.isWhitespace(s.charAt(p[0])) || s.charAt(p[0]) == ',')
					p[0]++;
				if (s.charAt(p[0]) == (obj ? '}' : ']'))
				{
					p[0]++;
					return obj ? m : l;
				}
				if (obj)
				{
					String k = (String) value(s, p);
					while (s.charAt(p[0]) != ':')
						p[0]++;
					p[0]++;
					m.put(k, value(s, p));
				}
				else
					l.add(value(s, p));
			}
		}
		if (c == '"')
		{
			StringBuilder b = new StringBuilder();
			p[0]++;
			while ((c = s.charAt(p[0]++)) != '"')
			{
				if (c == '\\')
				{
					c = s.charAt(p[0]++);
					if (c == 'u')
					{
						c = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16);
						p[0] += 4;
					}
					else if ("nrtbf".indexOf(c) >= 0)
						c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
				}
				b.append(c);
			}
			return b.toString();
		}
		for (String w : new String[] { "true", "false", "null" })
			if (s.startsWith(w, p[0]))
			{
				p[0] += w.length();
				return "null".equals(w) ? null : Boolean.valueOf(w);
			}
		int start = p[0];
		while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0)
			p[0]++;
		if (start == p[0])
			throw new IllegalArgumentException("bad JSON at " + start);
		return Double.valueOf(s.substring(start, p[0]));
	}

	private static int colour(String name)
	{
		int h = name.hashCode();
		return ((64 + (h >>> 16 & 0xff) % 160) << 16) | ((64 + (h >>> 8 & 0xff) % 160) << 8) | (64 + (h & 0xff) % 160);
	}

	/** A solid RGB PNG. */
	static byte[] png(int w, int h, int rgb)
	{
		try
		{
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			byte[] row = new byte[1 + 3 * w];
			for (int x = 0; x < w; x++)
			{
				row[1 + 3 * x] = (byte) (rgb >> 16);
				row[2 + 3 * x] = (byte) (rgb >> 8);
				row[3 + 3 * x] = (byte) rgb;
			}
			for (int y = 0; y < h; y++)
				z.write(row);
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(out, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w, (byte) (h >> 24), (byte) (h >> 16),
					(byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException
	{
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		int n = body.length;
		out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		out.write(t);
		out.write(body);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
