/*
 * Shows the user's saved listings and saved searches in an expandable list whose adapter reads the
 * shared content map. onCreate builds the list, and onResume reloads from the server each time the
 * screen shows. loadFavorites asks SearchProvider.getFavorites in doSearch, then in doneLoading
 * refills content, publishes it to DataDictionary and opens both groups. Subclasses supply the
 * header and row views, looking up their rows by group and child position in content.
 */
package com.lorranix.android.fav;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.androidquery.AQuery;
import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.DataDictionary;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SavedSearch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The guid's saved favorites: its saved listings and saved searches, loaded from the server each
 * time the screen shows, in an expandable list under two headers. The subclass makes the header
 * and row views.
 */
public abstract class SavedFavoritesNew extends AppActivity {
	protected BrandingInformation _brandConfig;
	protected SearchProvider _server;
	/** Group key to its rows: "properties" holds the SavedProperty rows, "searches" the SavedSearch rows. */
	protected Map<String, List> content = new LinkedHashMap<String, List>();
	protected AQuery listAQ;
	private ExpandableListView list;
	private BaseExpandableListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app is found killed, the method returns before the list is made, and onResume
		// then skips loading because list stays null.
		if (ProjectUtil.isAppKilled(this))
			return;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_server = SearchProvider.getInstance();
		// homeBrand is set only by a successful login, so a login must have finished before this
		// screen opens, or the colour lookup below fails on null.
		_brandConfig = SearchProvider.getHomeBrand();
		listAQ = new AQuery(this);
		list = new ExpandableListView(this);
		list.setBackgroundColor(_brandConfig.getBackgroundColor2());
		list.setGroupIndicator(null);
		setContentView(list);
		adapter = new BaseExpandableListAdapter() {
			public int getGroupCount() {
				return content.size();
			}

			public int getChildrenCount(int groupPosition) {
				// Groups are found by position in the LinkedHashMap key order, so group 0 is
				// "properties" and group 1 is "searches", as put in doneLoading.
				return content.get(content.keySet().toArray()[groupPosition]).size();
			}

			public Object getGroup(int groupPosition) {
				return content.keySet().toArray()[groupPosition];
			}

			public Object getChild(int groupPosition, int childPosition) {
				return content.get(getGroup(groupPosition)).get(childPosition);
			}

			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			public boolean hasStableIds() {
				// Ids are just positions, so they change whenever content is refilled.
				return false;
			}

			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				return getHeaderView(groupPosition, convertView);
			}

			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
					ViewGroup parent) {
				return getView(groupPosition, childPosition, convertView, parent);
			}

			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
		};
		list.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (list != null)
			loadFavorites();
	}

	/** Asks the server for the guid's favorites and shows both groups opened. */
	private void loadFavorites() {
		new SearchRunnable(this, 1, "Loading favorites...", false) {
			Response res;

			@Override
			protected void doSearch() {
				res = _server.getFavorites();
			}

			@Override
			protected void doneLoading() {
				// A null reply shows the server's last error text, or a default message when there
				// is none, and leaves the current content unchanged.
				if (res == null) {
					String err = DataProvider.getLastError();
					ProjectUtil.doAlertDialog(err != null && err.length() > 0 ? err : "Unable to load your favorites.",
							SavedFavoritesNew.this, true);
					return;
				}
				content.clear();
				// Missing lists are replaced by empty ones, so both groups are always present and
				// getChildrenCount never meets null.
				content.put("properties", res.getSavedProperties() != null ? res.getSavedProperties() : new ArrayList());
				content.put("searches", res.getSavedSearches() != null ? res.getSavedSearches() : new ArrayList());
				DataDictionary.getInstance().putData(DataDictionary.FAV_LIST, content);
				adapter.notifyDataSetChanged();
				// Groups are expanded after notifyDataSetChanged, so the list already knows both
				// groups when they are opened.
				for (int i = 0; i < content.size(); i++)
					list.expandGroup(i);
			}
		}.go();
	}

	/** The header of a group ("properties" or "searches", by content's key order). */
	protected abstract View getHeaderView(int groupPosition, View convertView);

	/** The row of a saved listing or saved search. */
	protected abstract View getView(int groupPosition, int childPosition, View convertView, ViewGroup parent);

	public abstract void populateSavedSearch(View adapterView, SavedSearch savedSearch);
}
