/*
 * Shows an array of Tour objects in a list, with each row displaying the tour's symbolDate and
 * whereA. Rows are recycled through a TourHolder stored in the view tag, so child views are looked
 * up only when a row is first inflated.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

public class TourAdapter extends BaseAdapter{
	
	Tour[] items;
	int layout;
	Context ctx;
	MainActivity act;
	ToursFragment t;
	
	Storage store = Storage.getInstance();
	
	public TourAdapter (Tour[] items, int layout, MainActivity context, ToursFragment t) {
		this.layout=layout;
		this.items=items;
		this.act=context;	
		this.t=t;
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
		// Every position reports id 0; callers find a tour through getItem instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TourHolder holder = null;
		if(row==null)
		{	
			LayoutInflater inflater = act.getLayoutInflater();
			row=inflater.inflate(layout,parent, false);
			holder= new TourHolder();
			holder.info=(ImageView)row.findViewById(R.id.info_tour_icon);
			holder.when=(RobotoRegularTextView)row.findViewById(R.id.tour_item_when);
			holder.where=(RobotoLightTextView)row.findViewById(R.id.tour_item_where);
			row.setTag(holder);
		}
		else
		{
			holder= (TourHolder)row.getTag();
		}
		// Both texts are reset on every bind, so a recycled row never keeps the previous tour's
		// values.
		holder.when.setText(items[position].symbolDate);
		holder.where.setText(items[position].whereA);
		
		return row;
	}

}
