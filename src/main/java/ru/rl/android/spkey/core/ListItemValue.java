/*
 * Represents one list row as its text, a row kind and an optional attached payload. getViewType
 * gives each kind its own number so recycled rows are only paired with items of the same kind.
 * getView inflates the platform layout for the kind only when no recycled view is passed, then
 * writes the text into it.
 */
package ru.rl.android.spkey.core;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ListItemValue implements ListItem {
	private ListItemType     mType;
	private String           mText;
	private Object           mData = null;

	public ListItemValue(String text, ListItemType type, Object data) {
		mText = text;
		mType = type;
		mData = data;
	}
	
	public ListItemValue(String text, ListItemType type) {
		this(text, type, null);
	}
	
	public ListItemValue(String text) {
		// Text-only items default to the VALUE kind with no payload.
		this(text, ListItemType.VALUE, null);
	}
	
	@Override
	public int getViewType()
	{
		// The number follows the declaration order of ListItemType, so reordering its constants
		// changes every view type.
		return mType.ordinal();
	}
	
	@Override
	public View getView(LayoutInflater inflater, View convertView)
	{
		View v = convertView;
		// A recycled view is reused unchanged, so it must come from an item of the same kind.
		if (v == null)
		{
			switch(mType)
			{
				case HEADER:
					v = inflater.inflate(android.R.layout.preference_category, null);
					break;
				case CHECKABLE:
					v = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, null);
					break;
				case SELECTABLE:
					v = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
					break;
				default:
					v = inflater.inflate(android.R.layout.simple_list_item_1, null);
			}
		}
		
		// The layouts above keep their text view under different ids
		TextView tv = (TextView)v.findViewById(android.R.id.text1);
		if (tv == null)
			tv = (TextView)v.findViewById(android.R.id.title);
		if (tv == null)
			tv = (TextView)v.findViewWithTag("text");
		tv.setText(mText);
		return v;
	}
	
	@Override
	public Object getData() { return mData; }
	
	public void setData(Object data) {
		mData = data;
	}
}
