/*
 * Contract for list entries that build their own row view, report a view type and expose data.
 */
package ru.rl.android.spkey.core;

import android.view.LayoutInflater;
import android.view.View;

public interface ListItem {

    public View getView(LayoutInflater inflater, View convertView);

    public int getViewType();
    
    public Object getData();

}
