/*
 * Runs the app's launch screen: it sets up shared static state (screen size, database, client
 * variables, crash handler), reads the launching data URI's query into a map, and checks GPS and
 * network. If a network is present, it picks one of three server flows: fetching a GUID,
 * registering, or logging in. Each flow is a SearchRunnable whose doSearch retries the server call
 * up to three times, and whose doneLoading saves branding to preferences and opens the home
 * screen. The flows share state through ProjectUtil and DataProvider statics and through the
 * preference keys REFERRER, splashbg, splashimg and guid.
 */
package com.lorranix.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.lorranix.android.data.BrandProvider;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.BuildConfig;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.util.ServerCache;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Response;

import io.fabric.sdk.android.Fabric;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Acts as the launcher activity and receives location callbacks through GPSCallback, but only
 * between onResume and onPause.
 */
public class AppLauncher extends AppActivity implements GPSCallback {

	protected static final String TAG = AppLauncher.class.getSimpleName();

	/**
	 * Comes from preferences in onloadData; when absent, getGuid fills it from the server and
	 * accepts it only if it is longer than five characters.
	 */
	private String mGuid;
	private String mDeviceID;
	private String mPhoneNumber;
	private String mEmail;
	private String mAppVersion;

	private GPSManager mGpsManager;
	private SearchProvider mServer;

	/**
	 * Holds the launching data URI's query parameters; doSearch reads its "type" entry and falls
	 * back to it as the branding parameters.
	 */
	private Map<String, String> mParameterMap;

	/**
	 * Marks the app as starting before onCreate runs; initParams later sets the state to RUNNING.
	 */
	public AppLauncher() {
		DataProvider.APPLICATION_STATE = "STARTING";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProjectUtil.initApp(this);
		loadOnCreate();
	}

	/**
	 * Order matters here. initParams prepares the database, client variables and server provider.
	 * continueLoading fills DEVICE_WIDTH and DEVICE_HEIGHT, which the splash URLs and the server
	 * calls use. Only then does onloadData start network work, and only when a connection is
	 * present.
	 */
	private void loadOnCreate() {
		// Must come before any content view is set; the first one is set in setupSplash.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initCrashLytics();
		initParams();
		mDeviceID = ProjectUtil.getDeviceID(this);
		mPhoneNumber = ProjectUtil.getPhoneNumber(this);
		// A missing phone number becomes an empty string, so the server calls always receive a
		// non-null value.
		mPhoneNumber = (mPhoneNumber == null) ? "" : mPhoneNumber;
		mEmail = ProjectUtil.getDeviceEmail(this);

		mAppVersion = ProjectUtil.getAppVersion(this);
		mGpsManager = new GPSManager();
		mGpsManager.getBestLastKnownLocation(this);

		mServer = SearchProvider.getInstance();
		if (mServer == null) {
			mServer = SearchProvider.getInstance(getApplicationContext());
		}

		Uri data = getIntent().getData();
		// The query is split into the parameter map as it came, still encoded, so an encoded
		// "&", "=" or "%" stays inside its value. With no data URI, null is passed.
		String encodedQuery = (data != null ? data.getEncodedQuery() : null);
		mParameterMap = ProjectUtil.getQueryMap(encodedQuery);
		continueLoading();
		printExtras(getIntent());
		// The GPS prompt is only advisory; whether loading continues depends on the network check
		// alone.
		if(checkConnections()) {
			onloadData();
		}
	}

	/**
	 * Crashlytics starts only when the build flag enables it, and any exception is logged so
	 * startup still goes on.
	 */
	public void initCrashLytics() {
		try {
			if (BuildConfig.enableCrashlytics)
				Fabric.with(this, new Crashlytics());
		} catch (Exception e) {
			Log.e("AppLauncher", e.getMessage(), e);
		}
	}

	@Override
	public void setIntent(Intent newIntent) {
		loadOnCreate();
	}

	/**
	 * Clears the launcher badge on every call. When the intent carries extras, the stored
	 * "notificationcount" drops by one (for example 3 becomes 2) and every extra is logged.
	 */
	private void printExtras(Intent intent) {
		Bundle bundle  = null;
		ShortcutBadger.applyCount(getApplicationContext(), 0);
		if (intent != null) {
			bundle = intent.getExtras();
		}

		if (bundle != null) {
			int totalNotificationcounter = ProjectUtil.readPrefIntParam(getApplicationContext(), "notificationcount");
			ProjectUtil.updatePrefIntParam(getApplicationContext(), "notificationcount", --totalNotificationcounter);
			for (String key : bundle.keySet()) {
				Log.i("NotificationService", key + "=" + bundle.get(key) + "\n");
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		printExtras(intent);
	}

	private boolean checkConnections() {
		checkGPSAvailability();
		return checkNetworkConnections();
	}

	/**
	 * Shows a no-connection alert and returns false whenever isConnected reports no usable
	 * network.
	 */
	private boolean checkNetworkConnections(){
		boolean ok=true;
		if(!isConnected()){
			ProjectUtil.doAlertDialog(getString(R.string.no_connection), this, true);
			ok=false;
		}
		return ok;
	}


	/**
	 * Prompts only when GPS is off. "Yes" opens the location settings and finishes this activity;
	 * "no" just dismisses the dialog.
	 */
	private void checkGPSAvailability() {
		if (!GPSManager.isGPSEnabled(getApplicationContext())) {
			DialogInterface.OnClickListener lNo = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			};

			DialogInterface.OnClickListener lYes = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					GPSManager.launchGPSOptions(AppLauncher.this); 
					finish();
				}
			};

			GPSManager.buildAlertMessageNoGps(this, lNo, lYes);
		}
	}

	@Override
	public void onGPSUpdate(Location location) {
	}

	/**
	 * Makes a three-way choice. A stored GUID with terms accepted goes to login; no GUID first
	 * requests one, which then leads to registration; a GUID without accepted terms registers
	 * again.
	 */
	private void onloadData() {
		ProjectUtil.isRateDialogueShown=false;
		mGuid = ProjectUtil.getGuid(this);
		Boolean termsAccepted = ProjectUtil.readPrefBoolParam(this, "terms");

		if (mGuid != null && termsAccepted) {
			continueToLogin();
		} else if (mGuid == null) {
			getGuid();
		} else {
			continueToRegistration();
		}
	}

	/**
	 * The anonymous SearchRunnable keeps loginResponse and echo as fields, so the values found in
	 * doSearch reach doneLoading and setupSplash can show the splash screen.
	 */
	private void continueToLogin() {
		final Activity launcher = this;

		final SearchRunnable login = new SearchRunnable(this, 0, "Loading...") {
			Response loginResponse=null;
			String echo=null;

			@Override
			protected void setupSplash() {
				// The background uses the saved "splashbg" colour or the app default; the image
				// uses the saved "splashimg" URL with the current device height and width
				// appended.
				launcher.setContentView(R.layout.splash);
				String sbgColor = ProjectUtil.readPrefStringParam(AppLauncher.this, "splashbg");
				View layout=findViewById(R.id.splashviewLayout);
				layout.setBackgroundColor( (sbgColor!=null) ? Color.parseColor(sbgColor): getResources().getColor(R.color.app_background) );
				TextView tv =(TextView) findViewById(R.id.SplashText);
				tv.setText("Loading...");
				ImageView v = (ImageView) findViewById(R.id.SplashView);
				String splashURL=ProjectUtil.readPrefStringParam(AppLauncher.this, "splashimg");
				if (v!=null) {
					AQuery aq=new AQuery(v);
					aq.image(splashURL+"&height="+ProjectUtil.DEVICE_HEIGHT+"&width="+ProjectUtil.DEVICE_WIDTH, true, true, ProjectUtil.DEVICE_WIDTH, R.drawable.splash); 
				}
			}

			@Override
			protected void doneLoading() {
				// this function is called when login is done
				//check if there is a new request from new install intent
				String newData= ProjectUtil.readPrefStringParam(AppLauncher.this, "REFERRER");
				// echo holds the REFERRER value read at the start of doSearch. If it was null but
				// a referrer is stored now, login runs again so the new referrer gets sent.
				if (echo==null && newData!=null) {
					continueToLogin();
				}else if (loginResponse != null) {
					Log.i(TAG, "Login Successful.. Going to HomeScreen");
					// Saves the server's splash colour so setupSplash uses it on the next launch;
					// null leaves the old value.
					BrandingInfo brinfo = loginResponse!=null ? loginResponse.getBrinfo() : null;
					String sbgColor = brinfo!=null ? brinfo.getSplashBackgroundColor() : null;
					if (sbgColor!=null) {
						ProjectUtil.updatePrefStringParam(AppLauncher.this, "splashbg", sbgColor);
					}
					if (echo!=null) {
						ProjectUtil.clearPrefParam(AppLauncher.this, "REFERRER");
					}
					//Update the splash image also for next time.

					String splashURL = loginResponse.getMainMenu().getLoginSplashImage().getImageURL();
					// Appends the image's last-modified value so a changed image gets a new stored
					// URL. For example, "img?id=7" with value 42 is stored as
					// "img?id=7&timestamp=42"; height and width are added only when the image
					// loads.
					if (splashURL!=null) {
						splashURL = splashURL+"&timestamp="+loginResponse.getMainMenu().getLoginSplashImage().getLastModifed();
						ProjectUtil.updatePrefStringParam(AppLauncher.this, "splashimg", splashURL);
						ImageView v = (ImageView) findViewById(R.id.SplashView);
						AQuery aq=new AQuery(v);
						aq.image(splashURL+"&height="+ProjectUtil.DEVICE_HEIGHT+"&width="+ProjectUtil.DEVICE_WIDTH, true, true, 0, R.drawable.splash);
					}

					String brandName="";
					if(loginResponse.getBrinfo() != null)
					{
						brandName=loginResponse.getBrinfo().getName();
					}

					FlurryLogger.logFlurryEvent("01-1st Installs & Upgrade",
							"App Launch", brandName);
					FlurryLogger.logFlurryEvent("01-App Sessions",
							"App Sessions All Users", brandName);
					String secureSesion = ProjectUtil.readPrefStringParam(AppLauncher.this, "SECURE_SESSION");

					// A stored secure session longer than ten characters counts as a pro user for
					// the extra analytics event.
					if(secureSesion != null && secureSesion.length() > 10)
					{
						FlurryLogger.logFlurryEvent("01-App Sessions",
								"App Session Totals -All Pro Users", brandName);
					}

					// check for authentication

					Authenticate auth = loginResponse.getAuthenticate();
					// An authenticated login copies the current session id into
					// SECURE_LOGIN_SESSION_ID, and an unauthenticated one clears it. With no
					// Authenticate block, the previous value stays.
					if(auth != null){
						if(auth.isAuthenticated()){
							DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
						}else{
							DataProvider.SECURE_LOGIN_SESSION_ID = null;
						}
					}

					// openHomeScreen checks the last server error code again before leaving this
					// screen.
					openHomeScreen();
				} else {
					Log.i(TAG, "Login failed.. Check the error log");
					ProjectUtil.doAlertDialog("We're sorry, we are having some unexpected issues. Please try again later.", AppLauncher.this, true);
				}
			}

			@Override
			protected void doSearch() {
				// Joins the extras into key=value& pairs: extras a=1 and b=2 give "a=1&b=2&", in
				// the bundle's key order. The browser application id is removed first so it is
				// never sent.
				Bundle parametros = getIntent().getExtras();
				StringBuilder intentReferrer=null;
				echo = ProjectUtil.readPrefStringParam(AppLauncher.this, "REFERRER");
				if (parametros!=null) { 
					intentReferrer = new StringBuilder();
					parametros.remove("com.android.browser.application_id");
					Set<String>keys=parametros.keySet();
					Iterator<String> it = keys.iterator();
					while (it.hasNext()) {
						String  key = it.next();
						intentReferrer.append(key);
						intentReferrer.append("=");
						intentReferrer.append(parametros.get(key));
						intentReferrer.append("&");
					}
				}
				String parms = ProjectUtil.mapToQueryString(mParameterMap);
				Log.i(TAG, "referrer from intents: "+intentReferrer);
				Log.i(TAG, "referrer from non intents: "+parms);
				Log.i(TAG, "referrer from install: "+echo);
				// Branding parameters come from the intent extras when they are non-empty,
				// otherwise from the query map string, and only if that is null from the stored
				// install referrer.
				String brandingParams = (intentReferrer!=null && intentReferrer.length()>0) ? intentReferrer.toString() : parms;
				if (brandingParams==null && echo!=null) brandingParams=echo;

				// "type" may hold comma-separated tags, and each RE_BRAND tag (in any case)
				// triggers a rebrand call. Whenever "type" exists, the textcode/bcode check below
				// is skipped, because splitting a non-null string always yields at least one
				// element.
				String type = mParameterMap!=null ? mParameterMap.get("type") : null;
				String [] tags = type!=null ? type.split(",") : null;
				if(tags!=null && tags.length>0) {
					for (int i = 0; i < tags.length; i++) {
						if("RE_BRAND".equalsIgnoreCase(tags[i]) && brandingParams!=null) {
							mServer.reBrandUserWithEchoParams(brandingParams, mDeviceID, mGuid, ProjectUtil.getSignatureAppId(null));
						}
					}
				}
				else if(brandingParams != null && ( brandingParams.toLowerCase().contains("textcode") 
						|| brandingParams.toLowerCase().contains("bcode"))) {
					/*
					 *  Re-brand if user used a barcode or text code
					 */
					mServer.reBrandUserWithEchoParams(brandingParams, mDeviceID, mGuid, ProjectUtil.getSignatureAppId(null));
				}
				// Allows at most three attempts: the test passes for count 0, 1 and 2 and fails at
				// 3, or stops sooner once a response arrives.
				int count = 0;
				while (count++ < 3 && loginResponse==null) {
					Log.i(TAG, "login user:"+count);
					loginResponse = mServer.loginActionNew("Login.action", mGuid, mPhoneNumber,"",
							mEmail, mAppVersion, mDeviceID,
							ProjectUtil.DEVICE_HEIGHT, ProjectUtil.DEVICE_WIDTH);
				}
			}
		};
		login.go();
	}

	/**
	 * Follows the same pattern as login, but calls Register.action, has no rebranding step and
	 * ends at the home screen with terms of use.
	 */
	private void continueToRegistration() {
		final Activity launcher = this;
		final SearchRunnable register = new SearchRunnable(this, 0, "Loading...") {
			Response registrationResponse = null;
			String echo=null;
			@Override
			protected void setupSplash() {
				launcher.setContentView(R.layout.splash);
	    		String sbgColor = ProjectUtil.readPrefStringParam(AppLauncher.this, "splashbg");
	    		String splashURL=ProjectUtil.readPrefStringParam(AppLauncher.this, "splashimg");
	    		View layout=findViewById(R.id.splashviewLayout);
	    		layout.setBackgroundColor( (sbgColor!=null) ? Color.parseColor(sbgColor): getResources().getColor(R.color.app_background) );
	    		ImageView v = (ImageView) findViewById(R.id.SplashView);
	    		TextView splashTxt = (TextView) findViewById(R.id.SplashText);
	    		splashTxt.setText(" Loading...");
	    		if (v!=null) {
	    			AQuery aq = new AQuery(v);
	    			aq.image(splashURL+"&height="+ProjectUtil.DEVICE_HEIGHT+"&width="+ProjectUtil.DEVICE_WIDTH,
	    					true, true, 0, R.drawable.splash); 
	    		} 
			}

			@Override
			protected void doneLoading() {
				String sbgColor=null;
				// this function is called when registration is done
				//check if there is a new request from new install intent
				String newData= ProjectUtil.readPrefStringParam(AppLauncher.this, "REFERRER");
				// As in login, a referrer stored after doSearch began sends the flow to login
				// instead of home.
				if (echo==null && newData!=null) {
					continueToLogin();
				}else if (registrationResponse != null) {
					Log.i(TAG, "Registration Successful.. Going to HomeScreen");
					BrandingInfo brinfo = registrationResponse!=null ? registrationResponse.getBrinfo() : null;
					sbgColor = brinfo!=null ? brinfo.getSplashBackgroundColor() : null;
					if (sbgColor!=null) {
						ProjectUtil.updatePrefStringParam(AppLauncher.this, "splashbg", sbgColor);
					}

					//Update the splash image also for next time.
					String splashURL = registrationResponse.getMainMenu().getLoginSplashImage().getImageURL();
					if (splashURL!=null) {
						splashURL=splashURL+"&timestamp="+registrationResponse.getMainMenu().getLoginSplashImage().getLastModifed();
						ProjectUtil.updatePrefStringParam(AppLauncher.this, "splashimg", splashURL);
						ImageView v = (ImageView) findViewById(R.id.SplashView);
						AQuery aq=new AQuery(v);
						aq.image(splashURL+"&height="+ProjectUtil.DEVICE_HEIGHT+"&width="+ProjectUtil.DEVICE_WIDTH, true, true, 0, R.drawable.splash);
					}
					
					// Clears the referrer only when it was read in doSearch, meaning it was sent
					// with this request.
					if (echo!=null) {
						ProjectUtil.clearPrefParam(AppLauncher.this, "REFERRER");
					}
					
					openHomeScreenWithTermsOfUse();
				} else {
					Log.i(TAG, "Registration failed.. Check the error log");
					ProjectUtil.doAlertDialog("We're sorry, we are having some unexpected issues. Please try again later.", AppLauncher.this, true);
				}
			}

			@Override
			protected void doSearch() {
				echo = ProjectUtil.readPrefStringParam(AppLauncher.this, "REFERRER");
				int count = 0;
				// Makes up to three Register.action attempts, stopping at the first non-null
				// response.
				while (count++ < 3 && registrationResponse==null) {
					Log.i(TAG, "Registering user:"+count);
					registrationResponse = mServer.loginActionNew("Register.action", mGuid, mPhoneNumber,"",
							mEmail, mAppVersion, mDeviceID, 
							ProjectUtil.DEVICE_HEIGHT, ProjectUtil.DEVICE_WIDTH);
				}
			}
		};
		register.go();
	}

	/**
	 * On success, publishes the server's AppConfig globally, or an empty AppConfig when the server
	 * sent none. It then refreshes the login splash, updates the rating counters and opens home
	 * with terms of use, passing the launch data URI.
	 */
	private void openHomeScreenWithTermsOfUse() {
		if (isServerResponseOK()) {
			AppConfig appConfig = mServer.getLoginServerResp().getAppConfig();
			appConfig=(appConfig==null) ? new AppConfig() : appConfig;
			ProjectUtil.APP_CONFIG = appConfig;
			BrandProvider.getInstance().updateLoginSplash(AppLauncher.this);
			
			RatingAppUtil.handleAppVersionChange(this);
			RatingAppUtil.updateLoginCount(this);
			
			ProjectUtil.showHomeWithTermsOfUse(this, true, getIntent().getData());
		} else {
			ProjectUtil.doAlertDialog(DataProvider.getLastError(), this, true);
		}
	}

	/**
	 * An error code of zero or one character counts as success: null or "0" passes, "E1" fails.
	 */
	protected boolean isServerResponseOK() {
		String error = DataProvider.getLastErrorCode();
		return error==null  || error.length()<2;
	}

	/**
	 * Follows the same steps as openHomeScreenWithTermsOfUse but opens the plain home screen.
	 */
	protected void openHomeScreen() {
		if (isServerResponseOK()) {
			AppConfig appConfig = mServer.getLoginServerResp().getAppConfig();
			appConfig=(appConfig==null) ? new AppConfig() : appConfig;
			ProjectUtil.APP_CONFIG = appConfig;
			BrandProvider.getInstance().updateLoginSplash(AppLauncher.this);

			RatingAppUtil.handleAppVersionChange(this);
			RatingAppUtil.updateLoginCount(this);

			ProjectUtil.showHome(this, getIntent().getData());
		} else {
			ProjectUtil.doAlertDialog(DataProvider.getLastError(), this, true);
		}
	}

	/**
	 * On success, stores the GUID in preferences, clears any referrer it sent and moves on to
	 * registration.
	 */
	private void getGuid() {
		SearchRunnable guidRequest = new SearchRunnable(this, 1, "Loading....") {
			Response res = null;
			String echo=null;
			@Override
			protected void doneLoading() {
				// A GUID of five characters or fewer counts as a failure, and an alert is shown
				// instead.
				if (mGuid != null && mGuid.length() > 5) {
					if (echo!=null) {
						ProjectUtil.clearPrefParam(AppLauncher.this, "REFERRER");
					}
					ProjectUtil.updatePrefStringParam(getApplicationContext(), "guid", mGuid);
					continueToRegistration();
				} else {
					ProjectUtil.doAlertDialog("We're sorry, we are having some unexpected issues. Please try again later.", AppLauncher.this, true);
				}
			}

			@Override
			protected void doSearch() {
				// Waits briefly, then makes up to three attempts, each passing the stored install
				// referrer (possibly null); a null response leaves mGuid null so the loop tries
				// again.
				SystemClock.sleep(500);
				echo = ProjectUtil.readPrefStringParam(AppLauncher.this, "REFERRER");
				int count = 0;
				while (count++ < 3 && mGuid == null) {
					res = mServer.getRequestGUID(mPhoneNumber, mEmail, mDeviceID, mAppVersion,echo);
					mGuid = res != null ? res.getGuid() : null;
					Log.i(TAG, "GUID:" + mGuid);
				}
			}
		};
		guidRequest.go();
	}

	/**
	 * A network that is still connecting counts as connected; with no active network the result is
	 * false.
	 */
	private boolean isConnected() {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			NetworkInfo.State state = info.getState();
			connected = (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING);
		}
		return connected;
	}

	private void initParams() {
		// Sets up sizing from the home template and loads the signing app id that the rebrand
		// calls later read.
		ProjectUtil.initilizeSize(getString(R.string.home_template));
		ProjectUtil.loadSigAppId(this);

		mServer = SearchProvider.getInstance();
		if (mServer == null) {
			mServer = SearchProvider.getInstance(getApplicationContext());
		}
		mGpsManager = new GPSManager();
		mGpsManager.getBestLastKnownLocation(this);
		DataDictionary.initiate();
		// Exposes the package name as the {protocol} client variable.
		DataProvider.clientVariables.put("{protocol}", getApplicationContext().getPackageName());
		ServerCache.clearURLsCash();
		ProjectUtil.SCHEMA_VERSION = getString(R.string.schema);
		ProjectUtil.RES_DOWNLOADING = BitmapFactory.decodeResource(getResources(), R.drawable.downloading_new); 
		ProjectUtil.NO_PHOTO = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
		DBhelper.instanciateDefaultInstace(this);
		// After a version change, resets the SQL cache and then syncs the stored version code, so
		// the reset happens once per upgrade.
		if (ProjectUtil.isNewVersion(getApplicationContext())) {
			DBhelper.getDefaultInstace().resetSQLCache();
			ProjectUtil.syncVersionCode(this);
		}
		// -1 means no default view is saved yet, so the resource default is written once and later
		// runs keep whatever is stored.
		int defaultView = ProjectUtil.readPrefIntParam(this, "default_view_new",-1);
		if (defaultView==-1) {
			ProjectUtil.updatePrefIntParam(this, "default_view_new", Integer.parseInt(getString(R.string.default_view)));
		}
		DataProvider.APPLICATION_STATE = "RUNNING";
		String agentId = ProjectUtil.readPrefStringParam(this, "agentid");
		// Adds the stored agent id as the {AGENTID} client variable only when one exists.
		if (agentId!=null) {
			DataProvider.clientVariables.put("{AGENTID}",agentId);
		}
		startCrashLogging();
	}


	/**
	 * Installs CrashReporter as the default uncaught exception handler and gives it the previous
	 * handler, the connectivity service and the app context.
	 */
	protected void startCrashLogging() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		CrashReporter cr = new CrashReporter(Thread.getDefaultUncaughtExceptionHandler(), cm, getApplicationContext());
		Thread.setDefaultUncaughtExceptionHandler(cr);
	}

	private void continueLoading() {
		WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = mWinMgr.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		ProjectUtil.DEVICE_WIDTH = metrics.widthPixels;
		ProjectUtil.DEVICE_HEIGHT = metrics.heightPixels;

		// Computes the physical diagonal from each axis's dpi before any swap, so the swap does
		// not affect it. For example, 1080x1920 at 480 dpi gives 2.25 and 4.0 inches, for a
		// diagonal of about 4.59.
		float widthDpi = metrics.xdpi;
		float heightDpi = metrics.ydpi;

		float widthInches = metrics.widthPixels / widthDpi;
		float heightInches = metrics.heightPixels / heightDpi;

		ProjectUtil.SCREE_SIZE_IN_INCHES = Math.sqrt(widthInches * widthInches + heightInches * heightInches);

		//Width should always be smaller for portrait orientation
		if (ProjectUtil.DEVICE_WIDTH>ProjectUtil.DEVICE_HEIGHT) {
			// Swaps width and height with three XORs and no temporary variable, but only when
			// width is strictly larger, so 1920x1080 becomes 1080x1920 and square screens stay
			// unchanged.
			ProjectUtil.DEVICE_WIDTH = ProjectUtil.DEVICE_WIDTH ^ ProjectUtil.DEVICE_HEIGHT;
			ProjectUtil.DEVICE_HEIGHT = ProjectUtil.DEVICE_WIDTH ^ ProjectUtil.DEVICE_HEIGHT;
			ProjectUtil.DEVICE_WIDTH = ProjectUtil.DEVICE_WIDTH ^ ProjectUtil.DEVICE_HEIGHT;
		}

		// Server templates receive the portrait-ordered size and the device model as client
		// variables.
		DataProvider.clientVariables.put("{height}", ""+ProjectUtil.DEVICE_HEIGHT);
		DataProvider.clientVariables.put("{width}", ""+ProjectUtil.DEVICE_WIDTH);
		DataProvider.clientVariables.put("{model}", Build.MODEL);
	}

	/**
	 * Listens for location only while resumed; onPause stops listening and removes the callback
	 * again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mGpsManager.startListening(getApplicationContext());
		mGpsManager.getBestLastKnownLocation(getApplicationContext());
		mGpsManager.setGPSCallback(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mGpsManager.stopListening();
		mGpsManager.setGPSCallback(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mGpsManager = null;
		finish();
	}
}
