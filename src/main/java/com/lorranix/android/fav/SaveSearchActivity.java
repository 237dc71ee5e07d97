/*
 * Saves the current search as a favorite, either as a notification subscription or by a background
 * save, on a screen that shows a suggested name and the active filters. Each onResume fills the
 * name and filter views from the inherited results and refreshes the notification section.
 * saveAsFavorite reads the name, the toggle and the check boxes, and chooses its path by the
 * NOTIFICATIONS_ENABLED config value. On the subscription path, every search parameter is copied
 * into the request.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveSearchActivity extends SaveFavoriteActivity {

	private static final String TAG = SaveSearchActivity.class.getName();
	
	
	public SaveSearchActivity() {
		super(R.layout.save_search_screen);
	}
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);		

		// onCreateDone runs only when the app process was not killed.
		if(!ProjectUtil.isAppKilled(this)) {
			onCreateDone();
		}
	}
	
	
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the name, filters and toggle are rebuilt each time the screen
		// returns.
		fillSaveSearchData();
		
	}
	
	
	
	protected void saveAsFavorite() {
		
		TextView saveName = (TextView)findViewById(R.id.saveName);
		boolean notificationFlag = ((ToggleButton)findViewById(R.id.notification_on_off)).isChecked();
		boolean notificationsAllowed = "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"));
		// A name of at least one character is required; otherwise the no_savename_error alert is
		// shown.
		String txt = "" + saveName.getText();
		
		if(txt != null && txt.length() >= 1) {
			
			if(notificationsAllowed) {
				//subscribe for notification now..
				String guid = ProjectUtil.getGuid(this);
				boolean instant = false;
				boolean daily = false;
				boolean weekly = false;

				boolean email = false;
				boolean push = false;
				boolean text = false;
				
				// When the toggle is off, every frequency and channel flag stays false, and the
				// request is still sent.
				if(notificationFlag) {
					instant = ((CheckBox)findViewById(R.id.instantCheckBox)).isChecked();
					daily = ((CheckBox)findViewById(R.id.dailyCheckBox)).isChecked();
					weekly = ((CheckBox)findViewById(R.id.weeklyCheckBox)).isChecked();

					email = ((CheckBox)findViewById(R.id.emailCheckBox)).isChecked();
					push = ((CheckBox)findViewById(R.id.pushCheckBox)).isChecked();
					text = ((CheckBox)findViewById(R.id.textCheckBox)).isChecked();
				}
				
				JSONObject requestData=new JSONObject();

				try {
					requestData.putOpt("application_snowflake", getString(R.string.app_id));
					requestData.putOpt("user_guid", guid);							

					//set subscriptions now (boolean)
					requestData.putOpt("frequency_instant", instant);
					requestData.putOpt("frequency_daily", daily);
					requestData.putOpt("frequency_weekly", weekly);

					//set notification destinations now (boolean)
					requestData.putOpt("email", email);
					requestData.putOpt("push", push);
					requestData.putOpt("sms", text);
					
					//subscription name and other parameter...
					
					Map<String,String> searchParameter = results != null ? results.getSearchParameters() : null;
					
					if(searchParameter != null && searchParameter.size() > 0)
					{
						// Each search parameter becomes a top-level key. Because they are added
						// after the frequency and channel flags, a parameter with one of those
						// names replaces that flag. The subscription_name, searchInfo,
						// notification_type and applicationType values written below in turn
						// replace any parameter of the same name.
						for(Map.Entry<String, String> paramValuePair : searchParameter.entrySet() ) {
							requestData.putOpt(paramValuePair.getKey(), paramValuePair.getValue());
						}
					}
					requestData.putOpt("subscription_name", txt);
					
					// searchInfo falls back to an empty string when there are no results.
					requestData.putOpt("searchInfo", results != null ? results.getSearchInfo() : "");
					requestData.put("notification_type", "saved_search");
					// applicationType is read from the search parameters, and putOpt leaves it out
					// when there is no such parameter.
					requestData.putOpt("applicationType", searchParameter != null ? searchParameter.get("applicationType") : null);
					
									
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.setInverseBackgroundForced(false);
					dialog.setCanceledOnTouchOutside(false);
					
					
					AQuery aq = new AQuery(this);
					String saveAndSubscribeForNotification = ProjectUtil.getAPIServiceURL(this)+"notification/subscription";

					Log.i("URL", saveAndSubscribeForNotification);
					Log.i("URL parameters",requestData.toString());
					

					AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {

				        @Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
				            showSubscriptionResponse(json, status);
				        }
				        
				    };
				    // The API key from resources and the stored tgt preference are sent as
				    // headers.
				    cb.header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key));
				    String tgt = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt");
					cb.header("X-LORRANIX-TGT", tgt);				    
					aq.progress(dialog).post(saveAndSubscribeForNotification, requestData, JSONObject.class, cb);
					
				}catch(JSONException jse) {
					// A JSON build failure is only logged; no request is sent.
					Log.i(TAG," JSON Exception ", jse);
				}
			}else {
				
				// Background save: any non-empty reply from saveCurrentSearch counts as success
				// and is shown.
				SearchRunnable saveThread = new SearchRunnable(this, 1, "Saving as your favorite search.", false) {
					
					String result = null;
					@Override
					protected void doSearch() {
						result = searchprovider.saveCurrentSearch(txt, brandCode);
					}
	
					@Override
					protected void doneLoading() {
						if(result != null && result.length() > 0) {
							ProjectUtil.doAlertDialog(result, SaveSearchActivity.this, true);
						}
						else {
							// An empty reply falls back to the provider's last error, and then to
							// a fixed message.
							String error = DataProvider.getLastError();
							if(error == null || error.length() <= 0) {
								error = "There was some problem saving your favorite search, Please try again!.";
							}
							ProjectUtil.doAlertDialog(error, SaveSearchActivity.this, false);
						}
						
					}
				};
				
				saveThread.go();
			}
		}
		else {
			ProjectUtil.doAlertDialog(getString(R.string.no_savename_error), this, false);
		}
	}
	
	protected void fillSaveSearchData() {
		applySaveData();
		updateNotificationSubscriptionUI();
	}
	
	protected void applySaveData() {
		
		TextView saveName = (TextView)findViewById(R.id.saveName);
		TextView filtersDisplay = (TextView)findViewById(R.id.filtersDisplay);
		
		String nameSuggestion = getNameSuggestion();
		String refineString = getRefineString();
		
		// A name already held in saveNameStr wins over the summary-text suggestion.
		saveName.setText( saveNameStr != null  ? saveNameStr :  nameSuggestion );
		
		
		// The filter row is shown only when the search info is non-empty.
		if(refineString != null && refineString.length() > 0) {
			filtersDisplay.setText(refineString);
			findViewById(R.id.staticDisplay).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.staticDisplay).setVisibility(View.GONE);
		}

		ToggleButton notificationConfig = (ToggleButton)findViewById(R.id.notification_on_off);
		// The toggle is reset from NOTIFICATIONS_DEFAULT on each resume.
		notificationConfig.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_DEFAULT")));
		
		
		if(!"true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))) {
			findViewById(R.id.notificationLayout).setVisibility(View.GONE);
		}else {
			findViewById(R.id.notificationLayout).setVisibility(View.VISIBLE);
		}
	}

	private String getRefineString(){
		
		// Both helpers return null when there are no results, which hides the filter row and
		// leaves the name empty unless saveNameStr is set.
		return results != null ? results.getSearchInfo() : null;
	}
	
	private String getNameSuggestion() {
		return results != null ? results.getSummaryText() : null;
	}
	
}
