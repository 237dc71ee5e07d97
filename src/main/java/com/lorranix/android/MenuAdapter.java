package com.lorranix.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorranix.android.xml.MenuItem;

import java.util.List;

/**
 * List adapter over menu items: each row is the given layout, filled by populateView.
 */
public abstract class MenuAdapter extends BaseAdapter {
	protected List<MenuItem> items;
	protected Context context;
	protected int layout;

	public MenuAdapter(List<MenuItem> items, Context context, int layout) {
		this.items = items;
		this.context = context;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(context, layout, null);
		return populateView(position, convertView, parent);
	}

	/** Fills the row view for the item at position and returns it. */
	protected abstract View populateView(int position, View convertView, ViewGroup parent);
}
