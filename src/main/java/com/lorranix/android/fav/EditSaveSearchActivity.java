/*
 * Lets the user edit a saved search that another screen placed in DataDictionary under the
 * "chacheParam" intent extra. onCreate loads that SavedSearch into savedSearch. The overrides
 * below then fill the name, the filter summary and the notification widgets from it, and fall back
 * to superclass defaults when there is no stored search or no stored settings. saveAsFavorite
 * reads the widgets into a JSON body and sends it as a PUT to the notification/subscription
 * endpoint. The reply comes back through showSubscriptionResponse, which on success writes the
 * on-screen values back into the same SavedSearch object.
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
import com.lorranix.android.lib.R;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.NotificationSettings;
import com.lorranix.android.xml.SavedSearch;

import org.json.JSONException;
import org.json.JSONObject;

public class EditSaveSearchActivity extends SaveSearchActivity {
    private static final String TAG = EditSaveSearchActivity.class.toString();

    /**
     * Stays null when onCreate skips loading it; every method here checks it and falls back to
     * blank or default values, so null means no stored search rather than an error.
     */
    SavedSearch savedSearch = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isAppKilled reports true the whole setup is skipped, leaving savedSearch null and
        // onCreateDone uncalled.
        if (!ProjectUtil.isAppKilled(this)) {
            String key = getIntent().getStringExtra("chacheParam");
            // Assigned before onCreateDone because the overrides below read savedSearch; the later
            // updates in showSubscriptionResponse are made on this same instance.
            this.savedSearch = (SavedSearch) DataDictionary.getInstance().getData(key);

            ((TextView)findViewById(R.id.title)).setText("Edit Saved Search");

            onCreateDone();
        }
    }

    @Override
    protected void fillSaveSearchData() {
        TextView saveName = (TextView) findViewById(R.id.saveName);
        TextView filtersDisplay = (TextView) findViewById(R.id.filtersDisplay);

        // A name the user has already typed (saveNameStr) wins over the stored name; with neither,
        // the field is set to an empty string.
        final String searchName =  savedSearch != null ? savedSearch.getName() : "";
        final String refineString = getRefineString();

        saveName.setText(this.saveNameStr != null ? this.saveNameStr : searchName);

        // The filter label is shown only for non-empty search info: null or an empty string hides
        // it, any text shows it.
        if(refineString != null && refineString.length() > 0) {
            filtersDisplay.setText(refineString);
            findViewById(R.id.staticDisplay).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.staticDisplay).setVisibility(View.GONE);
        }

        // The notification block appears only when NOTIFICATIONS_ENABLED is "true" in any letter
        // case; a missing value compares false and hides it.
        if(!"true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_ENABLED"))) {
            findViewById(R.id.notificationLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.notificationLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the stored search info, or null when no search is loaded; fillSaveSearchData treats
     * null and empty alike.
     */
    private String getRefineString() {
        String searchInfo = null;

        if(savedSearch != null) {
            searchInfo = savedSearch.getSearchInfo();
        }

        return searchInfo;
    }

    protected void applyNotificationDefaults() {
        final NotificationSettings notificationSettings = savedSearch != null ? savedSearch.getNotificationSettings() : null;

        if(notificationSettings != null) {
            final CheckBox instantCheckBox = (CheckBox) findViewById(R.id.instantCheckBox);
            final CheckBox dailyCheckBox = (CheckBox) findViewById(R.id.dailyCheckBox);
            final CheckBox weeklyCheckBox = (CheckBox) findViewById(R.id.weeklyCheckBox);
            final CheckBox emailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
            final CheckBox pushCheckBox = (CheckBox) findViewById(R.id.pushCheckBox);
            final CheckBox textCheckBox = (CheckBox) findViewById(R.id.textCheckBox);

            instantCheckBox.setChecked(notificationSettings.isInstant());
            dailyCheckBox.setChecked(notificationSettings.isDaily());
            weeklyCheckBox.setChecked(notificationSettings.isWeekly());
            // Delivery is a comma-separated string matched by substring, so "email,sms" checks
            // email and text and leaves push unchecked.
            emailCheckBox.setChecked(notificationSettings.getDelivery().contains("email"));
            pushCheckBox.setChecked(notificationSettings.getDelivery().contains("push"));
            textCheckBox.setChecked(notificationSettings.getDelivery().contains("sms"));

            ((ToggleButton) findViewById(R.id.notification_on_off)).setChecked(notificationSettings.isActive());

            // The mask covers the options while the stored subscription is inactive.
            findViewById(R.id.maskView).setVisibility(notificationSettings.isActive() ? View.GONE : View.VISIBLE);
        } else {
            ((ToggleButton) findViewById(R.id.notification_on_off)).setChecked(false);

            // Without stored settings the toggle is cleared, the superclass defaults run, and the
            // mask is then shown whatever those defaults set.
            super.applyNotificationDefaults();

            findViewById(R.id.maskView).setVisibility(View.VISIBLE);
        }

        // Options are enabled only when the mask is hidden, which keeps mask and enabled state in
        // step; the recolor follows because checked states may have changed.
        setViewAndChildrenEnabled(findViewById(R.id.notificationOptionsLayout), findViewById(R.id.maskView).getVisibility() != View.VISIBLE);

        applyScreenWidgetsColor();
    }

    protected void saveAsFavorite() {
        final NotificationSettings notificationSettings = savedSearch != null ? savedSearch.getNotificationSettings() : null;
        final TextView saveName = (TextView) findViewById(R.id.saveName);

        // Every value is read from the widgets at the moment of saving, not from savedSearch, so
        // the edits on screen are what gets sent.
        final boolean notificationFlag = ((ToggleButton) findViewById(R.id.notification_on_off)).isChecked();
        final String txt = "" + saveName.getText();
        final String guid = ProjectUtil.getGuid(this);

        final boolean instant = ((CheckBox) findViewById(R.id.instantCheckBox)).isChecked();
        final boolean daily = ((CheckBox) findViewById(R.id.dailyCheckBox)).isChecked();
        final boolean weekly = ((CheckBox) findViewById(R.id.weeklyCheckBox)).isChecked();
        final boolean email = ((CheckBox) findViewById(R.id.emailCheckBox)).isChecked();
        final boolean push = ((CheckBox) findViewById(R.id.pushCheckBox)).isChecked();
        final boolean text = ((CheckBox) findViewById(R.id.textCheckBox)).isChecked();

        final String urlAPIService;
        JSONObject requestData = new JSONObject();
        try {
            // putOpt skips entries whose value is null, so searchInfo, old_subscription_name and
            // applicationType are left out of the body when no search is loaded, while the
            // subscription id is sent blank.
            requestData.putOpt("application_snowflake", getString(R.string.app_id));
            requestData.putOpt("user_guid", guid);
            requestData.putOpt("notification_subscription_snowflake" , notificationSettings != null ? notificationSettings.getNotificationSubscriptionSnowflake() : "");

            requestData.putOpt("frequency_instant" , instant);
            requestData.putOpt("frequency_daily" , daily);
            requestData.putOpt("frequency_weekly", weekly);

            requestData.putOpt("email" , email);
            requestData.putOpt("push", push);
            requestData.putOpt("sms", text);

            requestData.putOpt("active", notificationFlag);

            requestData.putOpt("subscription_name", txt);
            requestData.putOpt("searchInfo", savedSearch != null ? savedSearch.getSearchInfo() : null);

            // The name from before this edit goes with subscription_name holding the name now on
            // screen, so a rename sends both.
            requestData.putOpt("old_subscription_name", savedSearch != null ? savedSearch.getName() : null);

            requestData.put("notification_type", "saved_search");
            requestData.putOpt("applicationType", savedSearch != null ? savedSearch.getApplicationType() : null);

            // Non-cancelable progress dialog, handed to AQuery through progress() so it shows
            // while the request runs.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setInverseBackgroundForced(false);
            dialog.setCanceledOnTouchOutside(false);

            AQuery aq = new AQuery(this);
            final String urlMethod = "notification/subscription";
            urlAPIService = ProjectUtil.getAPIServiceURL(this)+urlMethod;
            Log.i("URL", urlAPIService);
            Log.i("URL parameters", requestData.toString());
            AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json,
                                     AjaxStatus status) {
                    showSubscriptionResponse(json, status);
                }
            };
            cb.header("X-LORRANIX-API-KEY", getString(R.string.sa_api_key));
            cb.header("X-LORRANIX-TGT", ProjectUtil.readPrefStringParam(ProjectUtil.appContext, "tgt"));
            // Sends the body as an HTTP PUT; on completion the callback passes the parsed JSON and
            // the status to showSubscriptionResponse.
            aq.progress(dialog).put(urlAPIService,
                    requestData, JSONObject.class, cb);
        } catch(JSONException jse) {
            Log.i(TAG, " JSON Exception ", jse);
        }
    }

    /**
     * The superclass shows the result to the user first. Then, only on 200 or 201 with a body and
     * a loaded search, the widgets are copied into savedSearch's settings.
     */
    protected void showSubscriptionResponse(JSONObject json, AjaxStatus status) {
        super.showSubscriptionResponse(json, status);

        final int statusCode = status.getCode();

        if(json != null && savedSearch != null && (statusCode == 201 || statusCode == 200)) {
            NotificationSettings notificationSettings = savedSearch.getNotificationSettings();
            TextView saveName = (TextView) findViewById(R.id.saveName);

            // A search without settings gets a new NotificationSettings, which is attached at the
            // end.
            if(notificationSettings == null) notificationSettings = new NotificationSettings();

            // The widgets are read again here, at response time, instead of reusing the values
            // that were sent.
            final boolean instant = ((CheckBox) findViewById(R.id.instantCheckBox)).isChecked();
            final boolean daily = ((CheckBox) findViewById(R.id.dailyCheckBox)).isChecked();
            final boolean weekly = ((CheckBox) findViewById(R.id.weeklyCheckBox)).isChecked();
            final boolean email = ((CheckBox) findViewById(R.id.emailCheckBox)).isChecked();
            final boolean push = ((CheckBox) findViewById(R.id.pushCheckBox)).isChecked();
            final boolean text = ((CheckBox) findViewById(R.id.textCheckBox)).isChecked();


            notificationSettings.setInstant(instant);
            notificationSettings.setDaily(daily);
            notificationSettings.setWeekly(weekly);

            // Builds the delivery list and drops the trailing comma: email and sms give
            // "email,sms," and then "email,sms". With none checked the builder is empty, and
            // substring(0, 0) yields an empty string.
            StringBuilder deliveries = new StringBuilder();
            if(email) deliveries.append("email").append(",");
            if(push) deliveries.append("push").append(",");
            if(text) deliveries.append("sms").append(",");
            notificationSettings.setDelivery(deliveries.substring(0, deliveries.length() > 1 ? deliveries.length() - 1 : 0));


            notificationSettings.setSubscriptionName("" + saveName.getText());
            String notificationSubscriptionId = "";
            try {
                // If the reply lacks notification_subscription_snowflake, the stack trace is
                // printed and the id is stored blank.
                notificationSubscriptionId = json.getString("notification_subscription_snowflake");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notificationSettings.setNotificationSubscriptionSnowflake(notificationSubscriptionId);
            notificationSettings.setActive(((ToggleButton) findViewById(R.id.notification_on_off)).isChecked());

            // The name is updated only on success, so a failed save leaves the stored name as it
            // was.
            savedSearch.setName("" + saveName.getText());
            savedSearch.setNotificationSettings(notificationSettings);
        }
    }
}
