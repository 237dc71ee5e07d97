/*
 * Runs an Android screen where the user builds an advanced property search and then starts the
 * results screen. loadSearchParams fetches refine settings from the SearchProvider singleton on a
 * background runnable. Once they arrive, setupControlls builds the spinners, seek bars, checkboxes
 * and address or city entry from them, and restores any values already held in the provider's
 * advanced search params. onSearch goes the other way: it clears those params, writes back what
 * the controls hold, and starts results with a numeric search type chosen from the address
 * sentinel or the country. Shared state is refineValues, which holds the loaded settings;
 * countryCode and provinceParam, which pick domestic or international mode; and serverInputs,
 * which collects the international country, province and city keys. GPS listening is tied to
 * onResume and onPause.
 */
package com.lorranix.android.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.AppActivity;
import com.lorranix.android.CrashReporter;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.FlurryLogger;
import com.lorranix.android.util.GPSCallback;
import com.lorranix.android.util.GPSManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.RefineSettings;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Implements GPSCallback so that onGPSUpdate receives locations while onResume has registered this
 * activity with gpsManager.
 */
public class AdvanceFilterSearch extends AppActivity implements GPSCallback {
	/**
	 * Page size passed to every callSearchResults call in onSearch; the listing number search in
	 * onMLSSearch does not pass it.
	 */
	private static final int RESULTS_PER_PAGE = 25;
	/**
	 * The four strings below are written into the address field as sentinels, and onSearch
	 * compares the field against them case-insensitively to pick the search type code.
	 */
	private static final String MAP_POINT_STR = "Map Point";
	private static final String MAP_DRAW_STR = "Map Draw";
	private static final String MAP_STR = "Map Search";
	/**
	 * Also used in place of any US or unknown-country address shorter than five characters, which
	 * turns the search into a current location search.
	 */
	private static final String CURRENT_LOC_STR = "Current Location";
	/**
	 * Value of searchType when the intent carries no "searchType" extra; only in that case does
	 * setupAddressEntry run the device-country lookup.
	 */
	private static final int SEARCH_TYPE_NONE = -1;
	/**
	 * Request code given to startActivityForResult in listenVoice and matched again in
	 * onActivityResult.
	 */
	private static final int VOICE_RECO_REQUEST_CODE = 0;

	/**
	 * Each refine option takes 1000 progress units on a seek bar, so the option index is progress
	 * / 1000. For example, with 5 options the max is 4000, and a progress of 2999 maps to index 2.
	 */
	private static final int SEEK_SMOOTH_FACTOR = 1000;
	protected static final String TAG = "AdvanceFilterSearch";
	private Resources resources;
	/**
	 * Seeded from GPSManager's static location when the activity is constructed, then replaced by
	 * onGPSUpdate, by listenGPS and by the background country lookup.
	 */
	private Location curentLocation = GPSManager.getCurrentLocation();
	private GPSManager gpsManager = null;
	/**
	 * Stays null until loadSearchParams succeeds; most setup and clear methods dereference it, so
	 * they may only run after loading.
	 */
	private RefineSettings refineValues = null;
	protected SearchProvider server = null;
	/**
	 * From the intent extra; setupAddressEntry maps 10 or 0, 14, 13 and 8 to the sentinels, the
	 * same codes onSearch sends.
	 */
	private int searchType = -1;
	/**
	 * Eight property-type boxes in layout order. Index 0 is checkBoxAll, which onCheck treats as
	 * select-all and onSearch treats as overriding the others.
	 */
	CheckBox[] propTypes = null;
	/**
	 * View mode passed to every results call: the saved preference, overridden by the intent
	 * extra.
	 */
	private int defaultView;
	/**
	 * Eight status boxes. Index 0 (checkBox1) acts as select-all in onStatusCheckBoxClicked.
	 */
	CheckBox[] status = null;
	/**
	 * Param name to value map for international searches (country, province and city). onSearch
	 * copies every entry into the provider's params in its international branch.
	 */
	protected Map<String, String> serverInputs = new HashMap<String, String>();
	/**
	 * History list backing the address autocomplete. The touch listener reads it to decide whether
	 * to show the dropdown.
	 */
	List<String> storedUserInputs;
	 
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Only records the event through CrashReporter; nothing is released here.
		CrashReporter.Log("LOW MEMORY CALLED");
	}
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this,
				getString(R.string.flurry_key));
		// Keeps the analytics session alive across a gap of 30 minutes, which is 1,800,000 ms.
		FlurryAgent.setContinueSessionMillis(30 * 60 * 1000);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops updates and detaches the callback, so no location is delivered while the screen is
		// paused. onResume reverses both steps.
		gpsManager.stopListening();
		gpsManager.setGPSCallback(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		gpsManager.startListening(getApplicationContext());
		gpsManager.setGPSCallback(this);
		// History is re-read on each resume, so entries saved while the screen was away appear in
		// the dropdown.
		setUpSuggestions();
	}

	/**
	 * Loads the history and attaches it through MyArrayAdapter. The touch listener opens the
	 * dropdown by hand whenever history is non-empty, and returns false so normal touch handling
	 * such as focus and cursor placement still runs.
	 */
	protected void setUpSuggestions() {
		storedUserInputs = readUserInputHistory();
		final AutoCompleteTextView text = (AutoCompleteTextView) findViewById(R.id.addressField);
		ArrayAdapter<String> suggestions = new MyArrayAdapter<String>(this,
				R.layout.custom_single_item, R.id.autoCompleteItem, storedUserInputs);

		if(text != null){
			text.setAdapter(suggestions);
			text.setThreshold(0);
			text.setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	
					if (storedUserInputs.size() > 0)
						text.showDropDown();
					return false;
				}
	
			});
		}
	}

	/**
	 * Reads the "userdata" preference. A null value or one of length 0 or 1 gives an empty list.
	 * Otherwise ProjectUtil converts the string; the result is returned as is when it already is a
	 * List, and copied into an ArrayList when not.
	 */
	protected List<String> readUserInputHistory() {
		List<String> list;
		String data = ProjectUtil.readPrefStringParam(this,
				"userdata");
		if (data != null && data.length() > 1) {
			Collection<String> col = ProjectUtil
					.getCollectionRepresentation(data);
			if (col instanceof List<?>) {
				list = (List<String>) col;
			} else {
				list = new ArrayList<String>(col);
			}
		} else {
			list = new ArrayList<String>();
		}
		return list;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener was already stopped in onPause; this drops the reference.
		gpsManager = null;
		finish();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.advanced_search_new);
		// Order matters: index 0 must stay the "All" box, which onCheck and onSearch single out by
		// id and by position.
		propTypes = new CheckBox[] { (CheckBox) findViewById(R.id.checkBoxAll),
				(CheckBox) findViewById(R.id.checkBoxSingle),
				(CheckBox) findViewById(R.id.checkBoxtownHouse),
				(CheckBox) findViewById(R.id.checkBoxMulti),
				(CheckBox) findViewById(R.id.checkBoxcoop),
				(CheckBox) findViewById(R.id.checkBoxComm),
				(CheckBox) findViewById(R.id.checkBoxlot),
				(CheckBox) findViewById(R.id.checkBoxFarmsRanch) };

		status = new CheckBox[] { (CheckBox) findViewById(R.id.checkBox1),
				(CheckBox) findViewById(R.id.checkBox2),
				(CheckBox) findViewById(R.id.checkBox3),
				(CheckBox) findViewById(R.id.checkBox4),
				(CheckBox) findViewById(R.id.checkBox5),
				(CheckBox) findViewById(R.id.checkBox6),
				(CheckBox) findViewById(R.id.checkBox7),
				(CheckBox) findViewById(R.id.checkBox8)};
		defaultView = ProjectUtil.readPrefIntParam(this,
				"default_view_new");
		// The intent extra wins; the stored preference is only the default.
		defaultView = getIntent().getIntExtra("defaultView", defaultView);
		searchType = getIntent().getIntExtra("searchType", SEARCH_TYPE_NONE);
		gpsManager = new GPSManager();
		// The singleton holds the advanced search params across screens. This screen reads earlier
		// values from it when building controls and overwrites them in onSearch.
		server = SearchProvider.getInstance();
		initButtons();
		// The load is asynchronous; addHeaderBar does not depend on it.
		loadSearchParams();
		addHeaderBar();
	}

	/**
	 * Resets the form: address text, every seek bar to its first option, property types unchecked,
	 * status boxes back to the server's default selection, and the three toggles off. The
	 * provider's params are left alone until the next onSearch clears them.
	 */
	public void onClear(View v) {
		clearAddressField();
		clearSeekControlls();
		clearPropertyTypes();
		initPropertyStatusTypes();
		clearAdditionalFilters();
	}
	/**
	 * Only the checked state changes; visibility stays as setupFilterControlls set it.
	 */
	private void clearAdditionalFilters() {
		CheckBox openHouseCheckBox = (CheckBox) findViewById(R.id.openHouseToggle);
		CheckBox priceReductionCheckBox = (CheckBox) findViewById(R.id.priceReductionToggle);
		CheckBox newinMarketCheckBox = (CheckBox) findViewById(R.id.newinMarketToggle);

		openHouseCheckBox.setChecked(false);
		priceReductionCheckBox.setChecked(false);
		newinMarketCheckBox.setChecked(false);
		
		
	}
	/**
	 * Unchecks all eight boxes, hidden ones included, and blanks the summary text.
	 */
	private void clearPropertyTypes() {
		for (CheckBox cb : propTypes) {
			cb.setChecked(false);
		}
		TextView tv = ((TextView) findViewById(R.id.propertyType));
		tv.setText("");
	}
	
	/**
	 * Rebuilds the status boxes from the STATUS refine option. It hides all of them, then shows
	 * the first min(count, 8) with the server's labels and selections. Because onClear calls it
	 * too, clearing restores the server defaults rather than leaving every box unchecked.
	 */
	private void initPropertyStatusTypes() {
	    RefineOptions statusOptions = refineValues.getRefineOption("STATUS");
	    if (statusOptions == null) {
	      findViewById(R.id.propertyStatusLayout_ref).setVisibility(View.GONE);
	    } else {
	      findViewById(R.id.propertyStatusLayout_ref).setVisibility(View.VISIBLE);

	      // Hiding every box first stops boxes left over from earlier settings from staying
	      // visible when the new list is shorter.
	      for (CheckBox cb : status) {
	        cb.setChecked(false);
	        cb.setVisibility(View.GONE);
	      }

	      List<RefineOption> statusList = null;
	      if (statusOptions != null) statusList = statusOptions.getRefineOptionList();
	      int count = 0;
	      if (statusList != null) count = statusList.size();
	      if (count > 0) {
	        for (int i = 0; i < count && i < status.length; i++) {
	          RefineOption ro = statusList.get(i);
	          status[i].setText(ro.getDisplayValue());
	          status[i].setChecked(ro.isSelected());
	          // The RefineOption tag is what onSearch reads back to get the value it sends.
	          status[i].setTag(ro);
	          status[i].setVisibility(View.VISIBLE);
	        }
	        final TextView tv = (TextView) findViewById(R.id.statusType);
	        // The summary line reflects the default selection right away, e.g. "Active, Pending".
	        tv.setText(getUpdatedText(status));
	      }
	    }
	 }

	private void clearAddressField() {
		((EditText)findViewById(R.id.addressField)).setText("");
	}
	
	private void clearMLSField() {
		((EditText)findViewById(R.id.mlsNumber)).setText("");
	}
	/**
	 * Resets the same seven seek layouts, keyed by the same refine option names, as
	 * setupSeekControlls. A layout whose option is missing is skipped by clearSeekControll.
	 */
	protected void clearSeekControlls() {
		ViewGroup minLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedsLayout = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathLayout = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup homesizeLayout = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotLayout = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup radiusLayout = (ViewGroup) findViewById(R.id.radiusSeekLayout);

		RefineOptions minRO = refineValues.getRefineOption("MIN_PRICE");
		RefineOptions maxRO = refineValues.getRefineOption("MAX_PRICE");
		RefineOptions bedsRO = refineValues.getRefineOption("BEDS");
		RefineOptions bathRO = refineValues.getRefineOption("BATHS");
		RefineOptions homeRO = refineValues.getRefineOption("HOME_SIZE");
		RefineOptions lotRO = refineValues.getRefineOption("LOT_SIZE");
		RefineOptions radiusRO = refineValues.getRefineOption("SEARCH_DISTANCE");
		
		clearSeekControll(minLayout, minRO);
		clearSeekControll(maxLayout, maxRO);
		clearSeekControll(bedsLayout, bedsRO);
		clearSeekControll(bathLayout, bathRO);
		clearSeekControll(homesizeLayout, homeRO);
		clearSeekControll(lotLayout, lotRO);
		clearSeekControll(radiusLayout, radiusRO);
		
	}

	/**
	 * Moves one seek bar back to its first option and shows that option's display text in normal
	 * weight, matching how setupSeekControll shows an unset value.
	 */
	protected void clearSeekControll(ViewGroup layout, final RefineOptions ro) {
		if (layout == null || ro == null)
			return;

		TextView label = (TextView) layout.findViewById(R.id.label);
		final TextView status = (TextView) layout.findViewById(R.id.status);
		SeekBar seek = (SeekBar) layout.findViewById(R.id.seek);
		
		
		// Progress 0 always maps to option index 0. The server param stays set until onSearch
		// clears and rebuilds the params.
		seek.setProgress(0);
		label.setText(ro.getLabel());
		RefineOption option = ro.getRefineOptionList().get(
				seek.getProgress() / SEEK_SMOOTH_FACTOR);
		String key = option.getValue();
		status.setTypeface(Typeface.DEFAULT);
		status.setText(option.getDisplayValue() + " ");
		
		if (key ==null){
			option = ro.getRefineOptionList().get(0);
			key = option.getValue();
			status.setText(option.getDisplayValue() + " ");
		}
		
	}

	/**
	 * Clears the provider's params, checks the data type, and sends a listing-number search if an
	 * MLS number was typed. Otherwise it collects the seek values, toggles, property types and
	 * statuses into params, then picks a search type code from the address sentinel or the country
	 * mode.
	 */
	public void onSearch(View v) {
		// Clearing first means nothing from an earlier search or from restored state leaks
		// through; every param after this point comes from the current controls.
		server.clearAdvancedSearchParams();
		EditText addressField = (EditText) findViewById(R.id.addressField);
		EditText mlsNumberField = (EditText) findViewById(R.id.mlsNumber);
		Log.i(TAG,""+countryCode);
		Spinner searchTypeSpinner = (Spinner) findViewById(R.id.searchTypeSpinner);
		// The cast depends on setupDataTypeControll having installed an XMLCustomAdapter.
		XMLCustomAdapter adapter = (XMLCustomAdapter) searchTypeSpinner
				.getAdapter();
		
		String dataType = adapter.getSelected().getValue();

		ProjectUtil.hideKeyboard(this, addressField);
		if (dataType == null) {
			doAlertDialog("Please select the type of search you want to perform.", false);
			return;
		}
		String address = ProjectUtil.textFromEntry(addressField);
		String mlsNumber = ProjectUtil.textFromEntry(mlsNumberField);
		// A non-empty MLS number takes priority over every other field; onMLSSearch clears the
		// params again and sets only the listing number.
		if(mlsNumber != null && mlsNumber.length()>0) {
			onMLSSearch(mlsNumber);
			return;
		}
		// For example, "abc" typed in US mode becomes "Current Location" and later takes the type
		// 10 branch, provided the address field is visible.
		if ((countryCode == null || "US".equalsIgnoreCase(countryCode)) && address.length() < 5) {
			address = CURRENT_LOC_STR;
		}
		ViewGroup minLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedsLayout = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathLayout = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup homesizeLayout = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotLayout = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup radiusLayout = (ViewGroup) findViewById(R.id.radiusSeekLayout);


		// A price control with no options yields null and counts as 0, and a max of 0 sets no
		// limit, so only a max above 0 is compared.
		String minPrice = getSelectedSeekValue(minLayout);
		// Example: min "300000" and max "200000" trigger the alert below, while a max of "0" skips
		// the comparison entirely.
		int minprice = 0;
		if (minPrice != null) {
			minprice = Integer.parseInt(minPrice);
		}

		String maxPrice = getSelectedSeekValue(maxLayout);
		int maxprice = 0;
		if (maxPrice != null) {
			maxprice = Integer.parseInt(maxPrice);
		}
		if (maxprice > 0 && minprice > maxprice) {
			doAlertDialog("Max price should be greater than Min price.", false);
			return;
		}
		// Called only for its side effect: getSelectedSeekValue writes each non-default value into
		// the provider's params, and the return value is ignored.
		getSelectedSeekValue(bedsLayout);
		getSelectedSeekValue(bathLayout);
		getSelectedSeekValue(homesizeLayout);
		getSelectedSeekValue(lotLayout);
		getSelectedSeekValue(radiusLayout);
		
		// Sets the data type the search runs against, taken from the spinner selection.
		server.setApplication(dataType);
		FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Type", dataType);
		
		CheckBox openHouseCheckBox = (CheckBox) findViewById(R.id.openHouseToggle);
		CheckBox priceReductionCheckBox = (CheckBox) findViewById(R.id.priceReductionToggle);
		CheckBox newinMarketCheckBox = (CheckBox) findViewById(R.id.newinMarketToggle);

		// A toggle counts only when it is visible. For RECENTLY_SOLD, setupFilterControlls hides
		// all three, so a leftover check sends nothing.
		if(openHouseCheckBox.getVisibility() == View.VISIBLE && openHouseCheckBox.isChecked()){
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "OpenHouse");
			server.setAdvancedSearchParams("openHouses","A");
		}
		if(priceReductionCheckBox.getVisibility() == View.VISIBLE && priceReductionCheckBox.isChecked()){
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Price Reduction");
			server.setAdvancedSearchParams("priceChanges","D");
		}
		if(newinMarketCheckBox.getVisibility() == View.VISIBLE && newinMarketCheckBox.isChecked()){
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "New to Market");
			server.setAdvancedSearchParams("newListings","true");
		}
		// Builds a comma list from each checked box's Properties tag, looked up by the box's
		// label. For example, two checked boxes with values a and b give "a,b," before the
		// trailing comma is cut.
		StringBuilder sb = new StringBuilder();
		for(CheckBox cb : propTypes) {
			String value = null;
			if(cb.isChecked()) {
				Properties tag = (Properties) cb.getTag();
				if(tag != null)
					value = tag.getProperty(cb.getText().toString());
				
				sb.append(value!=null? value+",":"");
				FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Type", ""+cb.getText().toString());

				// When "All" is checked, the buffer is reset to hold only its value and the loop
				// stops, so "All" replaces every other choice.
				if(cb.getId() == R.id.checkBoxAll ) {
					sb = new StringBuilder();
					sb.append(value!=null? value+",":"");
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Type", ""+cb.getText().toString());
					break;
				}
			}
		}
		// A length above 1 means at least one value plus its comma; the substring drops that
		// trailing comma.
		if(sb.length()>1) {
			server.setAdvancedSearchParams("propertyType", sb.substring(0,sb.length()-1));
		}
		
	    // Two buffers are kept: checked labels go only to analytics, while non-empty tag values go
	    // to the server as "statuses".
	    StringBuilder propertyBuffer = new StringBuilder();
	    StringBuilder jsonStatusParams = new StringBuilder();
	    for (CheckBox cb : status) {
	      String value = null;
	      if (cb.isChecked()) {
	        RefineOption tag = (RefineOption) cb.getTag();
	        if (tag != null) value = tag.getValue();
	        propertyBuffer.append(""+cb.getText()+",");
	        if(value != null && value.length()>0){
	        	jsonStatusParams.append(value != null ? value + "," : "");
	        }
	      }
	    }
	    if(propertyBuffer.length()>1) {
	    	FlurryLogger.logFlurryEvent("01-Advanced Search", "Property Status", ""+propertyBuffer.substring(0,propertyBuffer.length()-1));
	    }
	    if (jsonStatusParams.length() > 1) {
	      server.setAdvancedSearchParams("statuses", jsonStatusParams.substring(0, jsonStatusParams.length() - 1));
	    }
		
		
		// Each sentinel branch also requires the address field to be visible, because in
		// city-spinner mode the hidden field can still hold old sentinel text. The codes are 10
		// for current location, 14 for draw, 13 for point and 8 for map.
		if (CURRENT_LOC_STR.equalsIgnoreCase(address)
				&& addressField.getVisibility() == View.VISIBLE) {
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Current Location Search/Refine");

			ProjectUtil.callSearchResults(this, 10,defaultView, RESULTS_PER_PAGE);
		} else if (MAP_DRAW_STR.equalsIgnoreCase(address)
				&& addressField.getVisibility() == View.VISIBLE) {
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Draw Refine");

			ProjectUtil.callSearchResults(this, 14,defaultView, RESULTS_PER_PAGE);
		} else if (MAP_POINT_STR.equalsIgnoreCase(address)
				&& addressField.getVisibility() == View.VISIBLE) {
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Point Refine");

			ProjectUtil.callSearchResults(this, 13,defaultView, RESULTS_PER_PAGE);
		} else if (MAP_STR.equalsIgnoreCase(address)
				&& addressField.getVisibility() == View.VISIBLE) {
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Map Search Refine");
			ProjectUtil.callSearchResults(this, 8,defaultView, RESULTS_PER_PAGE);
		} else if(countryCode == null || "US".equalsIgnoreCase(countryCode)){
			FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Advance Search");
			FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", "US");
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed", "Single Line Entry");
			FlurryLogger.logFlurryEvent("01-Single line entry", "Where Used", "Advance Search");
			server.setAdvancedSearchParams("address", address);
			ProjectUtil.callSearchResults(this,
					2, defaultView,
					RESULTS_PER_PAGE);
		} else{

			// International mode: a province is required only when the chosen country has a
			// province list, since provinceParam is set only then. A city is always required. Then
			// every serverInputs entry becomes a param and type 3 is used.
			if(provinceParam != null){
				String pcode = serverInputs.get(provinceParam);
				if(pcode == null || pcode.length()<1){
					ProjectUtil.doAlertDialog("Please select a province and city", this,  false);
					
					return;
				}
			}
			String city = serverInputs.get("city");
			if(city == null || city.length()<1){
				ProjectUtil.doAlertDialog("Please select a city", this,  false);
				return;
			}

			FlurryLogger.logFlurryEvent("01-Search By Country", "Where Used", "Advance Search");
			FlurryLogger.logFlurryEvent("01-Search By Country", "Selected Country ", countryCode);
			for (Map.Entry<String, String> entry : serverInputs.entrySet()) {
				server.setAdvancedSearchParams(entry.getKey(), entry.getValue());
			}
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "International Search");

			ProjectUtil.callSearchResults(this, 3,defaultView, RESULTS_PER_PAGE);
		}
	}

	/**
	 * Reads the RefineOptions that setupSeekControll put in the layout tag and converts the
	 * progress into an option index. It sends the option's value to the server unless the value is
	 * one of the four literals below. Those literals are still returned, so the price check in
	 * onSearch sees them. It returns null when the layout has no options.
	 */
	private String getSelectedSeekValue(ViewGroup layout) {
		String value = null;
		RefineOptions ro = (RefineOptions) layout.getTag();
		if (ro != null) {
			SeekBar seek = (SeekBar) layout.findViewById(R.id.seek);
			int selection = seek.getProgress() / SEEK_SMOOTH_FACTOR;

			if (selection <= ro.getRefineOptionList().size()) {
				value = ro.getRefineOptionList().get(selection).getValue();
				if (!"0".equals(value) && !"Any".equals(value)
						&& !"999999999".equals(value)
						&& !"99999999".equals(value)) {
					FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", ro.getName());
					FlurryLogger.logFlurryEvent("01-Advanced Search", ro.getName(), value);
					server.setAdvancedSearchParams(ro.getName(), value);
				}
			}
		}
		return value;
	}

	/**
	 * Loads the refine settings on a SearchRunnable: doSearch does the fetch, then doneLoading
	 * builds the controls or shows an error. All load-failure dialogs pass finish=true. The screen
	 * area stays hidden until setupControlls reveals it.
	 */
	private void loadSearchParams() {
		SearchRunnable sr = new SearchRunnable(this, 1, "Loading please wait...") {
			// Fields of the anonymous runnable, so attempt and the last response survive the
			// recursive retries in doSearch.
			int attempt = 0;
			Response r = null;

			@Override
			protected void doneLoading() {

				// Set by doSearch on success.
				if (refineValues != null) {
					setupControlls();
				} else {
					// With no settings, an error carried in the response is shown first; with no
					// response at all, the generic error text is shown.
					com.lorranix.android.xml.Error er = null;
					if (r != null)
						er = r.getError();
					if (er != null) {
						
						doAlertDialog(
								er.getErrorMessage(),true);
					} else if (r == null) {
						doAlertDialog(
								getString(R.string.general_exception_error),
								true);
					} else if (er == null && r != null) {
						// Takes the settings from the response once more before falling back to
						// the generic error.
						refineValues = r.getRefineSettings();
						if (refineValues != null) {
							setupControlls();
						} else {
							doAlertDialog(
									getString(R.string.general_exception_error),
									true);
						}

					} else {
						doAlertDialog(
								getString(R.string.general_exception_error),
								true);
					}
				}
			}

			@Override
			protected void doSearch() {
				// retries up to three times, clearing the stored session before each retry
				if (attempt <= 2) {
					// Reset so that a value left from an earlier load is not mistaken for success.
					refineValues = null;
					try {
						String dataType = server.getApplication();
						String params = null;
						// The application type is sent only when one is already chosen; otherwise
						// params stays null.
						if (dataType != null && dataType.length() > 0) {
							params = "applicationType=" + dataType;
						}

						r = server.getAdvancedSettingsWithCountryList(params);
						refineValues = r.getRefineSettings();
					} catch (Exception e) { }
					
					// Any failure, including an exception, clears the stored session and tries
					// again. With attempt at 0, 1 and 2 this makes at most three fetches.
					if (refineValues == null) {
						DBhelper db = DBhelper.getDefaultInstace();
						db.clearOldSession();
						attempt++;
						doSearch();
					}
				}
			}
		};
		// Hidden so the user cannot use controls built from old or missing settings while loading.
		findViewById(R.id.screenArea).setVisibility(View.GONE);
		sr.go();
	}

	/**
	 * finish is passed through to ProjectUtil. Load failures use true; validation messages use
	 * false.
	 */
	protected void doAlertDialog(String errorMessage, boolean finish) {
		ProjectUtil.doAlertDialog(errorMessage, this, finish);
	}

	/**
	 * Order matters: the data-type spinner comes first because setupFilterControlls reads its
	 * selected item. The rest read refineValues and the provider's params, and the screen is shown
	 * only at the end.
	 */
	protected void setupControlls() {
		this.setupDataTypeControll();
		this.setupAddressEntry();
		this.setupSeekControlls();
		this.setupPropertyTypes();
		this.initPropertyStatusTypes();
		this.setupFilterControlls();
		this.setupMLSSearchControl();
		findViewById(R.id.screenArea).setVisibility(View.VISIBLE);
	}

	/**
	 * Focusing the MLS field clears both the address and MLS text. Enter or the IME search action
	 * starts a listing-number search straight away.
	 */
	private void setupMLSSearchControl() {
		View mlsLayout = findViewById(R.id.mlsNumberLayout);
		TextView view = (TextView) mlsLayout.findViewById(R.id.mlsTitle);
		
		final EditText mlsNumber = ((EditText) mlsLayout.findViewById(R.id.mlsNumber));
		mlsNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					clearAddressField();
					AdvanceFilterSearch.this.clearMLSField();
				}
				
			}
		});
		mlsNumber.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	                               KeyEvent event) {
	                    boolean handled = false;
	                    // Either a hardware Enter key event or the keyboard's search action
	                    // triggers the search; other actions are left unhandled.
	                    if (((event != null)&&(event.getKeyCode()==KeyEvent.KEYCODE_ENTER))||
	                        (actionId == EditorInfo.IME_ACTION_SEARCH)) {
	                        ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, v);
	                        AdvanceFilterSearch.this.onMLSSearch(v);
	                        handled = true;
	                    }
	                    return handled;
	            }
	        });
		
	}
	/**
	 * Null or "US" selects the domestic address path in onSearch; any other code selects the
	 * international province and city path.
	 */
	protected String countryCode;
	/**
	 * Name of the province param key, set only when the chosen country has provinces. onSearch
	 * then requires a value for it in serverInputs.
	 */
	protected String provinceParam;
	/**
	 * Wires the address field and city spinner. If the settings carry a country list, it sets up
	 * the flag button and, when no searchType was given, a background device-country lookup.
	 * Finally it fills the address area from searchType's sentinel or from the params of the
	 * previous search.
	 */
	private void setupAddressEntry() {
		findViewById(R.id.search).setVisibility(View.GONE);
		
		final EditText addressField = (EditText) findViewById(R.id.addressField);

		// Focusing the address field wipes both fields, including any sentinel text, so the
		// address and MLS entries never both hold values.
		addressField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					AdvanceFilterSearch.this.clearMLSField();
					clearAddressField();
				}
				
			}
		});
		addressField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId,
	                               KeyEvent event) {
	                    boolean handled = false;
	                    // Here Enter only hides the keyboard; the search itself starts from
	                    // onSearch.
	                    if (((event != null)&&(event.getKeyCode()==KeyEvent.KEYCODE_ENTER))||
	                        (actionId == EditorInfo.IME_ACTION_SEARCH)) {
	                        ProjectUtil.hideKeyboard(AdvanceFilterSearch.this, v);
	                        handled = true;
	                    }
	                    return handled;
	            }
	        });
		CountryList clis = null;
		if(refineValues != null){
			 clis= refineValues.getCountryList();
		}
		List<Country> countryList = null;
		if(clis != null){
			countryList= clis.getCountryList();
		}
		final Spinner spinner = (Spinner) findViewById(R.id.citySpinner);
		
        // Stores the chosen item under "city" in serverInputs, which onSearch's international
        // branch validates and sends.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// The placeholders ("Select City", "Tap to select City", "Select Province") are never
			// stored as the city.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Child 0 is the spinner's selected view; its text is forced to black.
				TextView selectedText = (TextView) parent.getChildAt(0);
                if (selectedText != null) {
                    selectedText.setTextColor(Color.BLACK);
                    
                }
                spinner.setSelection(pos);
                String selectedCity =  spinner.getSelectedItem().toString();
                if(!"Select City".equals(selectedCity) && !"Tap to select City".equals(selectedCity)
                		&& !"Select Province".equals(selectedCity)){
                	serverInputs.put("city", spinner.getSelectedItem().toString());
                }
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

        // Country features exist only when the settings include a country list; otherwise the flag
        // view is hidden.
        if(countryList!=null){
        spinner.setOnTouchListener(new SpinnerClicked());
		
		// The INTERNATIONAL_APP config value decides whether the flag is shown and opens the
		// country dialog.
		boolean isInterational = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));
		View internationFlag = findViewById(R.id.countrySelect);
		if(isInterational){	
			
			
			internationFlag.setVisibility(View.VISIBLE);
			
			internationFlag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setupCountrySelection();

				}
			});
		} else {
		internationFlag.setVisibility(View.GONE);
		}
		// doSearch finds the device country from the best last-known location. doneLoading
		// switches to city-spinner mode only for a non-US country that the list knows about. The
		// inner countryCode shadows the activity field and is copied to it only when searchType is
		// NONE.
		SearchRunnable sr = new SearchRunnable(this, 2,"",false) {
			String countryCode = null;
			@Override
			protected void doneLoading() {
				Country c = null;
			
				
				if( countryCode!=null && !"US".equalsIgnoreCase(countryCode)) {
					CountryList countryList = null;
					if( refineValues !=null) {
						countryList = refineValues.getCountryList();
					}
	
					if(countryList != null){
						c = countryList.getCountryByCode(countryCode);
					}
					if (c != null) {
						// The param name is the country list's own name from the settings, so the
						// key is whatever the server calls it.
						serverInputs.put(countryList.getName(), countryCode);
						ImageView iv = (ImageView) findViewById(R.id.countrySelect);
						String flagFile = countryCode + ".png";
						// Flags are lowercase "<code>.png" assets under flags/. A missing file
						// gives null, and the current image stays.
						Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
						if (bmp != null) {
							bmp = Bitmap
									.createScaledBitmap(
											bmp,
											ProjectUtil
													.getPixels(60.0F),
											ProjectUtil
													.getPixels(60.0F),
											true);
							iv.setImageBitmap(bmp);
						}
						Log.i(TAG, "SearchTYpe:"+searchType+" countryCode:"+countryCode);
						if(searchType == SEARCH_TYPE_NONE) {
							AdvanceFilterSearch.this.countryCode = countryCode;
							addressField.setVisibility(View.GONE);
							spinner.setVisibility(View.VISIBLE);
							// A single placeholder item that the city listener never stores.
							// Touching the spinner opens the real city dialog through
							// SpinnerClicked.
							spinner.setAdapter(new ArrayAdapter<String>(AdvanceFilterSearch.this, R.layout.simple_text_item,new String[]{"Tap to select City"}));
							spinner.setSelection(0);
							spinner.setEnabled(true);
							spinner.setOnTouchListener(new SpinnerClicked());
							// The tag is a List, so SpinnerClicked opens callCityList with these
							// cities.
							spinner.setTag(c.getCityList());
						}
					}
				}
			}
	
			@Override
			protected void doSearch() {
				curentLocation = gpsManager
						.getBestLastKnownLocation(getApplicationContext());
				countryCode = ProjectUtil
						.getDeviceCountryCode(AdvanceFilterSearch.this,
								curentLocation);
			}
		};
		// The device-country lookup runs only when no search type was requested.
		if (searchType == SEARCH_TYPE_NONE) {
			sr.go(); 
		}
        } else {
        	findViewById(R.id.countrySelect).setVisibility(View.GONE);
        }
		// These codes match the ones onSearch sends for each sentinel. Code 0 also shows "Current
		// Location", which onSearch then sends as 10.
		if (searchType == 10 || searchType == 0) {
			
			addressField.setText(CURRENT_LOC_STR);
			addressField.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		} else if(searchType == 14){
			addressField.setText(MAP_DRAW_STR);
			addressField.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			
		} else if(searchType == 13){
			addressField.setText(MAP_POINT_STR);
			addressField.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			
		} else if(searchType == 8){
			addressField.setText(MAP_STR);
			addressField.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
			
		} else {
			// Restores the previous search from the provider's params. When address, country and
			// city are all missing, it falls back to HomeActivity's static serverInputs.
			String address = server.getAdvancedSearchParams("address");
			String country = server.getAdvancedSearchParams("country");
			String cityCode  = server.getAdvancedSearchParams("city");
			
			if(address == null && country == null && cityCode == null){
				country = HomeActivity.serverInputs.get("country");
				cityCode = HomeActivity.serverInputs.get("city");
			}
			// Non-US country: it restores the flag, the country key in serverInputs, and a
			// province-filtered or flat city spinner, hiding the address field.
			if(country != null && !"US".equals(country)){
				serverInputs.put(clis.getName(), country);
				this.countryCode = country;
				ImageView iv = (ImageView) findViewById(R.id.countrySelect);
				String flagFile = country + ".png";
				Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
				if (bmp != null) {
					bmp = Bitmap
							.createScaledBitmap(
									bmp,
									ProjectUtil
											.getPixels(60.0F),
									ProjectUtil
											.getPixels(60.0F),
									true);
					iv.setImageBitmap(bmp);
				}
				
				Country c = clis.getCountryByCode(country);
				ProvinceStateList psl = null;
				if(c!=null){
					psl = c.getProvinceStateList();
				}
				List<String> cityList = null;
				if(c!=null){
					cityList = c.getCityList();
				}
				if(psl!=null){
					// The province code comes from the provider's params first and from
					// HomeActivity second; it is stored even when null.
					String provienceCode  = server.getAdvancedSearchParams(psl.getName());
					if(provienceCode == null){
						provienceCode = HomeActivity.serverInputs.get(psl.getName());
					}
					serverInputs.put(psl.getName(), provienceCode);
					
					ProvienceState ps = psl.getProvienceByCode(provienceCode);
					findViewById(R.id.addressField).setVisibility(View.GONE);
					// The city spinner is filled only when the code matches a province in the
					// list.
					if(ps != null){
						serverInputs.put("city", cityCode);
						SearchableAdapter adapter = new SearchableAdapter(this, ps.getCityList());
						spinner.setTag(ps.getCityList());
						spinner.setVisibility(View.VISIBLE);
						spinner.setAdapter(adapter);
						spinner.setSelection(adapter.getPosition(cityCode));
					}
				} else if(cityList != null){
					serverInputs.put("city", cityCode);
					findViewById(R.id.addressField).setVisibility(View.GONE);
					SearchableAdapter adapter = new SearchableAdapter(this, cityList);
					spinner.setTag(cityList);
					spinner.setVisibility(View.VISIBLE);
					spinner.setAdapter(adapter);
					spinner.setSelection(adapter.getPosition(cityCode));
				}
			}else if (address != null && address.length()>0) {
				addressField.setText(address);
				addressField.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);
			} else { 	
				addressField.setVisibility(View.VISIBLE);
				spinner.setVisibility(View.GONE);
				String number = server.getAdvancedSearchParams("number");
				String street = server.getAdvancedSearchParams("street");
				String city = server.getAdvancedSearchParams("city");
				String state = server.getAdvancedSearchParams("state");
				String zip = server.getAdvancedSearchParams("zip");
				
				StringBuilder addressBuffer = new StringBuilder();
				if(number !=null){
					addressBuffer.append(number).append(" ");
				}
				if(street !=null){
					addressBuffer.append(street).append(" ");	
				}
				if(city !=null){
					addressBuffer.append(city).append(" ");	
				}
				if(state !=null){
					addressBuffer.append(state).append(" ");	
				}
				if(zip !=null){
					addressBuffer.append(zip).append(" ");	
				}
				if(addressBuffer.length()>0){
					addressField.setText(addressBuffer.substring(0,addressBuffer.length()-1));
				}
			}
			
		}
		Log.i(TAG, ""+countryCode);
        }

	/**
	 * Sets the resources field before the dialog opens, because the country adapter's getView
	 * reads it for padding. The dialog opens only when the settings carry a non-null country list.
	 */
	protected void setupCountrySelection() {
		resources = getResources();
		
		if(refineValues !=null){
			CountryList cl = refineValues.getCountryList();
			List<Country> countryList = null;
			if(cl != null){
				countryList = cl.getCountryList();
			}
			if (countryList != null) {
				displayCountrySelection("Select "+refineValues.getCountryList().getLabel(), countryList);
				
			}
		}
	}
	
	/**
	 * Opens "flags/" plus the name from assets. An IOException is printed and null is returned;
	 * every caller checks for null before using the bitmap.
	 */
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = getAssets();
		Bitmap bitmap = null;
		InputStream istr;
		try {
			istr = assetManager.open("flags/"+strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	/**
	 * Shows countries with their flags. A pick sets countryCode, stores it under the country
	 * list's name, and drops any earlier city and province. It then opens the province dialog or
	 * the city dialog and tags the spinner so later touches reopen the same dialog. Picking "US"
	 * returns to a blank address field.
	 */
	public void displayCountrySelection(final String title, final List<Country> data) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		final ArrayAdapter<Country> adapter = 
			new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, data){
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	            View v =super.getView(position,convertView,parent);
	            TextView tv = (TextView) v.findViewById(android.R.id.text1);
	            tv.setText(data.get(position).getName());
				String flagFile = data.get(position).getCode() + ".png";
				Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
				if (bmp != null) {
					Drawable d = new BitmapDrawable(getResources(),bmp);
					d.setBounds(0, 0, ProjectUtil.getPixels(60.0F), ProjectUtil.getPixels(60.0F));
					
			         tv.setCompoundDrawables(d,
							null, null, null);
				}
				// Converts 5 dp to pixels with rounding. At density 2.0 this is 5 × 2 + 0.5 =
				// 10.5, truncated to 10.
				int dp5 = (int) (5 * resources.getDisplayMetrics().density + 0.5f);
			    tv.setCompoundDrawablePadding(dp5);
	            return v;
	            };
	        };
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				countryCode = data.get(which).getCode();
				serverInputs.put(refineValues.getCountryList().getName(), countryCode);
				// The city and province of an earlier country go with it.
				serverInputs.remove("city");
				if(provinceParam != null){
					serverInputs.remove(provinceParam);
					provinceParam = null;
				}
				
				ImageView iv = (ImageView) findViewById(R.id.countrySelect);
				String flagFile = data.get(which).getCode() + ".png";
				Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
				if (bmp != null) {
					bmp = Bitmap.createScaledBitmap(bmp, ProjectUtil.getPixels(60.0F), ProjectUtil.getPixels(60.0F), true);
					iv.setImageBitmap(bmp);
				}
				dialog.dismiss();
				// A non-empty province list takes precedence over a flat city list for the same
				// country.
				if(countryCode != null && !"US".equals(countryCode)){
					ProvinceStateList provinceStateList = data.get(which).getProvinceStateList();
					List<String> cities = data.get(which).getCityList();
					if( provinceStateList != null && provinceStateList.getProvienceList().size()>0){
						provinceParam = provinceStateList.getName();
						showProvinceList(provinceStateList);
						TextView tv = (TextView) findViewById(R.id.addressField);
						tv.setVisibility(View.GONE);
						View spinner = findViewById(R.id.citySpinner);
						spinner.setVisibility(View.VISIBLE); 
						// A ProvinceStateList tag makes SpinnerClicked reopen the province dialog.
						spinner.setTag(data.get(which).getProvinceStateList());
					}else if(cities!= null && cities.size() >0){
						callCityList(cities);
						View spinner = findViewById(R.id.citySpinner);
						spinner.setVisibility(View.VISIBLE); 
						findViewById(R.id.addressField).setVisibility(View.GONE);
						spinner.setTag(cities);
					}
					
				} else {
					// For US, the address field comes back empty and visible, and the city spinner
					// is hidden.
					TextView tv = (TextView) findViewById(R.id.addressField);
					tv.setText("");
					tv.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
				}
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * A null list only clears the spinner's adapter. Otherwise a dialog lists the provinces.
	 * Choosing one stores its code under the list's name and opens the city dialog for its cities.
	 * Cancel leaves a "Select Province" placeholder, which the city listener never stores.
	 */
	protected void showProvinceList(final ProvinceStateList provinceStateList) {
		if(provinceStateList == null){
			 ((Spinner) findViewById(R.id.citySpinner)).setAdapter(null);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
			builder.setTitle("Select "+provinceStateList.getLabel());
			final Spinner citySpinner = ((Spinner) findViewById(R.id.citySpinner));
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				citySpinner.setEnabled(true);
				List<String> l = new ArrayList<String>();
				l.add("Select Province");
				SearchableAdapter ad= new SearchableAdapter(AdvanceFilterSearch.this, l);
				citySpinner.setAdapter(ad);
			}
			});
			final List<ProvienceState> data = provinceStateList.getProvienceList();
			ArrayAdapter<ProvienceState> adapter = 
				new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, data){
		            @Override
		            public View getView(int position, View convertView, ViewGroup parent) {
		            View v =super.getView(position,convertView,parent);
		            TextView tv = (TextView) v.findViewById(android.R.id.text1);
		            tv.setText(data.get(position).getName());
		            return v;
		            };
		        };
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String provinceCode = data.get(which).getCode();
					serverInputs.put(provinceStateList.getName(), provinceCode);
					dialog.dismiss();
					callCityList(data.get(which).getCityList());
					
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	/**
	 * Shows a dialog of cities with a search box. The same SearchableAdapter backs the dialog list
	 * and the city spinner, so a row position in the filtered list selects the same item in the
	 * spinner. That selection fires the spinner listener, which stores "city". A null list does
	 * nothing.
	 */
	protected void callCityList(final List<String> cityList) {
		if(cityList!=null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
			View v = View.inflate(this, R.layout.city_list_dialague, null);
			ListView lv = (ListView)v.findViewById(R.id.list);
			v.findViewById(R.id.titleLayout).setBackgroundColor(SearchProvider.getHomeBrand().getHeaderColor());
			((TextView)v.findViewById(R.id.title)).setTextColor(SearchProvider.getHomeBrand().getHeaderTextColor());
			ArrayList<String> l = new ArrayList<String>(cityList);
			final SearchableAdapter adapter = new SearchableAdapter(this, l);
			EditText searchBox = (EditText) v.findViewById(R.id.searchBox);
			searchBox.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The typed text is uppercased before filtering.
					adapter.getFilter().filter(s.toString().toUpperCase());
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			searchBox.setSingleLine();
			searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			final Spinner citySpinner = ((Spinner) findViewById(R.id.citySpinner));
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				citySpinner.setEnabled(true);
			}
			});
			
	        citySpinner.setAdapter(adapter);
			
			// The tag keeps the full list, so touching the spinner later reopens this dialog with
			// every city.
			citySpinner.setTag(cityList);
			lv.setAdapter(adapter);
			builder.setView(v);
			final AlertDialog alert = builder.create();
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int which, long arg3) {
					alert.dismiss();
					citySpinner.setSelection(which);
				}
			});
			alert.show();
			// AlertDialog windows block the soft keyboard by default. Clearing these flags and
			// requesting a visible input state lets the search box take typing at once.
			alert.getWindow().clearFlags(
				    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			alert.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		
	}
	/**
	 * Applies the home brand to the header: a background color, a light back icon on dark headers
	 * or a dark icon on light ones, and the brand's header image or the built-in login_header.
	 */
	protected void addHeaderBar() {
		ViewGroup hdr = (ViewGroup) findViewById(R.id.HeaderBar);
		if (hdr != null) {
			BrandingInformation brandConfig = SearchProvider.getHomeBrand();
			if (brandConfig != null) {
				View v = findViewById(R.id.headerBackAction);
				
				if(v != null && v instanceof ImageView){
					if(ProjectUtil.isDarkColor(brandConfig.getHeaderColor())){
						((ImageView)v).setImageResource(R.drawable.header_back);
					} else {
						((ImageView)v).setImageResource(R.drawable.header_back_dark);
					}
				}
				hdr.setBackgroundColor(brandConfig.getHeaderColor());
				BitmapDrawable headerDrawable = null;
				Bitmap headerImage = SearchProvider.getHomeBrand().getHeaderImage();
				if (headerImage != null)
					headerDrawable = new BitmapDrawable(getResources(), headerImage);

				if (headerDrawable == null)
					headerDrawable = new BitmapDrawable(getResources(),
							BitmapFactory.decodeResource(getResources(),
									R.drawable.login_header));

				if (headerDrawable != null) {
					ImageView iv = (ImageView) hdr
							.findViewById(R.id.ImageView01);
					if (iv != null)
						iv.setImageDrawable(headerDrawable);
				}
			}
			hdr.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the first N property-type boxes from the PROPERTY_TYPE options and hides the rest.
	 * Each tag is a Properties object mapping label to value, which onSearch looks up by label.
	 * Boxes are pre-checked when the previously sent propertyType string contains their value.
	 */
	private void setupPropertyTypes() {

		RefineOptions propTypeRO = refineValues
				.getRefineOption("PROPERTY_TYPE");

		View propertyTypesLayout = findViewById(R.id.propertyTypesLayout_ref);
		propertyTypesLayout.setVisibility(
				propTypeRO == null ? View.GONE : View.VISIBLE);
		String types = server.getAdvancedSearchParams("propertyType");
		TextView view = (TextView) propertyTypesLayout
				.findViewById(R.id.propertyTypeLabel);
		TextView view1 = (TextView) propertyTypesLayout
				.findViewById(R.id.propertyType);

		if (propTypeRO != null) {
			for (int i = 0; i < propTypes.length; i++) {
				if (i < propTypeRO.getRefineOptionList().size()) {
					RefineOption ro = propTypeRO.getRefineOptionList().get(i);
					String label = ro.getDisplayValue();
					String value = ro.getValue();
					propTypes[i].setText(label);
					Properties p = new Properties();
					p.put(label, value);
					propTypes[i].setTag(p);
					propTypes[i].setVisibility(View.VISIBLE);
					if (types != null && types.contains(value)) {
						propTypes[i].setChecked(true);
						// onCheck refreshes the summary; if this is the "All" box, it also checks
						// every visible box.
						onCheck(propTypes[i]);
					}
				} else {
					propTypes[i].setVisibility(View.GONE);
					propTypes[i].setTag(null);
				}
			}
		}

		// The section always starts collapsed; the heading click in initButtons toggles it.
		hidePropertyTypes();

	}
	/**
	 * Which toggles show comes from boolean string resources, and all three are forced off for the
	 * RECENTLY_SOLD data type. Their checked state is restored from the same param values that
	 * onSearch writes: "A", "D" and "true".
	 */
	private void setupFilterControlls() {
		boolean newToMarket = false;
		boolean openHouse = false;
		boolean priceReductions = false;
		
		
		newToMarket = Boolean.parseBoolean(getString(R.string.new_listing));
		openHouse = Boolean.parseBoolean(getString(R.string.open_house));
		priceReductions = Boolean.parseBoolean(getString(R.string.price_reductions));
		
		Spinner searchTypeSpinner = (Spinner) findViewById(R.id.searchTypeSpinner);
		RefineOption ro = ((XMLCustomAdapter) searchTypeSpinner
				.getAdapter()).getSelected();
		
		String dataType = (ro!=null)? ro.getValue():null;
		if("RECENTLY_SOLD".equalsIgnoreCase(dataType)){
			newToMarket=false;
			openHouse=false;
			priceReductions=false;
		}
	
		 CheckBox openHouseCheckBox = (CheckBox) findViewById(R.id.openHouseToggle);
		 CheckBox priceReductionCheckBox = (CheckBox) findViewById(R.id.priceReductionToggle);
		 CheckBox newinMarketCheckBox = (CheckBox) findViewById(R.id.newinMarketToggle);
		
		 String openhouse = server.getAdvancedSearchParams("openHouses");
		 String priceChange = server.getAdvancedSearchParams("priceChanges");
		 String newListing = server.getAdvancedSearchParams("newListings");
		 
		 if("A".equalsIgnoreCase(openhouse)){
			 openHouseCheckBox.setChecked(true);
		 }
		if("D".equalsIgnoreCase(priceChange)){
			 priceReductionCheckBox.setChecked(true);
		 }
		if("true".equalsIgnoreCase(newListing)){
			newinMarketCheckBox.setChecked(true);
		 }
		
		
		openHouseCheckBox.setVisibility(openHouse ? View.VISIBLE:View.GONE);
		priceReductionCheckBox.setVisibility(priceReductions ? View.VISIBLE:View.GONE);
		newinMarketCheckBox.setVisibility(newToMarket ? View.VISIBLE:View.GONE);
	}
	/**
	 * Binds the seven seek layouts to their refine option names; a missing option hides its
	 * layout.
	 */
	private void setupSeekControlls() {
		ViewGroup minLayout = (ViewGroup) findViewById(R.id.minSeekLayout);
		ViewGroup maxLayout = (ViewGroup) findViewById(R.id.maxSeekLayout);
		ViewGroup bedsLayout = (ViewGroup) findViewById(R.id.bedSeekLayout);
		ViewGroup bathLayout = (ViewGroup) findViewById(R.id.bathSeekLayout);
		ViewGroup homesizeLayout = (ViewGroup) findViewById(R.id.homeSeekLayout);
		ViewGroup lotLayout = (ViewGroup) findViewById(R.id.lotSeekLayout);
		ViewGroup radiusLayout = (ViewGroup) findViewById(R.id.radiusSeekLayout);

		RefineOptions minRO = refineValues.getRefineOption("MIN_PRICE");
		RefineOptions maxRO = refineValues.getRefineOption("MAX_PRICE");
		RefineOptions bedsRO = refineValues.getRefineOption("BEDS");
		RefineOptions bathRO = refineValues.getRefineOption("BATHS");
		RefineOptions homeRO = refineValues.getRefineOption("HOME_SIZE");
		RefineOptions lotRO = refineValues.getRefineOption("LOT_SIZE");
		RefineOptions radiusRO = refineValues.getRefineOption("SEARCH_DISTANCE");

		setupSeekControll(minLayout, minRO);
		setupSeekControll(maxLayout, maxRO);
		setupSeekControll(bedsLayout, bedsRO);
		setupSeekControll(bathLayout, bathRO);
		setupSeekControll(homesizeLayout, homeRO);
		setupSeekControll(lotLayout, lotRO);
		setupSeekControll(radiusLayout, radiusRO);
	}

	/**
	 * Fills the data-type spinner from DATA_TYPE and selects the server's index. Choosing a value
	 * that differs, ignoring case, from the current application sets it and reloads all settings,
	 * which rebuilds every control. Re-selecting the current type does nothing.
	 */
	private void setupDataTypeControll() {
		if(refineValues != null){
	
			TextView view = (TextView) findViewById(R.id.searchTypeLabel);
	
			RefineOptions ro = refineValues.getRefineOption("DATA_TYPE");
	
			Spinner searchTypeSpinner = (Spinner) findViewById(R.id.searchTypeSpinner);
			Log.i(TAG, "Selected Index:"+ro.getSelectedIndex());
			XMLCustomAdapter searchTypeAdapter = new XMLCustomAdapter(this, ro);
			searchTypeSpinner.setPrompt("Select Search Type");
			searchTypeSpinner.setAdapter(searchTypeAdapter);
			searchTypeSpinner.setSelection(ro.getSelectedIndex());
			searchTypeSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
	
							XMLCustomAdapter adapter = (XMLCustomAdapter) parent
									.getAdapter();
							RefineOption ro = (RefineOption) adapter
									.getItem(position);
							if (!ro.getValue().equalsIgnoreCase(
									server.getApplication())) {
								server.setApplication(ro.getValue());
								FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Search Type Value");
	
								loadSearchParams();
							}
						}
	
						public void onNothingSelected(AdapterView<?> parent) {
							// Do nothing.
						}
					});
		}
	}

	/**
	 * Button handler: reads the MLS field and passes the text on.
	 */
	public void onMLSSearch(View v) {
		String lnum = ProjectUtil
				.textFromEntry((EditText) findViewById(R.id.mlsNumber));
		onMLSSearch(lnum);
	}
	
	/**
	 * Clears every advanced param so that only the listing number drives the search. It uses type
	 * 6 and no page size. An empty or null number only shows an alert.
	 */
	public void onMLSSearch(String lnum) {
		if (lnum != null && lnum.length() > 0) {
			server.clearAdvancedSearchParams();
			server.setListingNumber(lnum);
			FlurryLogger.logFlurryEvent("01-Advanced Search", "Search Performed ", "Listing Number Search");
			ProjectUtil.callSearchResults(this,
					6, defaultView);
		} else {
			ProjectUtil.doAlertDialog("Please enter valid MLS number", this,
					false);
		}
	}

	/**
	 * Tags the layout with its options, for getSelectedSeekValue, and sets max to (size-1)×1000;
	 * for example, 6 options give 5000. A previously sent value moves the thumb to its option
	 * (index 0 when unknown) in bold; otherwise the thumb starts at 0.
	 */
	protected void setupSeekControll(ViewGroup layout, final RefineOptions ro) {
		if (layout == null)
			return;
		if (ro == null) {
			layout.setVisibility(View.GONE);
			layout.setTag(null);
		} else {
			layout.setTag(ro);
			layout.setVisibility(View.VISIBLE);
			TextView label = (TextView) layout.findViewById(R.id.label);
			
			final TextView status = (TextView) layout.findViewById(R.id.status);
			SeekBar seek = (SeekBar) layout.findViewById(R.id.seek);
			int size = ro.getRefineOptionList().size();
			seek.setMax((size-1) * SEEK_SMOOTH_FACTOR);

			String paramName = ro.getName();
			String value = server.getAdvancedSearchParams(paramName);
			if (value != null) {
				int optionIndex = ro.getIndexForKey(value);
				seek.setProgress(optionIndex < 0 ? 0 : optionIndex * SEEK_SMOOTH_FACTOR);
				status.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				seek.setProgress(0);
				status.setTypeface(Typeface.DEFAULT);
			}

			label.setText(ro.getLabel());
			RefineOption rfo = ro.getRefineOptionList().get(seek.getProgress()/ SEEK_SMOOTH_FACTOR);
			if(rfo == null){
				rfo = ro.getRefineOptionList().get(0);
			}
			status.setText(rfo.getDisplayValue() + " ");
			seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				// Example: release at 2600 gives (2600+500)/1000 = 3 in integer division, so the
				// thumb moves to 3000; release at 2400 gives 2900/1000 = 2, so it moves to 2000.
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// snap the thumb to the nearest option step
					seekBar.setProgress(Math.round((seekBar.getProgress() + SEEK_SMOOTH_FACTOR / 2)
									/ SEEK_SMOOTH_FACTOR)
							* SEEK_SMOOTH_FACTOR);

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// While dragging, the index is truncated rather than rounded, e.g. 2999 maps
					// to 2. Text turns bold for any option past the first.
					int optionIndex = Math.round(progress / SEEK_SMOOTH_FACTOR);
					RefineOption rfo = ro.getRefineOptionList().get(optionIndex);
					status.setText(rfo.getDisplayValue() + " ");

					if (optionIndex > 0) {
						status.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						status.setTypeface(Typeface.DEFAULT);
					}
				}
			});
		}
	}

	/**
	 * Hides voice input when dictation is unavailable, makes the GPS button switch to
	 * current-location mode, and makes the section heading toggle the property-type list.
	 */
	private void initButtons() {
		View voice = findViewById(R.id.voiceReco);
		if (!ProjectUtil.isVoiceDectationAvailable(this)) {
			voice.setVisibility(View.GONE);
		} else {
			voice.setVisibility(View.VISIBLE);
		}
		
		final View v = findViewById(R.id.GPSLocator);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listenGPS(v);
			}
		});

		View avFilterTV = findViewById(R.id.layoutHeadding);
		avFilterTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				togglePropertyTypes();
			}
		});
	}

	/**
	 * The indicator arrow points right when the list is collapsed and down when it is expanded.
	 */
	private void hidePropertyTypes() {
		findViewById(R.id.propertyTypesLayout).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.indicationImage)).setImageResource(R.drawable.point_right);
	}
	private void showPropertyTypes() {
		findViewById(R.id.propertyTypesLayout).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.indicationImage)).setImageResource(R.drawable.point_down);
	}

	private void togglePropertyTypes() {
		View view = findViewById(R.id.propertyTypesLayout);
		if (view.getVisibility() == View.VISIBLE) {
			hidePropertyTypes();
		} else {
			showPropertyTypes();
		}
	}

	@Override
	public void onGPSUpdate(Location location) {
		// Kept for listenGPS, which falls back to the best last-known location when this is still
		// null.
		curentLocation = location;
	}

	/**
	 * Toggles the status list and sets the arrow from the new visibility.
	 */
	public void togglePropertyStatus(View v) {
		View view = findViewById(R.id.propertyStatusLayout);
		view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE );
		((ImageView)findViewById(R.id.statusLayoutIndicationImage)).setImageResource(view.getVisibility() == View.VISIBLE ? R.drawable.point_down : R.drawable.point_right);
	}
	
	
	/**
	 * checkBox1 copies its state to every visible status box. Clicking any other box unchecks
	 * checkBox1, so select-all never stays on beside a partial choice. The summary is then
	 * rebuilt.
	 */
	public void onStatusCheckBoxClicked(View v) {
		final CheckBox cb = (CheckBox) v;
		if (v.getId() == R.id.checkBox1) {
			for (CheckBox checkBox : status) {
		          if (checkBox.getVisibility() == View.VISIBLE) {
		            checkBox.setChecked(cb.isChecked());
		          }
		    }
		} else {
			status[0].setChecked(false);
		}
		String text = getUpdatedText(status);
		final TextView tv = (TextView) findViewById(R.id.statusType);
		tv.setText(text);
	}

	/**
	 * Same select-all rule for property types, keyed on checkBoxAll and propTypes[0].
	 */
	public void onCheck(View v) {
		final CheckBox cb = (CheckBox) v;

		if (v.getId() == R.id.checkBoxAll) {
			for (CheckBox checkBox : propTypes) {
				if (checkBox.getVisibility() == View.VISIBLE) {
					checkBox.setChecked(cb.isChecked());
				}
			}
		} else {
			propTypes[0].setChecked(false);
		}
		String text = getUpdatedText(propTypes);
		final TextView tv = (TextView) findViewById(R.id.propertyType);
		tv.setText(text);
	}

	/**
	 * Joins the labels of visible checked boxes with ", ", e.g. "Condo, Lot" once the trailing ",
	 * " is cut. A checked visible box labelled "All", in any case, returns "All" at once. Nothing
	 * checked gives "".
	 */
	private String getUpdatedText(CheckBox[] group) {
		final StringBuffer sb = new StringBuffer();
		for (CheckBox checkBox : group) {
			if (checkBox.isChecked() && checkBox.getVisibility() == View.VISIBLE) {
				String label = ""+checkBox.getText();
				if("All".equalsIgnoreCase(label)){
					return "All";
				}
				sb.append(checkBox.getText().toString()).append(", ");
			}
		}
		return sb.length() > 0 ? sb.substring(0, sb.length() - 2) : "";
	}

	/**
	 * On ACTION_DOWN it dispatches by the spinner's tag: a ProvinceStateList opens the province
	 * dialog, a List opens the city dialog, and null opens country selection. It returns true in
	 * those cases so the spinner's own dropdown never opens. Any other tag is logged and the touch
	 * passes through.
	 */
	public class SpinnerClicked implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Object o = v.getTag();
				
				if(o instanceof ProvinceStateList){
					showProvinceList((ProvinceStateList) o);
					return true;
				} else if(o instanceof List){
					callCityList((List) o);
					return true;
				} else if(o == null){
					setupCountrySelection();
					return true;
				}
				Log.i(TAG, "Un expected Data "+o);
			}
			return false;
		}

	}
	/**
	 * Falls back to the best last-known location. It prompts when GPS is off and shows an error
	 * when no location exists. Otherwise it sets countryCode to null and writes the sentinel, so
	 * onSearch takes the current-location branch with type 10.
	 */
	public void listenGPS(View v) {

		Log.i(TAG, "ListenGPS");
		EditText addressField = (EditText) findViewById(R.id.addressField);
		if (curentLocation == null)
			curentLocation = gpsManager
					.getBestLastKnownLocation(this);
		if (!GPSManager.isGPSEnabled(getApplicationContext())) {
			GPSManager.buildAlertMessageNoGps(this);
			return;
		} else {
			if (curentLocation == null) {
				doAlertDialog(getString(R.string.gps_error_text), false);
				return;
			} else {
				countryCode = null;
				addressField.setText(CURRENT_LOC_STR);
				addressField.setVisibility(View.VISIBLE);
				findViewById(R.id.citySpinner).setVisibility(View.GONE);
				Log.i(TAG, ""+countryCode);
			}

		}
	}

	/**
	 * Starts the voice activity by explicit class name; its answer comes back through
	 * onActivityResult.
	 */
	public void listenVoice(View v) {

		Intent voiceIntent = new Intent();

		FlurryLogger.logFlurryEvent("01-Advanced Search", "Summary", "Voice input");

		voiceIntent.setClassName(this,
				"com.lorranix.android.util.VoiceRecognitionActivity");
		startActivityForResult(voiceIntent, VOICE_RECO_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful voice result is used. Its "RETPARAM" extra goes into the address
		// field, and a missing extra gives empty text.
		if (requestCode == VOICE_RECO_REQUEST_CODE && resultCode == RESULT_OK) {
			EditText addrField = ((EditText) findViewById(R.id.addressField));
			Serializable addr = data.getSerializableExtra("RETPARAM");
			addrField.setText(addr != null ? addr.toString() : "");
		}
	}
	/**
	 * Autocomplete rows whose separator is colored with the brand's highlight color, or "#000000"
	 * when no brand info exists.
	 */
	class MyArrayAdapter<T> extends ArrayAdapter<T> {
		public MyArrayAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	    }
		public MyArrayAdapter(AppActivity appActivity,
				int resource, int textViewResourceId,
				List<T> storedUserInputs) {
		        super(appActivity, resource, textViewResourceId,
						storedUserInputs);
		    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			BrandingInfo brinfo = null;
			
			if(SearchProvider.getHomeBrand()!=null){
				brinfo = SearchProvider.getHomeBrand().getBrinfoXmlObject();
			}
			int color = Color.parseColor(brinfo != null ? brinfo.getHighlightedColor() : "#000000");
			View seperator = null;
			if(v!= null){
				seperator = v.findViewById(R.id.lineSeperator);
			}
			if(seperator != null){
				seperator.setBackgroundColor(color);
			}
			return v;
		}

	}


}
