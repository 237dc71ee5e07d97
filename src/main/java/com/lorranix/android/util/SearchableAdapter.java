package com.lorranix.android.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list of names (cities, provinces) for a list or a spinner that its search box narrows down:
 * the filter keeps the names that contain the typed text, ignoring case. The caller's list is
 * never changed.
 */
public class SearchableAdapter extends ArrayAdapter<String> {
	private final List<String> allItems;
	private Filter filter;

	public SearchableAdapter(Context context, List<String> items) {
		super(context, android.R.layout.simple_list_item_1, new ArrayList<String>(items));
		allItems = new ArrayList<String>(items);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence text) {
					String typed = text != null ? text.toString().toUpperCase(Locale.US) : "";
					List<String> found = new ArrayList<String>();
					for (String item : allItems)
						if (item.toUpperCase(Locale.US).contains(typed))
							found.add(item);
					FilterResults r = new FilterResults();
					r.values = found;
					r.count = found.size();
					return r;
				}

				@Override
				@SuppressWarnings("unchecked")
				protected void publishResults(CharSequence text, FilterResults results) {
					setNotifyOnChange(false);
					clear();
					addAll((List<String>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
