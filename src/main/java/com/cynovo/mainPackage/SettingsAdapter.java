/*
 * Shows one text row per string in items by inflating the given layout and putting the string into
 * its R.id.text1 view. SettingsFragment builds it with label-and-status strings and handles the
 * row clicks itself.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cynovo.robotoTextViews.RobotoLightTextView;

/**
 * List adapter for the settings rows; the click on a row is handled by SettingsFragment.
 */
class SettingsAdapter extends BaseAdapter {

    Context ctx;
    String[] items;
    int layout;

    /**
     * ctx is cast to Activity in getView to reach its inflater, so it must be an Activity or the
     * first new row throws.
     */
    SettingsAdapter(String[] items, int layout, Context c) {
        ctx = c;
        this.items = items;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SettingsAdapterHolder holder;

        // A recycled row already carries its holder in its tag, so inflating and findViewById
        // happen only for new rows. The text is set on both paths because a recycled row still
        // shows an earlier item.
        if (row == null) {
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            row = inflater.inflate(layout, parent, false);

            holder = new SettingsAdapterHolder();
            holder.textView = (RobotoLightTextView) row.findViewById(R.id.text1);
            row.setTag(holder);
        } else {
            holder = (SettingsAdapterHolder) row.getTag();
        }

        holder.textView.setText(items[position]);
        return row;
    }
}
