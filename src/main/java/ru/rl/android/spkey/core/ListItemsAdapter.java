/*
 * Backs a ListView with a list of ListItem objects. Each item supplies its own view and view type,
 * and the row position doubles as the item id.
 */
package ru.rl.android.spkey.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over ListItem entries; each entry makes its own view, and its view type keeps recycled
 * views apart.
 */
public class ListItemsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The list is held, not copied, so changes to it reach the ListView only after
	 * notifyDataSetChanged.
	 */
	private List<ListItem> mItems;

	public ListItemsAdapter(Context context, List<ListItem> items) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ListItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * There is one view type per ListItemType constant, so every getViewType result must lie
	 * between 0 and this count minus 1, or the ListView's view recycling breaks.
	 */
	@Override
	public int getViewTypeCount() {
		return ListItemType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is a recycled row of the same view type, passed so the item can reuse it
		// instead of inflating a new one.
		return mItems.get(position).getView(mInflater, convertView);
	}
}
