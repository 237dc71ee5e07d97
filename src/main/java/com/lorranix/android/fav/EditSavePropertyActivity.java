/*
 * Edit screen for an already saved property, built on SavePropertyActivity's hooks. onCreate
 * fetches a SavedProperty from DataDictionary under the key in the "chacheParam" intent extra,
 * sets the title, and then calls onCreateDone. fillPropertyData and applyNotificationDefaults
 * populate the form from that object: the listing summary, plus checkboxes and the on/off toggle
 * from its NotificationSettings. saveAsFavorite sends the form as a JSON PUT to the
 * notification/subscription service. On a 200 or 201 reply, showSubscriptionResponse writes the
 * form state back into the same savedProperty object, so later edits start from what was sent.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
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
import com.lorranix.android.lib.R;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.ListingId;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.Property;
import com.lorranix.android.xml.SavedProperty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSavePropertyActivity extends SavePropertyActivity {
    private static final String TAG = EditSavePropertyActivity.class.getName();

    /**
     * Shared by every hook in this class. It stays null until onCreate assigns it, and stays null
     * for good when the app-killed check fails.
     */
    SavedProperty savedProperty = null;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ProjectUtil.isAppKilled returns true, only super.onCreate runs: no data is loaded,
        // no title is set and onCreateDone is never called.
        if(!ProjectUtil.isAppKilled(EditSavePropertyActivity.this)) {
            String key = getIntent().getStringExtra("chacheParam");
            savedProperty = (SavedProperty)DataDictionary.getInstance().getData(key);
            TextView title = (TextView) findViewById(R.id.title);
            title.setText("Edit Saved Property");
            // savedProperty is assigned before onCreateDone. Any hook that runs earlier, inside
            // super.onCreate, sees null; applyNotificationDefaults and applySavedData both
            // tolerate that.
            onCreateDone();
        }
    }

    /**
     * Restores the subscription form from the stored settings, or falls back to the superclass
     * defaults when there are none, for example for a property saved without a subscription.
     */
    @Override
    protected void applyNotificationDefaults() {
        NotificationSettings notificationSettings = null;
        if(savedProperty != null) {
            notificationSettings = savedProperty.getNotificationSettings();
        }

        if(notificationSettings != null) {
            CheckBox immediatelyCB = (CheckBox) findViewById(R.id.instantCheckBox);
            CheckBox dailyCB = (CheckBox) findViewById(R.id.dailyCheckBox);
            CheckBox weeklyCB = (CheckBox) findViewById(R.id.weeklyCheckBox);

            CheckBox emailCB = (CheckBox) findViewById(R.id.emailCheckBox);
            CheckBox pushCB = (CheckBox) findViewById(R.id.pushCheckBox);
            CheckBox textCB = (CheckBox) findViewById(R.id.textCheckBox);

            CheckBox priceChangeCB = (CheckBox) findViewById(R.id.priceChangeCheckBox);
            CheckBox openHouseCB = (CheckBox) findViewById(R.id.openHouseCheckBox);
            CheckBox offMarketCB = (CheckBox) findViewById(R.id.offMarketCheckBox);

            // Stored method and delivery values are comma-joined strings, as written by
            // showSubscriptionResponse, and are tested by substring. For example, delivery
            // "email,sms" checks email and text and unchecks push. A null value leaves those three
            // boxes as they were.
            String value = notificationSettings.getNotificationMethod();
            if(value != null) {
                priceChangeCB.setChecked(value.contains("price_change"));
                openHouseCB.setChecked(value.contains("open_house"));
                offMarketCB.setChecked(value.contains("off_market"));
            }

            immediatelyCB.setChecked(notificationSettings.isInstant());
            dailyCB.setChecked(notificationSettings.isDaily());
            weeklyCB.setChecked(notificationSettings.isWeekly());

            value = notificationSettings.getDelivery();
            if(value != null) {
                emailCB.setChecked(value.contains("email"));
                pushCB.setChecked(value.contains("push"));
                textCB.setChecked(value.contains("sms"));
            }

            ToggleButton notificationOnOffBtn = (ToggleButton) findViewById(R.id.notification_on_off);
            notificationOnOffBtn.setChecked(notificationSettings.isActive());

            // The mask covers the options whenever the subscription is inactive.
            findViewById(R.id.maskView).setVisibility(notificationSettings.isActive() ? View.GONE : View.VISIBLE);
        } else {
            // No stored settings: superclass defaults apply, and the mask is always shown, so the
            // options start disabled.
            super.applyNotificationDefaults();
            findViewById(R.id.maskView).setVisibility(View.VISIBLE);
        }
        // Options are enabled only when the mask is hidden, which happens only for stored settings
        // marked active.
        setViewAndChildrenEnabled(findViewById(R.id.notificationOptionsLayout), findViewById(R.id.maskView).getVisibility() == View.VISIBLE ? false : true);
        applyScreenWidgetsColor();
    }

    /**
     * The summary comes from the stored SavedProperty rather than a freshly loaded property.
     */
    @Override
    protected void fillPropertyData() {
        applySavedData(savedProperty);
    }

    /**
     * The parameter shadows the field; fillPropertyData passes the field. Null-valued fields hide
     * their views, while counts show "--" so the layout stays in place.
     */
    protected void applySavedData(SavedProperty savedProperty) {
        final TextView price = (TextView) findViewById(R.id.price);
        TextView pricePercentageTV = (TextView) findViewById(R.id.pricePercentage);
        final View pricePercentageLayout = findViewById(R.id.pricePercentageLayout);
        TextView streetTextView = (TextView) findViewById(R.id.street);
        TextView cityStateTextView = (TextView) findViewById(R.id.cityState);
        TextView listingIdTextView = (TextView) findViewById(R.id.listingId);
        TextView homeSize = (TextView) findViewById(R.id.homeSize);
        TextView beds = (TextView) findViewById(R.id.beds);
        TextView baths = (TextView) findViewById(R.id.baths);
        TextView lotSize = (TextView) findViewById(R.id.lotSize);

        TextView saveName = (TextView)findViewById(R.id.saveName);



        View lotsizeLayout = findViewById(R.id.lotSizeLayout);

        // A null savedProperty leaves every view untouched.
        if(savedProperty != null) {

            saveName.setText(savedProperty.getName());

            Property prop = savedProperty.getProp();

            TextView distance = (TextView) findViewById(R.id.distance);
            TextView propertyStatus =(TextView) findViewById(R.id.propertyStatus);
            View distanceLayout = findViewById(R.id.distanceLayout);
            View openhouseLayout = findViewById(R.id.openHouseLayout);
            TextView openHouseTextView = (TextView) findViewById(R.id.openHouseText);
            TextView newListingTextView = (TextView) findViewById(R.id.newListingText);
            View courtesyLayout = findViewById(R.id.courtesyLayout);
            TextView resultLister = (TextView) findViewById(R.id.ResultLister);
            ImageView resultBRLogo= (ImageView) findViewById(R.id.ResultBRLogo);

            // These three views are hidden whenever a saved entry exists, even if it has no
            // property.
            newListingTextView.setVisibility(View.GONE);
            openhouseLayout.setVisibility(View.GONE);
            pricePercentageLayout.setVisibility(View.GONE);

            // Without a property, only the save name is filled in and the other views keep their
            // layout defaults.
            if(prop != null) {
                AQuery listingQ = new AQuery(EditSavePropertyActivity.this);
                Image searchHitImage = savedProperty.getImage();
                if(searchHitImage != null){
                    String url =searchHitImage.getImageURL();
                    // Width and quality are appended with "&", so the stored image URL must
                    // already carry a query string. For example, URL "…?id=9" becomes
                    // "…?id=9&width=" + DEVICE_WIDTH + "&quality=0.5".
                    url+="&width="+ProjectUtil.DEVICE_WIDTH + "&quality=0.5";
                    Log.i("Image Download", url);
                    // AQuery shows the progressBarLayout view while loading; the two flags request
                    // memory caching but not file caching.
                    listingQ.id(R.id.ResultThumbnail).progress(R.id.progressBarLayout).image(url, true, false);
                }

                DisplayAttributes da = prop.getDisplayAttributes();

                // A null DisplayAttributes makes all of these null, so price, listing id and
                // status are hidden, the counts read "--" and the lot size row is hidden.
                String priceString = (da != null ? da.getDisplayPrice() : null);
                String bedrooms = (da != null ? da.getBeds() : null);
                String bathrooms = (da != null ? da.getBaths() : null);
                String sqft = (da != null ? da.getSqft() : null);
                String acres = (da != null ? da.getAcres() : null);
                String listingStatus = (da != null ? da.getListingstatus() : null);
                ListingId listingid = (da != null ? da.getListingid() : null);
                prop.getDistance();
                String address = prop.getStreet();
                // City and state are both required. For example, "Austin" and "TX" give "Austin,
                // TX", and either one missing hides the line.
                String cityState = prop.getCity() != null && prop.getState() != null ? prop.getCity() + ", " +prop.getState() : null;
                // Label and value are joined with a trailing space. For example, label "ID" and
                // value "77" give "ID 77 ".
                String listingIdStr = (listingid != null ? listingid.getLabel() + " " +listingid.getValue() + " " : null);


                if(address != null) {
                    streetTextView.setText(address);
                    streetTextView.setVisibility(View.VISIBLE);
                } else {
                    streetTextView.setVisibility(View.GONE);
                }

                if(cityState != null) {
                    cityStateTextView.setText(cityState);
                    cityStateTextView.setVisibility(View.VISIBLE);
                } else {
                    cityStateTextView.setVisibility(View.GONE);
                }

                if(priceString != null) {
                    price.setText(priceString);
                    price.setVisibility(View.VISIBLE);
                } else {
                    price.setVisibility(View.GONE);
                }

                if(listingIdStr != null) {
                    listingIdTextView.setText(listingIdStr);
                    listingIdTextView.setVisibility(View.VISIBLE);
                } else {
                    listingIdTextView.setVisibility(View.GONE);
                }

                // Bed, bath and size views stay visible and show "--" when the value is absent,
                // unlike the optional rows, which are hidden.
                if(bedrooms != null) {
                    beds.setText(bedrooms);
                } else {
                    beds.setText("--");
                }

                if(bathrooms != null) {
                    baths.setText(bathrooms);
                } else {
                    baths.setText("--");
                }

                if(sqft != null) {
                    homeSize.setText(sqft);
                } else {
                    homeSize.setText("--");
                }

                // The unit is added here. For example, acres "1.5" shows "1.5 ac".
                if(acres != null) {
                    lotSize.setText(acres + " ac");
                    lotsizeLayout.setVisibility(View.VISIBLE);
                } else {
                    lotsizeLayout.setVisibility(View.GONE);
                }

                if(listingStatus != null) {
                    propertyStatus.setText(listingStatus);
                    propertyStatus.setVisibility(View.VISIBLE);
                } else {
                    propertyStatus.setVisibility(View.GONE);
                }




                // Distance and courtesy rows are hidden on this screen regardless of the data.
                distanceLayout.setVisibility(View.GONE);
                courtesyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires savedProperty and its property to be non-null, because both are dereferenced below.
     * The request is built entirely from the current widget states.
     */
    @Override
    protected void saveAsFavorite()
    {
        // The stored settings are read only for their subscription id. The checkboxes supply every
        // other field.
        NotificationSettings notificationSettings = savedProperty.getNotificationSettings();
        TextView saveName = (TextView)findViewById(R.id.saveName);
        ToggleButton notificationOnOffBtn = (ToggleButton) findViewById(R.id.notification_on_off);
        boolean notification_flag = notificationOnOffBtn.isChecked();
        String notification_name = saveName.getText()+"";
        String guid = ProjectUtil.getGuid(EditSavePropertyActivity.this);

        CheckBox priceChangeCB = (CheckBox) findViewById(R.id.priceChangeCheckBox);
        CheckBox openHouseCB = (CheckBox) findViewById(R.id.openHouseCheckBox);
        CheckBox offMarketCB = (CheckBox) findViewById(R.id.offMarketCheckBox);
        CheckBox immediatelyCB = (CheckBox) findViewById(R.id.instantCheckBox);
        CheckBox dailyCB = (CheckBox) findViewById(R.id.dailyCheckBox);
        CheckBox weeklyCB = (CheckBox) findViewById(R.id.weeklyCheckBox);
        CheckBox emailCB = (CheckBox) findViewById(R.id.emailCheckBox);
        CheckBox pushCB = (CheckBox) findViewById(R.id.pushCheckBox);
        CheckBox textCB = (CheckBox) findViewById(R.id.textCheckBox);
        JSONObject requestData = new JSONObject();
        try {
            // putOpt skips a null value, so a missing guid or application type drops that key
            // instead of sending null.
            requestData.putOpt("application_snowflake", getString(R.string.app_id));
            requestData.putOpt("user_guid", guid);
            // With no stored settings, an empty string is sent in place of a subscription id.
            requestData.putOpt("notification_subscription_snowflake", notificationSettings != null ? notificationSettings.getNotificationSubscriptionSnowflake() : "");
            requestData.putOpt("frequency_instant", immediatelyCB.isChecked());
            requestData.putOpt("frequency_daily", dailyCB.isChecked());
            requestData.putOpt("frequency_weekly", weeklyCB.isChecked());
            requestData.putOpt("email", emailCB.isChecked());
            requestData.putOpt("push", pushCB.isChecked());
            requestData.putOpt("sms", textCB.isChecked());
            requestData.putOpt("active", notification_flag);
            requestData.putOpt("subscription_name", notification_name);

            JSONArray notification_method = new JSONArray();
            if(priceChangeCB.isChecked()) {
                notification_method.put("price_change");
            }
            if(openHouseCB.isChecked()) {
                notification_method.put("open_house");
            }
            if(offMarketCB.isChecked()) {
                notification_method.put("off_market");
            }

            // The server receives the methods as a JSON array, for example
            // ["price_change","off_market"]. The local copy stores them as a comma-joined string
            // after a successful reply.
            requestData.put("notification_method", notification_method);

            requestData.put("notification_type","saved_property");

            requestData.put("subscribe_for_id", savedProperty.getProp().getPropId());
            requestData.putOpt("applicationType", savedProperty.getProp().getApplicationType());

            // The dialog cannot be dismissed by back or an outside touch. AQuery shows it for the
            // length of the request, which blocks edits until the reply arrives.
            ProgressDialog progressDialog = new ProgressDialog(EditSavePropertyActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setInverseBackgroundForced(false);
            progressDialog.setCanceledOnTouchOutside(false);

            AQuery aq = new AQuery(EditSavePropertyActivity.this);
            String serviceURL = ProjectUtil.getAPIServiceURL(EditSavePropertyActivity.this);
            final String saveAndSubscribeForNotification = serviceURL+"notification/subscription";
            Log.i("URL", saveAndSubscribeForNotification);
            Log.i("URL parameters", requestData.toString());

            // The reply is routed to showSubscriptionResponse, which updates savedProperty only on
            // success.
            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>()
            {
                public void callback(String url, JSONObject json, AjaxStatus status)
                {
                    showSubscriptionResponse(json,status);
                }
            };
            // Both headers go on every request. The TGT value is read from stored preferences at
            // the moment of the call.
            cb.header("X-LORRANIX-API-KEY",getString(R.string.sa_api_key));
            cb.header("X-LORRANIX-TGT",ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt"));
            // The request is sent as a PUT with the JSON body, and the response is parsed as a
            // JSONObject.
            aq.progress(progressDialog).put(saveAndSubscribeForNotification,requestData,JSONObject.class, cb);

        } catch (JSONException jse) {
            // A JSONException while building the body is only logged, and no request is sent.
            Log.i(TAG, " JSON Exception ", jse);
        }
    }

    /**
     * The superclass handler always runs first. Local state changes only on success, so a failed
     * save leaves savedProperty as it was before the attempt.
     */
    @Override
    protected void showSubscriptionResponse(JSONObject json, AjaxStatus status)
    {
        super.showSubscriptionResponse(json,status);
        int statusCode = status.getCode();

        // A null body counts as failure even with a 200 or 201 status.
        if (json != null && (statusCode == 201 || statusCode == 200)) {
            NotificationSettings notificationSettings = savedProperty.getNotificationSettings();
            TextView saveName = (TextView)findViewById(R.id.saveName);
            // A first subscription gets new settings, which are attached to savedProperty below.
            if(notificationSettings == null){
                notificationSettings = new NotificationSettings();
            }

            CheckBox immediatelyCB = (CheckBox) findViewById(R.id.instantCheckBox);
            CheckBox dailyCB = (CheckBox) findViewById(R.id.dailyCheckBox);
            CheckBox weeklyCB = (CheckBox) findViewById(R.id.weeklyCheckBox);

            CheckBox emailCB = (CheckBox) findViewById(R.id.emailCheckBox);
            CheckBox pushCB = (CheckBox) findViewById(R.id.pushCheckBox);
            CheckBox textCB = (CheckBox) findViewById(R.id.textCheckBox);

            CheckBox priceChangeCB = (CheckBox) findViewById(R.id.priceChangeCheckBox);
            CheckBox openHouseCB = (CheckBox) findViewById(R.id.openHouseCheckBox);
            CheckBox offMarketCB = (CheckBox) findViewById(R.id.offMarketCheckBox);

            notificationSettings.setInstant(immediatelyCB.isChecked());
            notificationSettings.setDaily(dailyCB.isChecked());
            notificationSettings.setWeekly(weeklyCB.isChecked());

            StringBuilder delivery = new StringBuilder();

            if(emailCB.isChecked()){
                delivery.append("email").append(",");
            }

            if(pushCB.isChecked()){
                delivery.append("push").append(",");
            }

            if(textCB.isChecked()){
                delivery.append("sms").append(",");
            }
            // The final comma is dropped. For example, email and push checked build "email,push,"
            // and store "email,push". With nothing checked the builder is empty, substring(0, 0)
            // stores "", and applyNotificationDefaults then unchecks all three boxes.
            notificationSettings.setDelivery(delivery.substring(0, delivery.length() > 1 ? delivery.length() - 1 : 0));

            StringBuilder notification_method = new StringBuilder();

            if(priceChangeCB.isChecked()){
                notification_method.append("price_change").append(",");
            }

            if(openHouseCB.isChecked()){
                notification_method.append("open_house").append(",");
            }

            if(offMarketCB.isChecked()){
                notification_method.append("off_market").append(",");
            }

            // Same trimming as delivery. For example, only open house checked stores "open_house".
            notificationSettings.setNotificationMethod(notification_method.substring(0, notification_method.length() > 1 ? notification_method.length() -     1 : 0));

            String notification_subscription_snowflake = "";
            // If the reply lacks this key, getString throws, the trace is printed, and an empty id
            // is stored.
            try {
                notification_subscription_snowflake = json.getString("notification_subscription_snowflake");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            notificationSettings.setNotificationSubscriptionSnowflake(notification_subscription_snowflake);
            notificationSettings.setSubscriptionName(saveName.getText() + "");

            ToggleButton notificationOnOffBtn = (ToggleButton) findViewById(R.id.notification_on_off);
            notificationSettings.setActive(notificationOnOffBtn.isChecked());

            // The same edited name goes into both the settings and the saved entry, so the two
            // stay equal.
            savedProperty.setName(saveName.getText() + "");
            savedProperty.setNotificationSettings(notificationSettings);
        }
    }


}
