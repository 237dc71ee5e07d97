/*
 * Abstract base Activity for the save screens. A subclass passes its layout id to the constructor,
 * and onCreate inflates it, reads the intent extras and any cached PlaceResults, and derives
 * header and widget colors from the home brand. Subclasses call onCreateDone after their own setup
 * to color the header and set the notification widgets from app config. The user can switch the
 * name between a display TextView and an EditText, toggle notifications, and pick frequencies and
 * delivery methods, with at least one of each kept checked. onSave validates the name and calls
 * the subclass's saveAsFavorite, which can hand the server reply to showSubscriptionResponse.
 */
package com.lorranix.android.fav;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.ToggleButton;

import com.androidquery.callback.AjaxStatus;
import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.PlaceResults;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SaveFavoriteActivity extends AppActivity {

    /**
     * Layout inflated in onCreate, fixed per subclass through the constructor.
     */
    protected final int SCREEN_XML_LAYOUT;

    /**
     * Android creates Activities through a no-argument constructor, so each concrete subclass
     * needs one that calls this with its layout id.
     */
    public SaveFavoriteActivity(final int layout) {
        this.SCREEN_XML_LAYOUT = layout;
    }

    /**
     * Indexes from the "searchpos" and "unitpos" extras; -1 means the extra was absent.
     */
    protected int propertyIndex = -1;
    protected int unitIndex = -1;
    protected int searchType;
    protected String brandCode;
    /**
     * Set only when the object cached under "chacheParam" is a PlaceResults; otherwise it stays
     * null.
     */
    protected PlaceResults results;
    protected SearchProvider searchprovider;
    /**
     * Seeded from the "saveSearchName" extra in onCreate, then rewritten by saveEditName,
     * editFavoriteName and onSave.
     */
    protected String saveNameStr = null; //when user edits the name, it comes in this variable...

    //Branding
    protected BrandingInformation brandingInformation;

    protected int headerBackgroundColor;
    protected int headerTextColor;

    /**
     * Colors for checked boxes and the submit button. They equal the header colors on a dark
     * header and are black with white text on a light one.
     */
    protected int widgetBackground;
    protected int widgetTextColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isAppKilled is true nothing is set up: no layout is inflated and every field keeps
        // its default.
        if (!ProjectUtil.isAppKilled(this)) {
            // Must come before setContentView, since Android rejects window features requested
            // after content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(SCREEN_XML_LAYOUT);

            propertyIndex = getIntent().getIntExtra("searchpos", -1);
            unitIndex = getIntent().getIntExtra("unitpos", -1);
            searchType = getIntent().getIntExtra("searchtype", 0);
            brandCode = getIntent().getStringExtra("brandCode");

            String key = getIntent().getStringExtra("chacheParam");
            Object cached = DataDictionary.getInstance().getData(key);
            if (cached instanceof PlaceResults) {
                results = (PlaceResults) cached;
            }

            this.saveNameStr = getIntent().getStringExtra("saveSearchName");

            // An already set provider is kept; otherwise the shared SearchProvider instance is
            // used.
            if (searchprovider == null) {
                searchprovider = SearchProvider.getInstance();
            }

            this.brandingInformation = SearchProvider.getHomeBrand();

            //keep the brand info
            this.headerBackgroundColor = this.brandingInformation.getHeaderColor();
            this.headerTextColor = this.brandingInformation.getHeaderTextColor();

            this.widgetBackground = this.headerBackgroundColor;
            this.widgetTextColor = this.headerTextColor;


            //on a light header background, use black widgets with white text
            if(!ProjectUtil.isDarkColor(this.headerBackgroundColor)) {
                this.widgetBackground = Color.BLACK;
                this.widgetTextColor = Color.WHITE;
            }
        }
    }

    /**
     * Subclasses call this once the layout and their own data are ready. Brand colors go first,
     * then applyNotificationDefaults, which dispatches to any subclass override such as the one in
     * EditSaveSearchActivity.
     */
    protected void onCreateDone() {
        applyBrandColors();
        applyNotificationDefaults();
    }


    /**
     * Every value comes from app config and counts as set only when it equals "true" ignoring
     * case, so a missing key leaves a box unchecked or hidden. Checked state and visibility use
     * separate keys, so a hidden box can still be checked.
     */
    protected void applyNotificationDefaults() {
        final CheckBox instantCheckBox = (CheckBox) findViewById(R.id.instantCheckBox);
        final CheckBox dailyCheckBox = (CheckBox) findViewById(R.id.dailyCheckBox);
        final CheckBox weeklyCheckBox = (CheckBox) findViewById(R.id.weeklyCheckBox);
        final CheckBox emailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
        final CheckBox pushCheckBox = (CheckBox) findViewById(R.id.pushCheckBox);
        final CheckBox textCheckBox = (CheckBox) findViewById(R.id.textCheckBox);

        instantCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_FREQUENCY_INSTANT")));
        dailyCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_FREQUENCY_DAILY")));
        weeklyCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_FREQUENCY_WEEKLY")));

        emailCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_DELIVERY_EMAIL")));
        pushCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_DELIVERY_PUSH")));
        textCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_DELIVERY_TEXT")));

        instantCheckBox.setVisibility("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_FREQUENCY_INSTANT")) ? View.VISIBLE : View.GONE);
        dailyCheckBox.setVisibility( "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_FREQUENCY_DAILY")) ? View.VISIBLE : View.GONE);
        weeklyCheckBox.setVisibility("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_FREQUENCY_WEEKLY")) ? View.VISIBLE : View.GONE);

        emailCheckBox.setVisibility("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_DELIVERY_EMAIL")) ? View.VISIBLE : View.GONE);
        pushCheckBox.setVisibility( "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_DELIVERY_PUSH")) ? View.VISIBLE : View.GONE);
        textCheckBox.setVisibility( "true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATION_ALLOW_DELIVERY_TEXT")) ? View.VISIBLE : View.GONE);

        final ToggleButton notificationConfig = (ToggleButton) findViewById(R.id.notification_on_off);
        // The master toggle starts from NOTIFICATIONS_DEFAULT under the same "true" rule.
        notificationConfig.setChecked("true".equalsIgnoreCase(ProjectUtil.APP_CONFIG.getValue("NOTIFICATIONS_DEFAULT")));

        applyScreenWidgetsColor();
    }

    /**
     * Checked boxes get the widget colors, and unchecked ones get gray with white text. Callers
     * run this after any change of checked state so that the colors follow it. The submit button
     * always uses the widget colors.
     */
    protected void applyScreenWidgetsColor() {
        final CheckBox instantCheckBox = (CheckBox) findViewById(R.id.instantCheckBox);
        final CheckBox dailyCheckBox = (CheckBox) findViewById(R.id.dailyCheckBox);
        final CheckBox weeklyCheckBox = (CheckBox) findViewById(R.id.weeklyCheckBox);
        final CheckBox emailCheckBox = (CheckBox) findViewById(R.id.emailCheckBox);
        final CheckBox pushCheckBox = (CheckBox) findViewById(R.id.pushCheckBox);
        final CheckBox textCheckBox = (CheckBox) findViewById(R.id.textCheckBox);

        instantCheckBox.setBackgroundColor(instantCheckBox.isChecked() ? this.widgetBackground : Color.GRAY);
        dailyCheckBox.setBackgroundColor(dailyCheckBox.isChecked() ? this.widgetBackground : Color.GRAY);
        weeklyCheckBox.setBackgroundColor(weeklyCheckBox.isChecked() ? this.widgetBackground : Color.GRAY);
        emailCheckBox.setBackgroundColor(emailCheckBox.isChecked() ? this.widgetBackground : Color.GRAY);
        pushCheckBox.setBackgroundColor(pushCheckBox.isChecked() ? this.widgetBackground : Color.GRAY);
        textCheckBox.setBackgroundColor(textCheckBox.isChecked() ? this.widgetBackground : Color.GRAY);

        instantCheckBox.setTextColor(instantCheckBox.isChecked() ? this.widgetTextColor : Color.WHITE);
        dailyCheckBox.setTextColor(dailyCheckBox.isChecked() ? this.widgetTextColor : Color.WHITE);
        weeklyCheckBox.setTextColor(weeklyCheckBox.isChecked() ? this.widgetTextColor : Color.WHITE);
        emailCheckBox.setTextColor(emailCheckBox.isChecked() ? this.widgetTextColor : Color.WHITE);
        pushCheckBox.setTextColor(pushCheckBox.isChecked() ? this.widgetTextColor : Color.WHITE);
        textCheckBox.setTextColor(textCheckBox.isChecked() ? this.widgetTextColor : Color.WHITE);

        final Button submitButton = (Button) findViewById(R.id.button);

        submitButton.setBackgroundColor(this.widgetBackground);
        submitButton.setTextColor(this.widgetTextColor);
    }

    private void applyBrandColors() {
        findViewById(R.id.headerLayout).setBackgroundColor(this.headerBackgroundColor);

        ImageView backAction = (ImageView) findViewById(R.id.headerBackAction);

        // A dark header gets the header_back drawable and a light one gets header_back_dark,
        // matching the rule that picks the widget colors.
        if(ProjectUtil.isDarkColor(this.headerBackgroundColor)) {
            backAction.setImageResource(R.drawable.header_back);
        } else {
            backAction.setImageResource(R.drawable.header_back_dark);
        }

        ((TextView) findViewById(R.id.title)).setTextColor(this.headerTextColor);
        ((Button) findViewById(R.id.buttonSave)).setTextColor(this.headerTextColor);
    }

    protected abstract void saveAsFavorite();

    public void onSave(View v) {

        // The saveName TextView is hidden only while the EditText is open, so this branch commits
        // the pending edit first.
        if (findViewById(R.id.saveName).getVisibility() != View.VISIBLE) {//name box is visible at xml, just check if we came from edit box

            saveEditName();//if done is pressed it will also hide keyboard

            EditText saveNameEdit = (EditText) findViewById(R.id.saveNameEdit);
            // Re-read after saveEditName, which has already shown an alert if the entry was too
            // short; here a short name simply returns without saving.
            this.saveNameStr = ProjectUtil.textFromEntry(saveNameEdit);
            if (this.saveNameStr != null && this.saveNameStr.length() > 1) {
                saveAsFavorite();
            }
        } else {
            TextView saveName = (TextView) findViewById(R.id.saveName);
            this.saveNameStr = "" + saveName.getText();
            // A name needs at least two characters: "A" shows the empty-name alert, while "AB"
            // goes on to saveAsFavorite.
            if (this.saveNameStr != null && this.saveNameStr.length() > 1) {
                saveAsFavorite();
            } else {
                ProjectUtil.doAlertDialog(getString(R.string.alert_save_name_empty), this, false);
            }
        }
    }

    public void onSaveEditName(View v) {
        saveEditName();
    }

    public void editSaveName(View v) {
        ProjectUtil.showKeyboard(this, findViewById(R.id.saveNameEdit));
        editFavoriteName();
    }

    /**
     * Commits the EditText. With at least two characters it switches back to the display TextView,
     * sets the label to "EDIT NAME" and hides the keyboard; otherwise it shows an alert and stays
     * in edit mode. saveNameStr is written before the check, so a rejected entry still replaces
     * the previous value.
     */
    protected void saveEditName() {
        EditText saveNameEdit = (EditText) findViewById(R.id.saveNameEdit);
        this.saveNameStr = ProjectUtil.textFromEntry(saveNameEdit);

        if (this.saveNameStr != null && this.saveNameStr.length() > 1) {
            TextView saveName = (TextView) findViewById(R.id.saveName);
            TextView editSaveName = (TextView) findViewById(R.id.editSaveName);

            editSaveName.setText("EDIT NAME");
            saveName.setVisibility(View.VISIBLE);
            saveNameEdit.setVisibility(View.GONE);
            if (saveName != null) saveName.setText(this.saveNameStr);
            ProjectUtil.hideKeyboard(this, saveNameEdit);
        } else {
            ProjectUtil.doAlertDialog(getString(R.string.alert_save_name_empty), this, false);
        }
    }

    /**
     * Works as a toggle. From display mode it opens the EditText prefilled with saveNameStr, or
     * with the shown text when that is null; from edit mode it commits through saveEditName. The
     * label becomes "DONE" first and saveEditName changes it back only on success, so a rejected
     * name keeps the editor and its label.
     */
    public void editFavoriteName() {
        TextView saveName = (TextView) findViewById(R.id.saveName);
        TextView editSaveName = (TextView) findViewById(R.id.editSaveName);


        editSaveName.setText("DONE");
        if (saveName.getVisibility() == View.VISIBLE) {
            this.saveNameStr = this.saveNameStr == null ? "" + saveName.getText() : this.saveNameStr;
            EditText name = (EditText) findViewById(R.id.saveNameEdit);
            name.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Enter key or the IME Done action commits the name; returning true
                    // consumes every editor action, including ones that do not commit.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                        saveEditName();
                    }
                    return true;
                }
            });
            name.setText(this.saveNameStr);

            name.setVisibility(View.VISIBLE);
            ProjectUtil.showKeyboard(this, name);

            saveName.setVisibility(View.GONE);
        } else {
            saveEditName();
        }
    }


    public void updateNotificationSubscriptionUI(View v) {
        updateNotificationSubscriptionUI();
    }

    /**
     * With the toggle on, the mask is hidden and every view under notificationOptionsLayout is
     * enabled; with it off, the mask is shown and they are disabled.
     */
    public void updateNotificationSubscriptionUI() {
        final boolean notificationFlag = ((ToggleButton) findViewById(R.id.notification_on_off)).isChecked();

        findViewById(R.id.maskView).setVisibility(notificationFlag ? View.GONE : View.VISIBLE);

        setViewAndChildrenEnabled(findViewById(R.id.notificationOptionsLayout), notificationFlag);
    }

    /**
     * Recurses depth-first, so nested groups and all their leaves get the same enabled flag.
     */
    public static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                final View child = viewGroup.getChildAt(idx);
                setViewAndChildrenEnabled(child, enabled);
            }
        }
    }

    /**
     * By the time this runs, the clicked box already shows its new state. If that click cleared
     * the last checked box in its group, an alert is shown and the box is checked again. For
     * example, with only daily checked, unchecking daily leaves all three false, so daily is
     * restored.
     */
    public void onCheckboxClicked(View view) {
        final int id = view.getId();
        if (id == R.id.instantCheckBox || id == R.id.dailyCheckBox || id == R.id.weeklyCheckBox) {

                final boolean instant   = ((CheckBox) findViewById(R.id.instantCheckBox)).isChecked();
                final boolean daily     = ((CheckBox) findViewById(R.id.dailyCheckBox)).isChecked();
                final boolean weekly    = ((CheckBox) findViewById(R.id.weeklyCheckBox)).isChecked();

                if(!instant && !daily && !weekly) {
                    ProjectUtil.doAlertDialog("You have to select at least one frequency you want be notified.", this, false);
                    ((CheckBox) view).setChecked(true);
                }

        } else if (id == R.id.emailCheckBox || id == R.id.pushCheckBox || id == R.id.textCheckBox) {
                final boolean email = ((CheckBox) findViewById(R.id.emailCheckBox)).isChecked();
                final boolean push  = ((CheckBox) findViewById(R.id.pushCheckBox)).isChecked();
                final boolean text  = ((CheckBox) findViewById(R.id.textCheckBox)).isChecked();

                if(!email && !push && !text) {
                    ProjectUtil.doAlertDialog("You have to select at least one delivery method.", this, false);
                    ((CheckBox) view).setChecked(true);
                }
        }

        // Recolors after every click, including one where a box was just restored.
        applyScreenWidgetsColor();
    }

    /**
     * Only 200 or 201 with a body counts as success; it shows the server's "message", or the
     * default text when that key is missing. A 401 or 403 shows an alert whose OK handler calls
     * sendIntentWithFilters with "ProAuthenticate". Anything else, including 200 with no body,
     * shows the status message.
     */
    protected void showSubscriptionResponse(JSONObject json, AjaxStatus status) {
        String message = "Unable to save the subscription";
        final int statusCode = status.getCode();

        Log.i("URL", statusCode + ":" + status.getError() + ":" + status.getMessage());

        if(json != null && (statusCode == 201 || statusCode == 200)) {
            try {
                message = json.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ProjectUtil.doAlertDialog(message, this, true);
        } else if (statusCode == 401 || statusCode  == 403) {
            ProjectUtil.doAlertDialog("You need to login before you can save. Please Press OK to login.", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProjectUtil.sendIntentWithFilters(SaveFavoriteActivity.this, "ProAuthenticate", null, false);
                }
            });
        } else {
            ProjectUtil.doAlertDialog(status.getMessage(), this, false);
        }
    }
}
