/*
 * Lists the languages from the languages_full array and highlights the one whose code in the
 * parallel languages_iso3 array equals the given actual code. getView builds or recycles rows
 * through LanguageHolder, and getCount, getItem and the highlight all index the two arrays by the
 * same position.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cynovo.robotoTextViews.RobotoLightTextView;

public class LanguageAdapter extends BaseAdapter {

	Context ctx;
	Storage store = Storage.getInstance();
	String actual;
	String[] items;
	String[] langCodes;
	int layout;

	/**
	 * c must be an Activity, because getView casts it to get an inflater.
	 */
	public LanguageAdapter(String actual, int layout, Context c) {
		ctx = c;
		this.actual = actual;
		this.layout = layout;
		items = ctx.getResources().getStringArray(R.array.languages_full);		
		Log.e("LINGUE","SIZE: " + items.length);
		// Must hold at least as many entries as items, since getView reads langCodes[position] for
		// every counted row.
		this.langCodes = ctx.getResources().getStringArray(R.array.languages_iso3);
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		LanguageHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
			row = inflater.inflate(layout, parent, false);

			holder = new LanguageHolder();
			holder.textView = (RobotoLightTextView) row.findViewById(R.id.text1);
			holder.arrow = (ImageView) row.findViewById(R.id.arrow);
			holder.arrow.setVisibility(View.GONE);
			row.setTag(holder);
		} else {
			holder = (LanguageHolder) row.getTag();
		}

		holder.textView.setText(items[position]);
		holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		Log.e("LINGUE",items[position]);
		// Both branches set a color, so a recycled row never keeps the previous row's highlight;
		// with actual equal to langCodes[2], only row 2 is blue.
		if (langCodes[position].equals(actual)) {
			holder.textView.setTextColor(ctx.getResources().getColor(R.color.blue_text));
		} else {
			holder.textView.setTextColor(ctx.getResources().getColor(R.color.gray_text));
		}

		return row;
	}

}
