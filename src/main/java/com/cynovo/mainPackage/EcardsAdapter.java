/*
 * Shows an array of Ecard images, one per row, each loaded from the card's path with Glide.
 * Inflated rows carry an EcardsHolder tag, so a recycled row reuses its ImageView.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class EcardsAdapter extends BaseAdapter {

	Context ctx;
	Ecard[] items;
	int layout;
	Storage store = Storage.getInstance();

	public EcardsAdapter(Ecard[] itemsP,int layoutp,Context context){
		ctx=context;
		this.layout=layoutp;
		this.items=itemsP;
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
		EcardsHolder holder = null;

		if(row == null)
		{
			// The inflater comes from this cast, so the context passed in must be an Activity.
			LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
			row = inflater.inflate(this.layout, parent, false);
			holder = new EcardsHolder();
			holder.pic = (ImageView)row.findViewById(R.id.ecard_item_pic);

			row.setTag(holder);
		}
		else
		{
			holder = (EcardsHolder)row.getTag();
		}

		// Loading into a recycled ImageView replaces that view's earlier request, so a fast scroll
		// leaves no old card in the row. DiskCacheStrategy.ALL keeps both the source and the
		// resized image on disk.
		Glide.with(ctx)
		  .load(this.items[position].path)
		  .diskCacheStrategy(DiskCacheStrategy.ALL)
		  .placeholder(R.drawable.ecard_placeholder)
		  .into(holder.pic);

		
		return row;
	}

}
