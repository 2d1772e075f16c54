/*
 * Backs the navigation list with parallel arrays: each row shows titles[i] and the drawable at
 * index i of icons, and the row count and item come from titles alone. Rows are inflated once and
 * reused whenever the list passes back a convertView.
 */
package com.renrovo.passenger.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrovo.R;

/**
 * The sliding menu's rows: one title each with the icon at the same index.
 */
public class NavigationListAdapter extends BaseAdapter {

    private final Context context;
    private final String[] titles;
    private final TypedArray icons;

    public NavigationListAdapter(Context context, String[] titles, TypedArray icons) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        // The icons array must cover every title index, since the count does not consult it.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the right layout, so only its text and image are reset below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.navigation_list_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.nav_title)).setText(titles[position]);
        ((ImageView) convertView.findViewById(R.id.nav_icon)).setImageResource(icons.getResourceId(position, 0));
        return convertView;
    }
}
