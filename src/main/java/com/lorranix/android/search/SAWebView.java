/*
 * Shows a web page inside an activity. The URL comes from the intent or a sign-in string resource,
 * and it is loaded with stored tgt and st values sent as custom headers, after old session cookies
 * are cleared. A chrome client drives the progress bar and page visibility, and it answers
 * geolocation prompts and script alerts with dialogs. The nested WebViewClient shows a spinner
 * between page start and finish, asks the user about SSL errors, and routes links: phone, mail and
 * sms links open other apps, http(s) stays in the view, and links starting with the package name
 * can start server calls, close the screen, or go to shared processing. The isCanceled flag, set
 * in onPause and cleared in onResume, stops the spinner and server calls while the activity is
 * paused.
 */
package com.lorranix.android.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingAppUtil;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SAWebView extends AppActivity
{	
 public final static String TAG = "WebView";
 
 /**
  * Spinner dialog built in onCreate. It is shown by onPageStarted and dismissed by onPageFinished
  * or just before a server call starts.
  */
 private ProgressDialog pd;	
 
 /**
  * Set from the "popup" string extra; while false, onCreateOptionsMenu adds nothing and returns
  * false.
  */
 boolean popupMenu;
 protected BrandingInformation _brandConfig = null;
 protected boolean showArea = false;
 protected boolean showHeader = true;
 /**
  * Taken from ProjectUtil in onCreate and passed on when the Area menu item is chosen.
  */
 protected int viewType;
 protected SearchProvider server = null;
 /**
  * True between onPause and onResume; while set, no spinner is shown and link-triggered server
  * calls are skipped.
  */
 private boolean isCanceled = false; 
 /**
  * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes, passed to Flurry in onStart.
  */
 private final static int FLURRY_MILLIS= 30*60*1000;

 @Override	 
 public void onCreate(Bundle savedInstanceState) 
 {
  super.onCreate(savedInstanceState);
  
  this.getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
  
  boolean showInPopup = getIntent().getBooleanExtra("showAsDialog",false);
  if(showInPopup)
  {
   // The theme is applied before setContentView so that the inflated layout picks up the dialog
   // style.
   this.setTheme(android.R.style.Theme_Dialog);
  }
  setContentView(R.layout.sa_webview);
  _brandConfig = SearchProvider.getHomeBrand();
  server = SearchProvider.getInstance();
  this.viewType = ProjectUtil.getAreaViewDataType();
  String url = getIntent().getStringExtra("url");   		           
  // Without a "url" extra the sign-in URL resource is used, and either value then goes through
  // ProjectUtil.replaceclientVaiables before loading.
  if (url == null) url = getString(R.string.pro_sign_in_url);
  url = ProjectUtil.replaceclientVaiables(url);
  
  showArea = getIntent().getBooleanExtra("area",false);
  // The header defaults to shown; only an explicit false hides the HeaderBar view.
  showHeader = getIntent().getBooleanExtra("header",true);
  
  	if(showHeader)
  	{
  		addHeaderBar();
  	}
  	else
  	{
  		findViewById(R.id.HeaderBar).setVisibility(View.GONE);
  	}
  	
  String pop = getIntent().getStringExtra("popup");
  Log.i("URL",url+"");
  CrashReporter.logCrashLyticsLog(url);
  if(pop != null)
  {
   // Boolean.parseBoolean yields true only for "true" in any letter case, so any other text turns
   // the menu off.
   popupMenu = Boolean.parseBoolean(pop);
  }

  
  webView = (WebView) findViewById(R.id.webview);   
  WebSettings settings = webView.getSettings();
  settings.setJavaScriptEnabled(true);
  settings.setDomStorageEnabled(true);
  settings.setGeolocationEnabled(true);
  settings.setLightTouchEnabled(true);
  settings.setUseWideViewPort(true);
  
  progressBar = (ProgressBar) findViewById(R.id.progress);
  // 100 means an initial zoom of 100 percent.
  webView.setInitialScale(100);
  webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);  
  //BLANK the page and progress till finish loading
  webView.setVisibility(View.INVISIBLE);
  setChromeClient(webView);
  pd=new ProgressDialog(this);
  pd.setIndeterminate(true);
  pd.setMessage("Loading...");
  pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
  pd.setCancelable(false);
  webView.setWebViewClient(new SAWebViewClient(this));
  webView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
  // Any press or release gives the WebView focus if it lacks it; returning false leaves the event
  // to the WebView's own touch handling.
  webView.setOnTouchListener(new View.OnTouchListener()
  {
   public boolean onTouch(View v, MotionEvent event) 
   {
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_UP:
     if (!v.hasFocus()) 
     {
      v.requestFocus();
     }
     break;
    }
    return false;
   }
  });
   //REMOVE OLD SESSION COOKIE (IF EXISTS)
   removeOldSessionCookie();
   webView.requestFocusFromTouch();
   // Headers are added only for values found in preferences, so with neither stored the map is
   // empty. The values are written by the Authenticate flow when its link contains "TGT".
   Map<String,String> headers = new HashMap<String,String>();
   String tgt = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt");
   String st = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "st");
   if(tgt !=  null)
   {
    headers.put("X-LORRANIX-TGT", tgt);
   }
   if(st !=  null)
   {
    headers.put("X-LORRANIX-ST", st);
   }
   webView.loadUrl(url, headers);
 }
 
	/**
	 * Drops session cookies left from earlier visits, so the first request relies on the tgt/st
	 * headers rather than an old session. It must run before loadUrl.
	 */
	private void removeOldSessionCookie() 
	{
		 //remove old session cookie
		CookieSyncManager cookieSyncMgr = CookieSyncManager.
                createInstance(webView.getContext());

		   CookieManager cookieMgr = CookieManager.getInstance();
		   // Cookie acceptance stays on, so cookies set by the new page are kept.
		   cookieMgr.setAcceptCookie(true);
		   cookieMgr.removeSessionCookie();

		   cookieSyncMgr.sync();
	}

 ProgressBar progressBar;
 
 WebView webView;
 
 /**
  * Installs the chrome client on the webView field, which must already be set. It also points the
  * geolocation database at the app's data directory.
  */
 protected void setChromeClient(WebView targetWebView) 
 {
	  webView.setWebChromeClient(new WebChromeClient() 
	  {
	    
	    @Override
	    public void onProgressChanged(WebView view, int progress) 
	    {     
	     // progress runs from 0 to 100. Below 100 the page is hidden with GONE and the bar shown;
	     // at 100 this is reversed.
	     progressBar.setProgress(progress);
	     if(progress == 100)
	     {
	    	 progressBar.setVisibility(View.GONE);
	    	 webView.setVisibility(View.VISIBLE);
	     }
	     else
	     {
	      progressBar.setVisibility(View.VISIBLE);
	      webView.setVisibility(View.GONE);
	     }
	    }
	    
	    // The dialog cannot be dismissed without a button, so the callback always gets an answer
	    // for this origin.
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) 
	    {
	    	// The page gets the location only when the user allows it, and only this once.
	    	new AlertDialog.Builder(SAWebView.this)
	    	  .setMessage(origin + " wants to use your location.")
	    	  .setPositiveButton("Allow", new DialogInterface.OnClickListener() 
	    	  {
	    		  public void onClick(DialogInterface dialog, int which) 
	    		  {
	    			  callback.invoke(origin, true, false);
	    		  }
	    	  })
	    	  .setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() 
	    	  {
	    		  public void onClick(DialogInterface dialog, int which) 
	    		  {
	    			  callback.invoke(origin, false, false);
	    		  }
	    	  })
	    	  .setCancelable(false)
	    	  .show();
	    }
	    
	    // Returning true tells the WebView the alert is handled here. The page's script stays
	    // blocked until result.confirm() runs when OK is pressed.
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
		{
			new AlertDialog.Builder(SAWebView.this)
	          .setTitle("Message") 
	          .setMessage(message)
	          .setPositiveButton(android.R.string.ok,
	                  new AlertDialog.OnClickListener() 
	                  {
			               public void onClick(DialogInterface dialog, int which) 
			               {
			            	  result.confirm();
			            	}
	                  })
	                  .setCancelable(false)
	                  .create()
	                  .show();
			return true;
		}
	  });   
	  // Builds a path such as /data/data/ followed by the app's package name.
	  webView.getSettings().setGeolocationDatabasePath("/data/data/" + this.getApplicationContext().getPackageName());
 }
 
 /**
  * Styles the HeaderBar from the home brand: the back icon is chosen by color darkness, and the
  * background and logo image come from the brand, falling back to the login_header drawable. The
  * bar is made visible even when no brand is found.
  */
 protected void addHeaderBar() 
 {
	  ViewGroup hdr = (ViewGroup) findViewById(R.id.HeaderBar);
	  if (hdr != null) 
	  {
	   	   BrandingInformation brandConfig = SearchProvider.getHomeBrand();

	   	  if( brandConfig != null) 
	   	  {
	   		  View v = findViewById(R.id.headerBackAction);
	   		  
	   		  if(v != null && v instanceof ImageView)
	   		  {
	   			  // On a dark header color the header_back icon is used; on a light one,
	   			  // header_back_dark.
	   			  if(ProjectUtil.isDarkColor(brandConfig.getHeaderColor()))
	   			  {
	   				  ((ImageView)v).setImageResource(R.drawable.header_back);
	   			  }
	   			  else
	   			  {
	   				  ((ImageView)v).setImageResource(R.drawable.header_back_dark);
	   			  }
	   	  	  }
	   		  
	   		  hdr.setBackgroundColor(brandConfig.getHeaderColor());
	    	BitmapDrawable headerDrawable=null;
	    	 Bitmap headerImage = _brandConfig.getHeaderImage();
	    	 if(headerImage!=null)
	    	 {
	    		 headerDrawable = new BitmapDrawable(getResources(), headerImage);
	    	 }
	    	 if(headerDrawable == null)
	    	 {
	    		 // Falls back to the bundled login_header image when the brand has no header
	    		 // image.
	    		 headerDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.login_header)); 
	    	 }
	    	 if(headerDrawable != null)
	    	 {
	    		 ImageView iv = (ImageView) hdr
	    	                .findViewById(R.id.ImageView01);
	    	  if (iv != null) 
	    	  {
	    	   iv.setImageDrawable(headerDrawable);

	    	  }
	    	 
	    	 }
	   	  }
	   hdr.setVisibility(View.VISIBLE);
	  }
 }
 
@Override
public void onStart() 
{
	super.onStart();
	FlurryAgent.onStartSession(this,getString(R.string.flurry_key));
	// Sessions resumed within 30 minutes continue the same Flurry session.
	FlurryAgent.setContinueSessionMillis(FLURRY_MILLIS);
}

@Override
public void onPause() {
	super.onPause();
	isCanceled = true;
}

@Override
public void onResume() {
	super.onResume();
	isCanceled = false;
}

@Override
public void onStop() 
{
	super.onStop();
	FlurryAgent.onEndSession(this);
}

/**
 * Default handling of Back-button on WebView.
 */

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) 
{
    // onPageFinished clears history after each load, so canGoBack is usually false and Back then
    // falls through to the default handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
    {
        webView.goBack();
        return true;
    }	
    return super.onKeyDown(keyCode, event);
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
 boolean showPopupMenu = false;
 // Item ids 2 (Area) and 1 (Home) must match the cases in onOptionsItemSelected.
 if(popupMenu)
 {
  if(showArea)
  {
   MenuItem areaItem = menu.add(Menu.NONE, 2, Menu.NONE, "Area");
   areaItem.setIcon(R.drawable.area);
   // The hint toast appears only while the login count is 0, 1 or 2.
   if(RatingAppUtil.getLoginCount(this)<3)
   {
    String txt = getResources().getString(R.string.area_toast_prompt);
    Toast t = Toast.makeText(this, txt,Toast.LENGTH_LONG);
    t.setGravity(Gravity.CENTER,0,0);
    t.show();
   }
  }
  MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Home");
  item.setIcon(R.drawable.menu_home);
  showPopupMenu = true;
 }
 return showPopupMenu;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) 
{
	switch(item.getItemId())
	{
		case 1:
			ProjectUtil.goHome(this);
			break;
		case 2:
			// The area view type is stored before the dialog opens, and the dialog gets the
			// original viewType.
			ProjectUtil.setAreaViewDataType(ProjectUtil.getAreaView(this.viewType));
			ProjectUtil.displayAreaViewDialog(this, viewType,0);
			break;
		default:
			// Unknown ids return false so that other handlers can process the item.
			return false;
	}
	return true;
}
	/**
	 * Handles page lifecycle, SSL errors and link routing for this activity's WebView. It uses the
	 * outer activity's pd, isCanceled, progressBar and server fields.
	 */
	class SAWebViewClient extends WebViewClient
	{
		Activity act;
		public SAWebViewClient(Activity act)
		{
			this.act = act;
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) 
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(act);
			// The generic message is kept for any primary error other than the five handled below.
			int messageId = R.string.sslerr_generic;
			Log.i(TAG, "SSL Error:"+error.toString());
			
			switch(error.getPrimaryError())
			{
			case SslError.SSL_DATE_INVALID:
				messageId = R.string.sslerr_dateinvalid;
				break;
			case SslError.SSL_EXPIRED:
				messageId = R.string.sslerr_expired;
				break;					
			case SslError.SSL_NOTYETVALID:
				messageId = R.string.sslerr_notyetvalid;
				break;
			case SslError.SSL_IDMISMATCH:
				messageId = R.string.sslerr_idmismatch;
				break;
			case SslError.SSL_UNTRUSTED:
				messageId = R.string.sslerr_untrusted;
				break;	
			}
			    
		    alertBuilder.setTitle(R.string.sslerr_dialog_title);
		    alertBuilder.setMessage(messageId);
		    // Yes continues loading despite the error; No cancels the load.
		    alertBuilder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() 
		    {					
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					handler.proceed();
				}
			});
		    alertBuilder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() 
		    {					
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					handler.cancel();
				}
			});
		    AlertDialog dialog = alertBuilder.create();
		    dialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) 
		{
			// tel: links open the dialer, and returning true stops the WebView from loading them
			// itself.
			if (url.startsWith("tel:")) 
			{
			    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			    act.startActivity(intent);
			    return true;
			} 
			else if (url.startsWith("mailto:")|| url.startsWith("sms:")) 
			{
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			    act.startActivity(intent);
			    return true;
			}
			else if
			(
					url.startsWith("http:") || url.startsWith("https:")
			) 
			{
			    view.loadUrl(url);
			    return false;
			}
			// Any other scheme is parsed here; the links after this point are "market" or ones
			// starting with the package name.
			Uri uri = Uri.parse(url);
	   		String scheme = uri.getScheme();
	   	
		   	if(scheme.equals("market"))
		   	{ 
		   		// The text after '?' is parsed as the query. With no '?', indexOf gives -1, +1
		   		// gives 0, and the whole URL is parsed.
		   		Map<String,String> queryMap = ProjectUtil.getQueryMap(url.substring(url.indexOf("?")+1));
		   		ProjectUtil.processExtraData(url,queryMap,SAWebView.this);
		   		return true;
		   	}
		   	else if(url.startsWith(getApplicationContext().getPackageName()))
			{
			   	   
			   	   Uri _uri = Uri.parse(url);
			   	   String parms = null; 
		    	   String action = "";
		    	   StringBuilder sb = new StringBuilder();
			   	   if(_uri != null)
			   	   {
			   		   parms = _uri.getQuery();
			   	   }
			   if (parms != null) 
			   {
				   Log.i(TAG, parms);
			   }
			   if (url != null)
			   {
				   Log.i(TAG, url);   
			   }
			   final Map<String,String> queryMap = ProjectUtil.getQueryMap(url);
			   Set<String> keys = null;
			   
			   if (queryMap != null) 
			   {
				   keys = queryMap.keySet();
			   }
			   if (keys != null && keys.size() > 0) 
			   {

				    for (String string : keys) 
				    {
					     sb.append(string).append("=")
					       .append(Uri.encode(queryMap.get(string))).append(
					         "&");
				    }
			   }
			   
			   String parmsenc = "";
			   if (sb.length() > 0) 
			   {
				parmsenc = sb.substring(0,sb.length() - 1);  
			   }
			   if (queryMap != null)
			   {
				   // action stays "" when no map is returned, and becomes null when the map has no
				   // "action" key.
				   action = queryMap.get("action");
			   }
			   // final copies for use inside the background searches
			   final String actionParam = action;
			   final String encodedParams = parmsenc;
			   // Substring checks run in order Authenticate, Rebrand, exitwebview, so a URL
			   // containing several is handled by the first match.
			   if(url.contains("Authenticate"))
		    	{
		     			// doSearch stores the server Response in res, and doneLoading reads it to
		     			// pick one of three dialogs.
		     			SearchRunnable sr = new SearchRunnable(SAWebView.this,1)
						{
			  				Response res = null;	
			  				protected void doneLoading()
			  				{
			  					com.lorranix.android.xml.Error er = null;
			  					if(res != null)
			  					{
			  						er = res.getError();
			  					}
			  					String message = null;
			  					if(res != null)
			  					{
			  						message = res.getMessage();
			  					}
					     		 // A null response means no reply: an error dialog appears and the
					     		 // activity finishes when it is dismissed.
					     		 if(res == null)
					     		 {
					     			 ProjectUtil.doAlertDialog("Could not connect to server, Please try again later.",SAWebView.this,new DialogInterface.OnClickListener() 
							            {	
							     	            public void onClick(DialogInterface dialog, int id) 
							     	            {
							     	            	dialog.cancel();
							     	            	SAWebView.this.finish();
							     	            }
								     });
					     		 }
					     		 else if(er == null)
					     		 {
					     			 // On success the current session id is copied into
					     			 // SECURE_LOGIN_SESSION_ID, marking the login session.
					     			 DataProvider.SECURE_LOGIN_SESSION_ID = DataProvider._jsessionid;
					     			 FlurryLogger.logFlurryEvent("01- Account Login", "Authentication Response",message!=null? message:"");
					     			 // Flurry has already logged "" for a missing message; the
					     			 // default text is used only for the dialog.
					     			 if(message == null)
					     			 {
					     				message = "Logged in successfully!"; 
					     			 }
					     			 ProjectUtil.doAlertDialog(message,SAWebView.this,new DialogInterface.OnClickListener() 
							            {	
							     	            public void onClick(DialogInterface dialog, int id) 
							     	            {
							     	            	dialog.cancel();
							     	            	// The home screen is refreshed with this response
							     	            	// before the activity closes.
							     	            	ProjectUtil.refreshHomeScreen(res, SAWebView.this);
							     	            	SAWebView.this.finish();
							     	            }
								     });
					     		 }
						 		 else if(er != null)
					     		 {
					     			 // An error response clears the login session id before its
					     			 // message is shown.
					     			 DataProvider.SECURE_LOGIN_SESSION_ID = null;
					     			 FlurryLogger.logFlurryEvent("01- Account Login", "Authentication Response",er.getErrorMessage());
					     			 ProjectUtil.doAlertDialog(er.getErrorMessage(),SAWebView.this,new DialogInterface.OnClickListener() 
							            {	
							     	            public void onClick(DialogInterface dialog, int id) 
							     	            {
							     	            	dialog.cancel();
							     	            	SAWebView.this.finish();
							     	            }
								     });
					     		 }
			  					
			  				}
			  				protected void doSearch() 
			  				{
			  					// The check for "TGT" is case-sensitive, while the keys read are
			  					// lowercase "tgt" and "st". Stored values are sent as headers on
			  					// the next load in onCreate.
			  					if(url.contains("TGT"))
			  					{
			  						String tgt = queryMap.get("tgt");
			  		    	    	String st = queryMap.get("st");
				  		    	    if(tgt != null)
					  		    	{
					  		    		ProjectUtil.updatePrefStringParam(ProjectUtil.appContext, "tgt", tgt);
					  		    	}
					  		    	if(st != null)
					  		    	{
					  		    		ProjectUtil.updatePrefStringParam(ProjectUtil.appContext, "st", st);
					  		    	}
			  					}
			  					// Both Authenticate and Rebrand call webAuthenticateConform with
			  					// the action and the re-encoded parameters.
			  					res = server.webAuthenticateConform(actionParam,encodedParams);
			  				}
		  				};
		  				// While paused, the call is skipped but the link still counts as handled,
		  				// so the WebView does not load it.
		  				if(!isCanceled)
		  				{
			  				if(pd.isShowing())
							{
								// The page spinner is closed before the call starts.
								pd.dismiss();
							}
			  				sr.go();
		  				}
		  				return true;
		    	}
			   else if(url.contains("Rebrand"))
			   {
				   // Same flow as Authenticate, but nothing is stored and the session id is left
				   // unchanged on success.
				   SearchRunnable sr = new SearchRunnable(SAWebView.this,1){
					  Response res = null;	
					  
					  protected void doneLoading()
					  {
						  com.lorranix.android.xml.Error er = null;
						  if(res != null)
						  {
							  er = res.getError();
						  }
						  String message = null;
						  if(res != null)
						  {
							  message = res.getMessage();
						  }
						  if(res == null)
						  {
							   ProjectUtil.doAlertDialog("Could not connect to server, Please try again later.",SAWebView.this,new DialogInterface.OnClickListener() 
							            {	
							     	            public void onClick(DialogInterface dialog, int id) 
							     	            {
							     	            	dialog.cancel();
							     	           	SAWebView.this.finish();
							     	            }
							    		 });
						  }
						  else if(er == null)
						  {
							  FlurryLogger.logFlurryEvent("01- Bio Page Branding", "Bio Page Branding Response",message!=null? message:"");
							  if(message == null)
							  {
								  message = "Logged in successfully!"; 
							  }
							  ProjectUtil.doAlertDialog(message,SAWebView.this,new DialogInterface.OnClickListener() 
							            {	
							     	            public void onClick(DialogInterface dialog, int id) 
							     	            {
							     	           	dialog.cancel();
							     	           	ProjectUtil.refreshHomeScreen(res, SAWebView.this);
							     	           	SAWebView.this.finish();
							     	            }
							    		 });
						  }
						  else if(er != null)
						  {
							  // As with Authenticate, an error response clears the login session
							  // id.
							  DataProvider.SECURE_LOGIN_SESSION_ID = null;
							  FlurryLogger.logFlurryEvent("01- Bio Page Branding", "Bio Page Branding Response",er.getErrorMessage());
							  ProjectUtil.doAlertDialog(er.getErrorMessage(),SAWebView.this,new DialogInterface.OnClickListener() 
							            {	
							     	            public void onClick(DialogInterface dialog, int id) 
							     	            {
							     	            	dialog.cancel();
							     	            	SAWebView.this.finish();
							     	            }
								     });
						  }
					  }  

					 protected void doSearch()
					 {
						 res = server.webAuthenticateConform(actionParam, encodedParams);
					 }
				  };
		  			if(!isCanceled)
		  			{
		  				if(pd.isShowing())
						{
							pd.dismiss();
						}
		  				sr.go();
		  			}
				  return true;
			   }
			   else if(url.contains("exitwebview"))
			   {
			     // An exitwebview link closes the activity and is not loaded.
			     SAWebView.this.finish();
			     return true;
			   }
			   // Any other app link goes to shared processing with its parsed query.
			   ProjectUtil.processExtraData(url, queryMap, SAWebView.this);
			   return true;
			}
			// Unmatched schemes return false, leaving the load to the WebView.
			return false;
		}
		
		public void onPageStarted(WebView v, String url, Bitmap bmp)
		{
			// The spinner appears on every page start unless the activity is paused.
			if(pd != null)
			{
				if(!isCanceled)
				{
					pd.show();
				}
			}
		}
	
		public void onPageFinished(WebView v, String url)
		{
			Log.i(TAG,"Page finished: "+ url);
			if(pd != null && isCanceled == false)
			{
				if(pd.isShowing())
				{
					pd.dismiss();
				}
	   		}
			// History is dropped after each load, so Back never returns to an earlier page once
			// the current one finishes.
			v.clearHistory();
			 progressBar.setVisibility(View.GONE);
			 // The page is shown 100 ms after finishing. The TimerTask runs off the UI thread, so
			 // the visibility change goes through runOnUiThread, and t.cancel() ends the timer
			 // after this single run.
			 final Timer t = new Timer(); 
			 t.schedule(new TimerTask(){
				    
			    public void run() {
			    	 t.cancel();
			    	 runOnUiThread(new Runnable(){
					    
			    	 public void run() {
			    		 webView.setVisibility(View.VISIBLE);
					    
					 }
				    });
				   
				  }
				 }, 100);
		}
	}
}
