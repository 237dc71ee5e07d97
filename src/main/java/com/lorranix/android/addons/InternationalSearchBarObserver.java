/*
 * Drives a search bar's country, province and city pickers on the hosting activity's views, and
 * writes the user's choices into a shared map of server inputs. Tapping the country view loads
 * refine settings from the search provider once, then shows a country dialog with flags read from
 * assets. Picking a non-US country hides the address field and opens either a province dialog or a
 * searchable city dialog, while picking US brings back the free-text address field. The city
 * spinner's tag records which list was last offered, so a later touch on the spinner reopens the
 * matching dialog.
 */
package com.lorranix.android.addons;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.SearchableAdapter;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.RefineSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InternationalSearchBarObserver {
	private final String	TAG;
	SearchProvider			_server	= null;
	AppActivity				act;
	/**
	 * Static, but each constructor call assigns it, so the newest instance's map is the one every
	 * instance writes into.
	 */
	public static Map<String, String>	serverInputs;
	Resources	resources;
	PerformSearch searchCallback;
	/**
	 * Called with a null view when the address field's enter key or search action fires.
	 */
	public interface PerformSearch{
		void onSearch(View v);
	}
	private BrandingInformation	_brandConfig;

	/**
	 * The server must be non-null, since its home brand is read here and later colors the city
	 * dialog.
	 */
	public InternationalSearchBarObserver(AppActivity act, SearchProvider server, Map<String, String> serverInputs, PerformSearch searchCallback) {
		TAG = act.getClass().getName();
		this.act = act;
		_server = server;
		this.serverInputs = serverInputs;
		_brandConfig = _server.getHomeBrand();
		
		this.searchCallback = searchCallback;
	}
	

	public String getCountryCode() {
		return countryCode;
	}

	public String getProvinceParam() {
		return provinceParam;
	}

	/**
	 * Stays null until a country is chosen in the dialog; provinceParam is set only when the
	 * chosen country has provinces and is never cleared by a later pick.
	 */
	protected String	countryCode;
	protected String	provinceParam;
	/**
	 * Loaded lazily by onCountryClick and reused by every later dialog.
	 */
	protected RefineSettings refineSettings;

	/**
	 * Call only after the activity's layout holds the search, addressField and countrySelect
	 * views, because findViewById results are used without null checks.
	 */
	public void setupAddressField() {
		Button search = (Button) findViewById(R.id.search);
		EditText textInput = (EditText) findViewById(R.id.addressField);

		search.setTextColor(Color.WHITE);

		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A soft-keyboard action arrives with a null event, so the enter-key test guards
				// against null before reading the key code.
				boolean enterKey = (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
				if (enterKey || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
					searchCallback.onSearch(null);
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs after the search callback.
				return false;
			}

		});
		// Boolean.parseBoolean gives false for a missing value or anything but "true" (ignoring
		// case), which hides the country selector.
		boolean isInternational = Boolean.parseBoolean(ProjectUtil.APP_CONFIG.getValue("INTERNATIONAL_APP"));

		final View v = findViewById(R.id.countrySelect);
		v.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onCountryClick();
			}

		});
		if (isInternational) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
		
	}

	/**
	 * The settings are fetched only while refineSettings is null; once cached, the runnable still
	 * runs but doSearch skips the server call and doneLoading builds the selection again.
	 */
	public void onCountryClick() {
		// Display dialog
		SearchRunnable sr = new SearchRunnable(act, 1, "Loading Countries...") {

			@Override
			protected void doneLoading() {
				setupCountrySelection();

			}

			@Override
			protected void doSearch() {
				if (refineSettings == null)
					refineSettings = _server.getAdvancedSettingsWithCountryList(null).getRefineSettings();

			}

		};
		sr.go();

	}

	/**
	 * Does nothing if settings or the country list are missing. It caches resources here because
	 * the country adapter's getView reads that field for padding.
	 */
	protected void setupCountrySelection() {
		resources = getResources();
		if (refineSettings != null) {
			CountryList cl = refineSettings.getCountryList();
			List<Country> data=null;
			
			if (cl != null)
				data=cl.getCountryList();
			if (data!=null) {
				// The touch listener takes over the spinner so touches open the dialogs chosen by
				// the spinner's tag instead of its own drop-down.
				findViewById(R.id.citySpinner).setOnTouchListener(new SpinnerClicked());
				Spinner s = (Spinner) findViewById(R.id.citySpinner);
				s.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Child 0 is the view showing the current selection; it is recolored white
						// and the search button replaces voice input.
						TextView selectedText = (TextView) parent.getChildAt(0);
						if (selectedText != null) {
							selectedText.setTextColor(Color.WHITE);
							findViewById(R.id.search).setVisibility(View.VISIBLE);
							findViewById(R.id.voiceReco).setVisibility(View.GONE);
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				displayCountrySelection("Select " + refineSettings.getCountryList().getLabel(), data);
			}
		}
	}

	private Resources getResources() {
		return act.getResources();
	}


	private View findViewById(int id) {
		return act.findViewById(id);
	}

	/**
	 * A null list clears the spinner's adapter. Cancel re-enables the spinner and installs a
	 * single "Select Province" placeholder.
	 */
	protected void showProvinceList(final ProvinceStateList provinceStateList) {
		// DropDown available?
		if (provinceStateList == null) {
			((Spinner) findViewById(R.id.citySpinner)).setAdapter(null);
		} else {
			// Regular
			AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);
			builder.setTitle("Select " + provinceStateList.getLabel());
			final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);

			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					citySpinner.setEnabled(true);
					List<String> l = new ArrayList<String>();
					l.add("Select Province");
					SearchableAdapter ad = new SearchableAdapter(act, l);

					citySpinner.setAdapter(ad);

				}

			});
			// Rows are labeled from getName, because the adapter's default text would come from
			// toString.
			final List<ProvienceState> data = provinceStateList.getProvienceList();
			ArrayAdapter<ProvienceState> adapter = new ArrayAdapter<ProvienceState>(act, android.R.layout.select_dialog_item, android.R.id.text1, data) {

				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setText(data.get(position).getName());

					return v;
				}

			};
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Stores the province code under the list's own name as the key, then opens
					// that province's city dialog; callCityList ignores a null list.
					serverInputs.put(provinceStateList.getName(), data.get(which).getCode());
					dialog.dismiss();
					callCityList(data.get(which).getCityList());

				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * Ignores a null list. A "Select City" placeholder is put at index 0 of a copy, so dialog rows
	 * and spinner entries share positions.
	 */
	protected void callCityList(List<String> cityList) {
		// DropDown available?
		if (cityList != null) {
			// Regular
			AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);
			View v = View.inflate(act, R.layout.city_list_dialague, null);
			ListView lv = ((ListView) v.findViewById(R.id.list));

			lv.setBackgroundColor(_brandConfig.getBackgroundColor());

			((TextView) v.findViewById(R.id.searchBox)).setHintTextColor(_brandConfig.getHeaderColor());
			((View) v.findViewById(R.id.titleLayout)).setBackgroundColor(0xFF9e9e9e);
			((TextView) v.findViewById(R.id.title)).setTextColor(_brandConfig.getHeaderTextColor());
			((TextView) v.findViewById(R.id.title)).setTypeface(null, Typeface.BOLD);

			lv.setCacheColorHint(Color.TRANSPARENT);
			lv.setBackgroundColor(Color.WHITE);

			ArrayList<String> l = new ArrayList<String>(cityList);
			l.add(0, "Select City");
			final SearchableAdapter adapter = new SearchableAdapter(act, l);
			EditText searchBox = (EditText) v.findViewById(R.id.searchBox);
			searchBox.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The filter gets upper-cased text; how it matches entries is decided by
					// SearchableAdapter.
					adapter.getFilter().filter(s.toString().toUpperCase());

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			searchBox.setSingleLine();
			searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

			final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);

			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					citySpinner.setEnabled(true);

				}

			});

			// The same adapter backs both the spinner and the dialog list, so a filtered row
			// position picks the same entry in the spinner. The tag keeps the raw list so a later
			// touch reopens this dialog.
			citySpinner.setAdapter(adapter);

			citySpinner.setTag(cityList);
			lv.setAdapter(adapter);
			builder.setView(v);
			final AlertDialog alert = builder.create();
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {

					alert.dismiss();

					// With the dialog's filtered position, choosing the placeholder at row 0
					// stores nothing, and any other row puts its text under "city".
					citySpinner.setSelection(which);
					String selectedCity = citySpinner.getSelectedItem().toString();
					if (!"Select City".equals(selectedCity)) {
						serverInputs.put("city", selectedCity);
					}
				}
			});

			alert.show();
			// The flags are cleared after show so the search box inside the dialog can take focus
			// and bring up the soft keyboard, which is then asked to be visible.
			alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		}

	}

	/**
	 * Acts on a down touch by the spinner's tag: a ProvinceStateList reopens provinces, a List
	 * reopens cities, and no tag reloads countries. These return true so the spinner's own popup
	 * stays closed, while any other tag is logged and the touch passes on.
	 */
	public class SpinnerClicked implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				Object o = v.getTag();
				if (o instanceof ProvinceStateList) {
					showProvinceList((ProvinceStateList) o);
					
					return true;
				}

				else if (o instanceof List) {
					List<String> data = (List<String>) o;
					callCityList(data);
					return true;

				} else if (o == null) {
					onCountryClick();
					return true;
				} else {
					Log.i(TAG, "Un expected Data " + o);
				}
			}
			return false;
		}

	}

	/**
	 * Displays the country selection dialog.
	 * 
	 * @param title
	 *            the dialog title
	 * @param data
	 *            the countries to choose from
	 */
	public void displayCountrySelection(String title, final List<Country> data) {

		AlertDialog.Builder builder = new AlertDialog.Builder(act).setCancelable(false);
		builder.setTitle(title);

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		// Each row shows the country name with its flag from assets; for code "FR" the file is
		// "flags/fr.png", sized 60 units square by ProjectUtil.getPixels.
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(act, android.R.layout.select_dialog_item, android.R.id.text1, data) {

			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setText(data.get(position).getName());

				String flagFile = data.get(position).getCode() + ".png";
				Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
				if (bmp != null) {
					if (bmp != null) {
						Drawable d = new BitmapDrawable(getResources(), bmp);
						d.setBounds(0, 0, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60));
						tv.setCompoundDrawables(d, null, null, null);
					}

				}

				// Converts 25 dp to pixels with rounding; at density 2.0 this is 50.5, truncated
				// to 50.
				int paddingPx = (int) (25 * resources.getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(paddingPx);
				return v;
			};
		};

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The code is stored under the country list's name, so refineSettings must still
				// be set when a row is tapped.
				countryCode = data.get(which).getCode();
				serverInputs.put(refineSettings.getCountryList().getName(), countryCode);
				ImageView iv = (ImageView) findViewById(R.id.countrySelect);
				String flagFile = data.get(which).getCode() + ".png";
				Bitmap bmp = getBitmapFromAsset(flagFile.toLowerCase());
				if (bmp != null) {
					bmp = Bitmap.createScaledBitmap(bmp, ProjectUtil.getPixels(60), ProjectUtil.getPixels(60), true);
					iv.setImageBitmap(bmp);
				}

				dialog.dismiss();
				// A null or "US" code restores the free-text address field and hides the spinner.
				// Any other country hides the address field. Provinces take precedence over
				// cities, and if the country has neither, the spinner is left as it was.
				if (countryCode != null && !"US".equals(countryCode)) {
					findViewById(R.id.search).setVisibility(View.VISIBLE);
					findViewById(R.id.voiceReco).setVisibility(View.GONE);
					findViewById(R.id.addressField).setVisibility(View.GONE);
					ProvinceStateList provinceStateList = data.get(which).getProvinceStateList();
					List<String> cities = data.get(which).getCityList();
					if (provinceStateList != null && provinceStateList.getProvienceList().size() > 0) {
						provinceParam = provinceStateList.getName();
						showProvinceList(provinceStateList);
						View spinner = findViewById(R.id.citySpinner);
						spinner.setVisibility(View.VISIBLE);
						// The tag tells SpinnerClicked to reopen the province dialog on a later
						// touch.
						spinner.setTag(data.get(which).getProvinceStateList());
					} else if (cities != null && cities.size() > 0) {
						callCityList(cities);
						View spinner = findViewById(R.id.citySpinner);
						spinner.setVisibility(View.VISIBLE);
						spinner.setTag(cities);
					}
				} else {
					TextView tv = (TextView) findViewById(R.id.addressField);
					tv.setText("");
					tv.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
					findViewById(R.id.search).setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);

				}

			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A missing asset is caught and logged, and null is returned, which callers treat as "no
	 * flag"; decodeStream can also yield null for an undecodable file.
	 */
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = getAssets();

		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open("flags/" + strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private AssetManager getAssets() {
		return act.getAssets();
	}
}
