/*
 * Builds the navigation drawer's rows from DrawerItem objects. Each item's type picks one of three
 * sections in a shared layout: a profile header with name and avatar, a menu entry with icon and
 * selection colour, or a bottom bar whose icon opens the radio player. Rows are recycled through a
 * DrawerItemHolder tag. Every bind first hides all three sections and then shows the one for the
 * item's type.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.meg7.widget.SvgImageView;
import com.cynovo.robotoTextViews.RobotoThinTextView;

public class DrawerAdapter extends BaseAdapter {

	DrawerItem[] items;
	MainActivity activity;
	Context ctx;
	int layout = R.layout.drawer_item_layout;
	Storage store = Storage.getInstance();
	public DrawerAdapter(DrawerItem[] itemsp, MainActivity context)
	{
		items = itemsp;
		activity=context;
		ctx = context;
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
		DrawerItemHolder holder = null;
		
		if(row == null)
		{
			// This cast needs ctx to be an Activity, which the constructor ensures by taking a
			// MainActivity.
			LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
			row = inflater.inflate(layout, parent, false);
			
			holder = new DrawerItemHolder();
			holder.avatarLayout = (RelativeLayout)row.findViewById(R.id.profile_item);
			holder.menuLayout = (RelativeLayout)row.findViewById(R.id.menu_item);
			holder.mainContainer = (RelativeLayout)row.findViewById(R.id.mainContainer);
			holder.bottomLayout = (RelativeLayout)row.findViewById(R.id.bottom_bar_item);
			
			holder.name = (RobotoThinTextView)row.findViewById(R.id.text_name);
			holder.field = (RobotoThinTextView)row.findViewById(R.id.item_text);
			holder.welcome = (RobotoThinTextView)row.findViewById(R.id.text_welcome);
			
			holder.icon = (ImageView)row.findViewById(R.id.icon);
			holder.icon1 = (ImageView)row.findViewById(R.id.icon1);
			holder.icon2 = (ImageView)row.findViewById(R.id.icon2);
			holder.avatar = (SvgImageView)row.findViewById(R.id.profileImageView);
			
			row.setTag(holder);
		}
		else
		{
			holder = (DrawerItemHolder)row.getTag();
		}
		
		// Hiding every section first stops a row recycled from another type from showing its old
		// section. A type matching none of the three constants leaves all sections hidden.
		holder.avatarLayout.setVisibility(View.GONE);
		holder.menuLayout.setVisibility(View.GONE);		
		holder.bottomLayout.setVisibility(View.GONE);
		
		switch (items[position].type) {
		case DrawerItemClass.AVATAR:
			holder.avatarLayout.setVisibility(View.VISIBLE);
			holder.name.setText(items[position].text);			
			
			// The avatar is loaded only when Storage returns a non-empty profile picture URL for
			// this context.
			if (!store.getProfilePicURL(ctx).equals(""))
			{
				Glide.with(ctx)
				  .load(store.getProfilePicURL(ctx))
				  .placeholder(R.drawable.silh)
				  .dontAnimate()
				  .listener(new RequestListener<String,GlideDrawable>() {

					// Both listener methods only log and return false, so Glide still shows the
					// error state or sets the image on the target, as it would with no listener.
					@Override
					public boolean onException(Exception e, String model,
							Target<GlideDrawable> target, boolean isFirstResource) {
						
						try
						{
							e.printStackTrace();
							Log.e("GLIDE", "Model: " + model + " isFirdt: " + isFirstResource);
						}
						catch(Exception e1){}
							
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource,
							String model, Target<GlideDrawable> target,
							boolean isFromMemoryCache, boolean isFirstResource) {
						
						Log.e("GLIDE", "Ready Model: " + model + " isFirdt: " + isFirstResource);
						return false;
					}
				  })
				  .into(holder.avatar);
				Log.e("DRAWER","Loading: "+store.getProfilePicURL(ctx));
			}
			

			break;
		case DrawerItemClass.MENU:
			holder.menuLayout.setVisibility(View.VISIBLE);
			holder.field.setText(items[position].text);
			// picMenu holds a drawable resource id taken from the DrawerItem.
			holder.icon.setImageDrawable(ctx.getResources().getDrawable(items[position].picMenu));
			// Only the selected row has the pressed colour; a recycled row loses it.
			if (items[position].selected)
				holder.menuLayout.setBackgroundColor(ctx.getResources().getColor(R.color.drawer_pressed));
			else
				holder.menuLayout.setBackground(null);
			break;
		case DrawerItemClass.BOTTOM:
			holder.bottomLayout.setVisibility(View.VISIBLE);
			
			// A fresh listener is set on each bind and calls into the MainActivity given to the
			// constructor.
			holder.icon2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					activity.showRadioPlayer();
				}				
			});
			break;

		default:
			break;
			
		}

		return row;
	}

}
