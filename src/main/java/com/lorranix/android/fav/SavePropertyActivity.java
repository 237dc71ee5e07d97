/*
 * Shows a chosen listing on a save screen and saves it as a favorite property, either by posting a
 * notification subscription or by a background save. onCreate picks the place from the inherited
 * results, and each onResume fills the views from it through applyData and refreshes the
 * notification section. The three trigger check boxes get their defaults and colors here and feed
 * the subscription request. saveAsFavorite reads the entered name, the toggle and the check boxes,
 * and chooses its path by the NOTIFICATIONS_ENABLED config value.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.AbstractPlace;
import com.lorranix.android.model.Location;
import com.lorranix.android.model.Property;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.ListingId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavePropertyActivity extends SaveFavoriteActivity{

	/**
	 * Listing that is shown and saved. It stays null when there are no results or neither index is
	 * non-negative, and then applyData fills only the name and hides a few sections.
	 */
	protected AbstractPlace place = null;
	private static final String TAG = SavePropertyActivity.class.getName();
	
	public SavePropertyActivity() {
		super(R.layout.save_property_screen);
	}
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);		

		// Setup runs only when the app process was not killed; otherwise place stays null and
		// onCreateDone is not called.
		if(!ProjectUtil.isAppKilled(this)) {
			if(results != null) {
				//code for handling both Location (PLACE) and property saving
				if(unitIndex >= 0) {
					// A unit index takes priority. The place at propertyIndex is fetched first
					// and, when it is a Location, replaced by its unit at unitIndex; a
					// non-Location keeps the place itself. For example, propertyIndex 2 and
					// unitIndex 0 give the first unit of the third place.
					place = results.getPlace(propertyIndex);
					if(place instanceof Location) {						
						place = ((Location)place).getPlace(unitIndex);
					}
				}else if(propertyIndex >= 0) {
					place = results.getPlace(propertyIndex);
				}			
			}
			onCreateDone();
		}
	}
	
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the views are rebuilt from place each time the screen returns.
		fillPropertyData();
	}
	
	protected void applyNotificationDefaults() {
		CheckBox priceChangeCheckBox = (CheckBox)findViewById(R.id.priceChangeCheckBox);
		CheckBox openHouseCheckBox = (CheckBox)findViewById(R.id.openHouseCheckBox);
		CheckBox offMarketCheckBox = (CheckBox)findViewById(R.id.offMarketCheckBox);
		
		// Each trigger is checked only when its config value equals "true", ignoring case; a null
		// value leaves it unchecked. The base implementation runs after these three are set.
		priceChangeCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALERT_PRICE")));
		openHouseCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALERT_OPENHOUSE")));
		offMarketCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALERT_OFFMARKET")));
		
		// now make call to super Implementation
		super.applyNotificationDefaults();
		
	}
	
	protected void applyScreenWidgetsColor() {

		CheckBox priceChangeCheckBox = (CheckBox)findViewById(R.id.priceChangeCheckBox);
		CheckBox openHouseCheckBox = (CheckBox)findViewById(R.id.openHouseCheckBox);
		CheckBox offMarketCheckBox = (CheckBox)findViewById(R.id.offMarketCheckBox); 
		
		// Checked boxes take widgetBackground and widgetTextColor and unchecked ones show gray
		// with white text, so this must run again after every change to a checked state.
		priceChangeCheckBox.setBackgroundColor(priceChangeCheckBox.isChecked() ? widgetBackground : Color.GRAY);
		openHouseCheckBox.setBackgroundColor(openHouseCheckBox.isChecked() ? widgetBackground : Color.GRAY);
		offMarketCheckBox.setBackgroundColor(offMarketCheckBox.isChecked() ? widgetBackground : Color.GRAY);
		
		priceChangeCheckBox.setTextColor(priceChangeCheckBox.isChecked() ? widgetTextColor : Color.WHITE);
		openHouseCheckBox.setTextColor(openHouseCheckBox.isChecked() ? widgetTextColor : Color.WHITE);
		offMarketCheckBox.setTextColor(offMarketCheckBox.isChecked() ? widgetTextColor : Color.WHITE);
				
		// now make call to super Implementation
		super.applyScreenWidgetsColor();
	}	
	
	protected void fillPropertyData() {
		applyData(place);
		updateNotificationSubscriptionUI(null);
	}
	

	protected void applyData(AbstractPlace listing) {
		
		TextView price = (TextView)findViewById(R.id.price);
		TextView pricePercentage = (TextView)findViewById(R.id.pricePercentage);
		View pricePercentageLayout = (View)findViewById(R.id.pricePercentageLayout);
		
		
		TextView street = (TextView)findViewById(R.id.street);
		TextView cityState = (TextView)findViewById(R.id.cityState);
		TextView listingId = (TextView)findViewById(R.id.listingId);
		TextView homeSize = (TextView)findViewById(R.id.homeSize);
		TextView beds = (TextView)findViewById(R.id.beds);
		TextView baths = (TextView)findViewById(R.id.baths);
		TextView lotSize = (TextView)findViewById(R.id.lotSize);
		TextView saveName = (TextView)findViewById(R.id.saveName);
		View lotSizeLayout = (View)findViewById(R.id.lotSizeLayout);
		
		String address = listing != null ? listing.getAddress() : null;
		if(address != null) {
			// The regex turns each line break into a space so the name fits one line, e.g. "12 Oak
			// St\nDallas" becomes "12 Oak St Dallas".
			address = address.replaceAll("\\n", " ");
		}
		if(saveName != null) {
			// A name already held in saveNameStr wins over the address suggestion.
			saveName.setText( saveNameStr != null  ? saveNameStr :  address );
		}
		
		TextView distance = (TextView)findViewById(R.id.distance);
		TextView propertyStatus = (TextView)findViewById(R.id.propertyStatus);
		View distanceLayout = (View)findViewById(R.id.distanceLayout);
		View openHouseLayout = (View)findViewById(R.id.openHouseLayout);
			
		TextView newListingText = (TextView)findViewById(R.id.newListingText);
		View courtesyLayout = (View)findViewById(R.id.courtesyLayout);
		
		TextView resultLister = (TextView)findViewById(R.id.ResultLister);
		ImageView resultBrLogo = (ImageView)findViewById(R.id.ResultBRLogo);
		
		// These three sections are hidden before the null check, so they stay hidden even when
		// there is no listing.
		newListingText.setVisibility(View.GONE);
		openHouseLayout.setVisibility(View.GONE);
		pricePercentageLayout.setVisibility(View.GONE);
				
		// With no listing, the remaining views keep whatever the layout or an earlier call left in
		// them.
		if (listing == null) {
			return;
		}
		else {
			
			// Width and quality parameters are appended with "&" to the listing's thumbnail URL,
			// and the device width sets the requested size.
			String thumbNail = listing.getThumbnailUrl() + "&width=" + ProjectUtil.DEVICE_WIDTH + "&quality=0.5"; 

	    	Log.i("Image Download", thumbNail);
			AQuery aq = new AQuery(this);
			// AQuery shows the progress layout while the image loads and caches it in memory but
			// not in a file.
			aq.id(R.id.ResultThumbnail).progress(R.id.progressBarLayout).image(thumbNail, true, false);					

			
			String priceStr = null;
			String bedsStr = null;
			String bathsStr = null;
			String homeSizeStr = null;
			String lotSizeStr = null;
			String listingStatusStr = null;
			ListingId ld = null;
			
			DisplayAttributes da = listing.getDisplayAttr();
			
			// Missing display attributes make all six strings null, so each field below falls back
			// to its hidden or "--" state.
			priceStr = da != null ? da.getDisplayPrice() : null;
			bedsStr = da != null ? da.getBeds() : null;
			bathsStr =  da != null ? da.getBaths() : null;
			homeSizeStr =  da != null ? da.getSqft() : null;
			lotSizeStr =  da != null ? da.getAcres() : null;			
			listingStatusStr =  da != null ? da.getListingstatus() : null;
			
			
			ld = da != null ? da.getListingid() : null;	
			
			String distStr = listing.getDistance();
			String streetStr = listing.getStreet();
			// City and state are shown only as a pair, e.g. "Dallas, TX"; if either is null the
			// line is hidden.
			String cityStateStr = listing.getCity() != null && listing.getState() != null ? listing.getCity() + ", " + listing.getState() : null;
			String listingIdStr = null;
			
			if(ld != null) {
				// Label and value are joined with spaces, which leaves a trailing space.
				listingIdStr = ld.getLabel() + " " + ld.getValue() + " ";
			}

			if(streetStr != null) {
				street.setText(streetStr);
				street.setVisibility(View.VISIBLE);
			}else {
				street.setVisibility(View.GONE);
			}
			
			if(cityStateStr != null) {
				cityState.setText(cityStateStr);
				cityState.setVisibility(View.VISIBLE);
			}else {
				cityState.setVisibility(View.GONE);
			}
						
			if(priceStr != null) {
				price.setText(priceStr);
				price.setVisibility(View.VISIBLE);
			}else {
				price.setVisibility(View.GONE);
			}

			if(listingIdStr != null) {
				listingId.setText(listingIdStr);
				listingId.setVisibility(View.VISIBLE);
			}else {
				// Without a listing id, the unit count is shown instead, e.g. 4 gives "4 Units"; a
				// count of zero hides the line.
				int unitCount = (listing != null) ? listing.getTotalPlaces() : 0;
				
				if(unitCount > 0) {
					listingId.setText("" + unitCount + " Units");
					listingId.setVisibility(View.VISIBLE);
				}
				else {
					listingId.setVisibility(View.GONE);
				}
			}
			
			// Beds, baths and size stay visible and show "--" when unknown, while the lot size and
			// status rows are hidden instead.
			if(bedsStr != null) {
				beds.setText(bedsStr);
			}else {
				beds.setText("--");
			}
			
			if(bathsStr != null) {
				baths.setText(bathsStr);
			}else {
				baths.setText("--");
			}
			
			if(homeSizeStr != null) {
				homeSize.setText(homeSizeStr);
			}else {
				homeSize.setText("--");
			}
	
			if(lotSizeStr != null) {
				// Acres get an " ac" suffix, e.g. "0.5" shows as "0.5 ac".
				lotSize.setText(lotSizeStr + " ac");
				lotSizeLayout.setVisibility(View.VISIBLE);
			}else {
				lotSizeLayout.setVisibility(View.GONE);
			}
			if(listingStatusStr != null) {
				propertyStatus.setText(listingStatusStr);
				propertyStatus.setVisibility(View.VISIBLE);
			}else {
				propertyStatus.setVisibility(View.GONE);
			}
			
			
			
			// Distance is shown only when it is non-null and non-empty.
			if(!(distStr == null || distStr.length() <= 0)) {
				distance.setText(distStr);
				distanceLayout.setVisibility(View.VISIBLE);
			}else {
				distanceLayout.setVisibility(View.GONE);
			}
	
			courtesyLayout.setVisibility(View.GONE);

			ToggleButton notificationConfig = (ToggleButton)findViewById(R.id.notification_on_off);
			// The toggle is reset from NOTIFICATIONS_DEFAULT whenever data is applied, and that
			// includes each resume.
			notificationConfig.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_DEFAULT")));
			// The notification section is shown only when NOTIFICATIONS_ENABLED is "true".
			// saveAsFavorite uses the same test to choose its save path.
			if(!"true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))) {
				findViewById(R.id.notificationLayout).setVisibility(View.GONE);
			}else {
				findViewById(R.id.notificationLayout).setVisibility(View.VISIBLE);
			}
		}
	}

	
	protected void saveAsFavorite() {
		
		TextView saveName = (TextView)findViewById(R.id.saveName);
		boolean notificationFlag = ((ToggleButton)findViewById(R.id.notification_on_off)).isChecked();
		boolean notificationsAllowed = "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"));
		
		// Concatenating with "" turns the CharSequence into a String. A name of at least one
		// character is required; otherwise the no_savename_error alert is shown and nothing is
		// saved.
		String txt = "" + saveName.getText();
		
		if(txt != null && txt.length() >= 1) {
			
			// With notifications enabled, the favorite is saved by posting a subscription.
			// Otherwise it is saved through the data provider on a background runnable.
			if(notificationsAllowed) {
				//subscribe for notification now..
				String guid = ProjectUtil.getGuid(this);
				boolean price = false;
				boolean openHouse = false;
				boolean offMarket = false;

				boolean instant = false;
				boolean daily = false;
				boolean weekly = false;

				boolean email = false;
				boolean push = false;
				boolean text = false;
				
				// When the toggle is off, every trigger, frequency and channel flag stays false,
				// yet the request is still sent with an empty notification_method array.
				if(notificationFlag) {
					price = ((CheckBox)findViewById(R.id.priceChangeCheckBox)).isChecked();
					openHouse = ((CheckBox)findViewById(R.id.openHouseCheckBox)).isChecked();
					offMarket = ((CheckBox)findViewById(R.id.offMarketCheckBox)).isChecked();

					instant = ((CheckBox)findViewById(R.id.instantCheckBox)).isChecked();
					daily = ((CheckBox)findViewById(R.id.dailyCheckBox)).isChecked();
					weekly = ((CheckBox)findViewById(R.id.weeklyCheckBox)).isChecked();

					email = ((CheckBox)findViewById(R.id.emailCheckBox)).isChecked();
					push = ((CheckBox)findViewById(R.id.pushCheckBox)).isChecked();
					text = ((CheckBox)findViewById(R.id.textCheckBox)).isChecked();
				}
				
				JSONObject requestData=new JSONObject();

				try {
					// putOpt skips a key whose value is null, so a null guid leaves out user_guid
					// instead of failing.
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
					
					requestData.putOpt("subscription_name", txt);
					
					JSONArray notificationMethods = new JSONArray();
					// Selected triggers become a string array, e.g. price and off-market checked
					// give ["price_change","off_market"].
					if(price)
						notificationMethods.put("price_change");
					if(openHouse)
						notificationMethods.put("open_house");
					if(offMarket)
						notificationMethods.put("off_market");

					requestData.put("notification_method", notificationMethods);

					requestData.put("notification_type", "saved_property");					
					
					// The subscribed item is identified by the Property id of place, which is cast
					// to Property here and again in the background save.
					requestData.put("subscribe_for_id", ((Property)place).getPropertyId());
					
					requestData.putOpt("applicationType", ((Property)place).getApplicationType());
					
					// A non-cancelable, indeterminate dialog that AQuery shows while the POST
					// runs, so the screen cannot be dismissed mid-request.
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
					dialog.setInverseBackgroundForced(false);
					dialog.setCanceledOnTouchOutside(false);
					
					
					AQuery aq = new AQuery(this);
					// Subscriptions are posted to the notification/subscription path under the
					// configured API base URL.
					String saveAndSubscribeForNotification = ProjectUtil.getAPIServiceURL(this)+"notification/subscription";

					Log.i("URL", saveAndSubscribeForNotification);
					Log.i("URL parameters",requestData.toString());
					

					// The JSON response and its status are handed to showSubscriptionResponse from
					// the base class.
					AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
				        @Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
				            showSubscriptionResponse(json, status);
				        }				        
				    };
				    // The API key from resources and the tgt value stored in preferences are sent
				    // as request headers.
				    cb.header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key));
				    String tgt = ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt");
					cb.header("X-LORRANIX-TGT", tgt);				    
				    aq.progress(dialog).post(saveAndSubscribeForNotification, requestData, JSONObject.class, cb);
					
				}catch(JSONException jse) {
					// A JSON build failure is only logged: no request is sent and no message is
					// shown.
					Log.i(TAG," JSON Exception ", jse);
				}
			}else {
					// Background save: doSearch stores the provider's reply, and doneLoading
					// treats any non-empty reply as success and shows it.
					SearchRunnable saveThread = new SearchRunnable(this, 1, "Saving as your favorite Property.", false) {
					
					String result = null;
	
						protected void doSearch() {
							result = searchprovider.saveProperty(((Property)place).getPropertyId(), txt, brandCode);
						} 
						protected void doneLoading() {
							if(result != null && result.length() > 0) {
								ProjectUtil.doAlertDialog(result, SavePropertyActivity.this, true);
							}
							else {
								// An empty reply falls back to the provider's last error, and then
								// to a fixed message.
								String error = DataProvider.getLastError();
								if(error == null || error.length() <= 0) {
									error = "There was some problem saving your favorite property, Please try again!.";
								}
								ProjectUtil.doAlertDialog(error, SavePropertyActivity.this, false);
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
	
	public void onCheckboxClicked(View v) {
		int id = v.getId();
		// At least one trigger must stay checked. Unchecking the last one shows an alert and
		// checks the clicked box again.
		if(id == R.id.priceChangeCheckBox || id == R.id.openHouseCheckBox || id == R.id.offMarketCheckBox) {
			
			boolean price = ((CheckBox)findViewById(R.id.priceChangeCheckBox)).isChecked();
			boolean openHouse = ((CheckBox)findViewById(R.id.openHouseCheckBox)).isChecked();
			boolean offMarket = ((CheckBox)findViewById(R.id.offMarketCheckBox)).isChecked();
			
			if(!price && !openHouse && !offMarket) {
				ProjectUtil.doAlertDialog("You have to select at least one notification trigger.", this, false);
				((CheckBox)v).setChecked(true);
			}
		}
		else {
			// Frequency and channel boxes are handled by the base class.
			super.onCheckboxClicked(v);			
		}
		// Colors are refreshed after every click, including the forced re-check above.
		applyScreenWidgetsColor();
	}
}
