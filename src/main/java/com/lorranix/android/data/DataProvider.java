package com.lorranix.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.Response;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP transport to the app's server. A request is _baseUrl followed by the given parts, e.g.
 * "Login.action;jsessionid=", id, "?guid=", guid; it goes through ServerCache (headers, cookie,
 * session id, cache) and its XML is read into xml.Response. An error document,
 * &lt;response&gt;&lt;error&gt;&lt;errorCode/&gt;&lt;errorMessage/&gt;&lt;/error&gt;&lt;/response&gt;, sets the last
 * error and its code; a body that is not XML sets the last status code.
 */
public class DataProvider {
	private static final String TAG = "DataProvider";

	public static String _baseUrl;
	public static String _jsessionid;
	public static String cookie;
	public static String APPLICATION_STATE;
	public static String SECURE_LOGIN_SESSION_ID;
	public static Map<String, String> clientVariables = new HashMap<String, String>();

	private static String _lastError;
	private static String _lastErrorCode;
	private static String _lastStatusCode;

	protected Context _context;

	public DataProvider(Context ctx) {
		_context = ctx;
		_baseUrl = ctx.getString(R.string.base_url);
	}

	public static String getLastError() {
		return _lastError;
	}

	public static String getLastErrorCode() {
		return _lastErrorCode;
	}

	public static String getLastStatusCode() {
		return _lastStatusCode;
	}

	/**
	 * Sets the last error, error code and status code from a server body.
	 */
	public static void checkServerResponse(StringBuilder body) {
		_lastError = null;
		_lastErrorCode = null;
		_lastStatusCode = null;
		try {
			Document doc = ServerCache.convertToDocumentObj(body);
			Element error = child(doc.getDocumentElement(), "error");
			if (error != null) {
				Element message = child(error, "errorMessage");
				Element code = child(error, "errorCode");
				_lastError = message != null ? message.getTextContent().trim() : error.getTextContent().trim();
				_lastErrorCode = code != null ? code.getTextContent().trim() : "ERROR";
			}
		} catch (Exception e) {
			_lastStatusCode = "INVALID_RESPONSE";
			_lastError = "The server sent an invalid response.";
		}
	}

	protected static Element child(Node parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * The server's XML for _baseUrl + parts, or null when it could not be fetched.
	 */
	public StringBuilder getServerResponseAsString(String... parts) {
		StringBuilder url = new StringBuilder(_baseUrl);
		for (String part : parts) {
			url.append(part);
		}
		String action = url.substring(_baseUrl.length()).split("[.;?]")[0];
		ServerCache.cacheServerURL(action, url.toString());
		_lastError = null;
		_lastErrorCode = null;
		_lastStatusCode = null;
		try {
			return ServerCache.getServerResponseAsString(new URL(url.toString()));
		} catch (Exception e) {
			CrashReporter.logCrashLyticsLog("Request failed: " + CrashReporter.getStackTrace(e));
			_lastError = "Could not connect to the server, please try again later.";
			return null;
		}
	}

	public Response getServerResponse(String... parts) {
		return toResponse(getServerResponseAsString(parts));
	}

	protected static Response toResponse(StringBuilder body) {
		if (body == null) {
			return null;
		}
		try {
			return new Persister().read(Response.class, body.toString(), false);
		} catch (Exception e) {
			Log.e(TAG, "Unreadable response", e);
			return null;
		}
	}

	public static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = con.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				con.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "Image download failed: " + url, e);
			return null;
		}
	}
}
