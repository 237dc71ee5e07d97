/*
 * Fetches XML responses from the server and caches some of them. getServerResponse calls
 * getServerResponseAsString, which serves the two refine endpoints from the DBhelper cache when a
 * long enough entry exists, and otherwise calls getResponseFromServer and stores the result on a
 * background thread. Cached entries are keyed by the URL with its jsessionid segment cut out, so
 * the same entry is found across sessions. The class shares static state with DataProvider: the
 * cookie, the session id and the last error, which decides whether a response is cached at all.
 */
package com.lorranix.android.util;

import android.location.Location;
import android.util.Log;

import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.db.DBhelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerCache {
	/**
	 * 24 × 60 × 60 × 1000 ms.
	 */
	private static final long ONE_DAY = 86400000L;
	/**
	 * Total number of connection attempts in getResponseFromServer, not extra retries: retryCount
	 * 0, 1 and 2 each try, and the third failure is thrown.
	 */
	public final static int RETRY_LIMIT = 3;
	/**
	 * 30 × 86400000 ms.
	 */
	private static final long THIRTY_DAYS = 2592000000L;
	public final static String TAG = ServerCache.class.getSimpleName();

	/**
	 * Read again lazily in the cache methods if it is still null.
	 */
	public static DBhelper db = DBhelper.getDefaultInstace();

	public static Map<String, String> urlCache = new HashMap<String, String>();

	public static String getCachedURL(String serverAction) {
		return urlCache.get(serverAction);
	}
	
	public static boolean cacheServerURL(String serverAction,String modifiedURL){
		boolean flagUrlCached = false;		
		if (modifiedURL != null) {
			// Example: "…/a.action;jsessionid=ABC?x=1" becomes "…/a.action;<SESSIONID>?x=1". The
			// text after jsessionid must contain a '?', or substring(-1) throws.
			int sessionIDIndex=modifiedURL.indexOf("jsessionid");
			
			if (sessionIDIndex > 0) {
				String sessionUrl= modifiedURL.substring(0,sessionIDIndex);
				sessionUrl = sessionUrl + "<SESSIONID>"+modifiedURL.substring(modifiedURL.indexOf("?",sessionIDIndex));
				modifiedURL=sessionUrl;
			}		
			String oldUrl = urlCache.put(serverAction,modifiedURL);
			Log.i(TAG,"Cached URL:"+modifiedURL);
			if(oldUrl != null ){
				Log.i(TAG,"OLD URL:"+oldUrl);
			}
			// Any non-null URL is cached, replacing an earlier value for the same action, so the
			// result is false only for null.
			flagUrlCached = true;
		}
		return flagUrlCached;
	}

	public static void clearURLsCash() {	
		if(urlCache!=null){
			urlCache.clear();
		}
	}

	public static void cacheServerInteraction(final URL serverURL,final StringBuilder serverOutput,final long chachePolicyLimit) {
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String lastErrorMsg = DataProvider.getLastError();
				String lastStatusCode = DataProvider.getLastStatusCode(); 
				// Reads DataProvider's error state when the thread runs, not when the caller
				// scheduled it. A response is stored only while no error message and no status
				// code are recorded.
				if ((lastErrorMsg == null || lastErrorMsg.length()< 1)
						&& (lastStatusCode == null || lastStatusCode.length() < 1)){
					if (db == null) {
						db = DBhelper.getDefaultInstace();
					}
				if (db != null) {					
					try {
						String cacheURL = getNoSessionURL(serverURL.toString());

						Log.i(TAG,"Caching:"+cacheURL+"expres in"+chachePolicyLimit);
						// chachePolicyLimit is an absolute time in milliseconds, because the
						// caller adds the policy to the current time.
						db.insertXMLResponse(cacheURL,serverOutput, chachePolicyLimit);
					} catch (Exception e) {
						// Failures are only logged, since nothing waits on this thread.
						Log.e("ServerCache", e.getMessage(), e);
					}
				}
				}
			}
		});		
		th.start();
	}
	
	protected static String getNoSessionURL(String modifiedURL){
		int sessionIDIndex=modifiedURL.indexOf("jsessionid");
		if(sessionIDIndex>0){
			// Unlike cacheServerURL, the id segment is dropped and not replaced:
			// "…;jsessionid=ABC?x=1" becomes "…;?x=1".
			modifiedURL = modifiedURL.substring(0,sessionIDIndex)+modifiedURL.substring(modifiedURL.indexOf("?",sessionIDIndex));
		}
		
		return modifiedURL;
		
	}
	
	public static StringBuilder getCachedResponse(URL serverURL) {
		if (db == null) {
			db = DBhelper.getDefaultInstace();
		}
		if (db != null) {
			try {
				String cacheURL = getNoSessionURL(serverURL.toString());
				// Null from here, from a missing db or from an exception all mean a cache miss to
				// the caller.
				return db.getCacheXMLResponse(cacheURL);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return null;
			
	}
	
	private static boolean isUrlCachable(URL serverURL){
		
		if(serverURL != null && (serverURL.getPath().contains("RefineSettings.action")
				|| serverURL.getPath().contains("OfficeAgentRefine.action"))){
			return true;
		}
		return false;
	}
	
	public static Document getServerResponse(URL serverURL) throws IOException,
			ParserConfigurationException, FactoryConfigurationError,
			SAXException {
		StringBuilder serverResp = getServerResponseAsString(serverURL);
		return convertToDocumentObj(serverResp);
	}

	public static StringBuilder getServerResponseAsString(URL serverURL) throws IOException,
			ParserConfigurationException, FactoryConfigurationError,
			SAXException {
		StringBuilder doc = null;
		boolean isCachable = isUrlCachable(serverURL);	
		if (isCachable) {
			// Short or missing cached responses are fetched again from the server
			doc = getCachedResponse(serverURL);
			// Entries shorter than 100 characters are treated as a miss and fetched again.
			if (doc == null || doc.length() < 100) {
				doc = getResponseFromServer(serverURL);
				if(doc!=null){
					// Both cachable paths get ONE_DAY, so the entry expires at now + 86400000 ms.
					long cacheExp = getCachePolicyFromURL(serverURL);
					cacheServerInteraction(serverURL, doc,
							(System.currentTimeMillis() + cacheExp));
				}else{
					doc = null;
				}
			}else{
				Log.i(TAG, "Got data from cache:" + serverURL.toString());
				Log.i("URL", serverURL.toString());
			}
			
		} else {
			// Any other URL always goes to the server and is never cached.
			doc = getResponseFromServer(serverURL);
		}
		return doc;
	}
	
	private static long getCachePolicyFromURL(URL serverURL){
		long cachePolicy = 0;
		if(serverURL != null && serverURL.getPath().contains("RefineSettings.action")){
			cachePolicy=ONE_DAY;
			Log.i(TAG,"Cache policy:"+ONE_DAY);
		}else if(serverURL != null && serverURL.getPath().contains("OfficeAgentRefine.action")){
			cachePolicy=ONE_DAY;
			Log.i(TAG,"Cache policy:"+ONE_DAY);
		}else{
			Log.i(TAG,"Cache policy:nil");
		}
		// 0 for paths other than the two refine actions.
		return cachePolicy;
		
	}

	public static Document convertToDocumentObj(StringBuilder doc)
			throws ParserConfigurationException, FactoryConfigurationError,
			SAXException, IOException {
		Document response;
		if (doc != null) {
			// The text is turned into UTF-8 bytes and then parsed from those bytes. A null builder
			// gives a null Document and no exception.
			InputStream cis = new ByteArrayInputStream(doc.toString().getBytes(
					"UTF-8"));
			DocumentBuilder docBuilder = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
			// Never resolve external entities from server data
			docBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Each external entity resolves to empty text, so parsing never opens the
					// referenced resource.
					return new InputSource(new StringReader(""));
				}
			});
			response = docBuilder.parse(cis);
		} else {
			response = null;
		}
		return response;
	}

	public static StringBuilder getResponseFromServer(URL url)
			throws IOException {
		StringBuilder responseText = null;	
		boolean gzip = false;
		
		StringBuilder urlBuilder = new StringBuilder(url.toString());
		Location location = GPSManager.getCurrentLocation();
		if (location != null) {
			// Appended with '&', so the URL is expected to already carry a query string.
			urlBuilder.append("&deviceLat=").append(location.getLatitude());
			urlBuilder.append("&deviceLon=").append(location.getLongitude());
		}
		
		String encurl = ProjectUtil.encode(urlBuilder.toString());
		CrashReporter.logCrashLyticsLog("Network Activity");		
		CrashReporter.logCrashLyticsLog( encurl);
			
		Log.i("URL", encurl);
		InputStream serverResponse=null;
		int retryCount = 0;
		URLConnection con;
		long systime = 0;
		while( retryCount < RETRY_LIMIT) {
			
			try {
				
				systime = System.currentTimeMillis();
				URL actionUrl = new URL(encurl);			
				con = actionUrl.openConnection();
				con.addRequestProperty("Accept-Encoding", "gzip");		
				// Every attempt sends the cookie from the previous response, or an empty header if
				// none is stored.
				con.setRequestProperty("Cookie",	
						DataProvider.cookie!=null?DataProvider.cookie:"");		
				String tgt = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt");
				String st = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "st");
				// The two token headers are sent only when the preference holds a value.
				if (tgt != null){
					con.setRequestProperty("X-LORRANIX-TGT",	tgt);
				}
				if (st != null){
					con.setRequestProperty("X-LORRANIX-ST",	st);
				}
				con.connect();
				serverResponse = con.getInputStream();
				// Overwritten on each successful connect, so the stored cookie becomes null when a
				// response has no Set-Cookie header.
				DataProvider.cookie = con.getHeaderField("Set-Cookie");			
				Log.i("URL Cookie",
						DataProvider.cookie != null ? "cookie received" : "no cookie");
				Log.i("URL Headers", con.getHeaderFields().keySet().toString());
				gzip = ("gzip".equals(con.getContentEncoding()));
				if (gzip) {
					serverResponse = new GZIPInputStream(serverResponse);
					
				}
				CrashReporter.logCrashLyticsLog("Connection Time:"+(System.currentTimeMillis()-systime) + " milli seconds");
				if (DataProvider._jsessionid == null
						|| DataProvider._jsessionid.length() == 0) {
					// The session id is taken from a "jsessionid" response header only while none
					// is known, and it is stored in clientVariables under the "{jsessionid}" key.
					DataProvider._jsessionid = con.getHeaderField("jsessionid");
					DataProvider.clientVariables.put("{jsessionid}","jsessionid="+ DataProvider._jsessionid);

				}
				break;
			} catch (IOException ioe) {
				// Only IOException is retried, immediately and with no delay between attempts.
				if( retryCount >= RETRY_LIMIT -1){
					CrashReporter.logCrashLyticsLog( "Server Connection failed: " + CrashReporter.getStackTrace(ioe));
					throw ioe;
				}else{
					retryCount++;
				}
				
			}
		}
		StringBuilder strBuider = new StringBuilder();
		try {
			// No charset is given, so the platform default decodes the bytes.
			InputStreamReader reader = new InputStreamReader(serverResponse);
			int ch = 0;
			while ((ch = reader.read()) >= 0) {
				// NUL characters are dropped from the response text.
				if (ch > 0) {
					strBuider.append((char) ch);
				}
			}	
			reader.close();
			responseText = strBuider;
			
			// Runs on every successful read, before the text is returned to a caller or cached.
			DataProvider.checkServerResponse(responseText);
			// systime was set at the start of the last attempt, so earlier failed attempts are not
			// included in this time.
			CrashReporter.logCrashLyticsLog("Activity Time:"+(System.currentTimeMillis()-systime) + " milli seconds");
		} catch (IOException ioe) {
			CrashReporter.logCrashLyticsLog( "Data read failed: "+ CrashReporter.getStackTrace(ioe));
			throw ioe;
		}
		
		return responseText;
	}
}
