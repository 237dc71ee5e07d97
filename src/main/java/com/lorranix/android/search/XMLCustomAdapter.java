package com.lorranix.android.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;

import java.util.List;

/**
 * Spinner adapter over the values of one refine option (such as the search type). The selected
 * value starts at the option's selected index and then follows the spinner showing it.
 */
public class XMLCustomAdapter extends BaseAdapter {
	private final Context context;
	private final List<RefineOption> options;
	private int selected;

	public XMLCustomAdapter(Context context, RefineOptions refineOptions) {
		this.context = context;
		this.options = refineOptions.getRefineOptionList();
		this.selected = refineOptions.getSelectedIndex();
	}

	@Override
	public int getCount() {
		return options != null ? options.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** The value the spinner shows, or null when there is none. */
	public RefineOption getSelected() {
		return selected >= 0 && selected < getCount() ? options.get(selected) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (parent instanceof AdapterView)
			selected = ((AdapterView<?>) parent).getSelectedItemPosition();
		return makeView(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return makeView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View makeView(int position, View convertView, ViewGroup parent, int layout) {
		TextView tv = (TextView) (convertView != null ? convertView : View.inflate(context, layout, null));
		tv.setText(options.get(position).getDisplayValue());
		return tv;
	}
}
