/*
 * Fills a dialog's list with one text row per string and sizes the rows from the screen height.
 * The second constructor ties the dialog to a Video and asks Storage for a track linked to it.
 * When there is no such track, getView hides the rows at positions 0 and 3 and shows all the
 * others. Each row keeps a DialogAdapterHolder as its tag, so a recycled row skips the view
 * lookups.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoLightTextView;

public class DialogAdapter extends BaseAdapter {

	Context ctx;
	int layout;
	String[] items;
	MainActivity act;
	Storage store = Storage.getInstance();
	int itemH;
	Video v;
	boolean shouldShowVideoTrack = false;
	public DialogAdapter(String[] itemsP,int layoutP,MainActivity acto){
		ctx=acto;
		layout=layoutP;
		items=itemsP;
		act = acto;  
		int h = ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight(); 
		// More than five rows share 70% of the screen height, and five or fewer share 50%. On a
		// 1920 px screen, 8 items get 1920*0.7/8 = 168 px and 3 items get 960/3 = 320 px. An empty
		// array divides by zero in double arithmetic, and the cast turns the infinity into
		// Integer.MAX_VALUE.
		if (items.length>5)
			itemH = (int) ((h*0.7)/items.length);
		else
			itemH = (int) ((h*0.5)/items.length);
		Log.e("itemH",itemH+"px");
		
	}
	
	public DialogAdapter(String[] itemsP,int layoutP,Video vp,MainActivity acto){
		ctx=acto;
		layout=layoutP;
		items=itemsP;
		act = acto;  
		v = vp;
		int h = ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight(); 
		if (items.length>5)
			itemH = (int) ((h*0.7)/items.length);
		else
			itemH = (int) ((h*0.5)/items.length);
		Log.e("itemH",itemH+"px");
		// Any exception here counts as no associated track, including the one from a null v, so
		// the track-related rows stay hidden.
		try {
			Track t = store.getVideoAssociatedTrack(acto, v.video_id);
			if (t!=null)
			{
				shouldShowVideoTrack = true;
				store.getAlbumMapValue(t.album_id);
			}
			else shouldShowVideoTrack=false;
		} catch (Exception e) {shouldShowVideoTrack=false;}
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
		DialogAdapterHolder holder = null;

		if(row == null)
		{
			LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
			row = inflater.inflate(layout, parent, false);

			holder = new DialogAdapterHolder();
			holder.textView = (RobotoLightTextView)row.findViewById(R.id.text1);
			holder.mainLayout = (RelativeLayout)row.findViewById(R.id.mainLayout);
						
			RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) holder.mainLayout.getLayoutParams();
			// Rows of 75 px or less use 50 dp instead. On an 800 px screen with 10 items,
			// 800*0.7/10 = 56 px, so those rows get 50 dp. The height is set only when a row is
			// inflated, and that is enough because itemH is the same for every position.
			if (itemH>75)
				pars.height = itemH;
			else
			{
				int h= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, ctx.getResources().getDisplayMetrics());
				pars.height=h;
			}
			row.setTag(holder);
		}
		else
		{
			holder = (DialogAdapterHolder)row.getTag();
		}

		holder.textView.setText(items[position]);
		// Visibility is set on every bind, so a row hidden at position 0 or 3 is shown again when
		// it is recycled for another position.
		if (v!=null)
		{
			switch (position) {
			case 0:
				if (shouldShowVideoTrack==true)
					holder.mainLayout.setVisibility(View.VISIBLE);
				else
					holder.mainLayout.setVisibility(View.GONE);
				break;
			case 3:
				if (shouldShowVideoTrack==true)
					holder.mainLayout.setVisibility(View.VISIBLE);
				else
					holder.mainLayout.setVisibility(View.GONE);
				break;
			default:
				holder.mainLayout.setVisibility(View.VISIBLE);
				break;
			}
		}
		else
			holder.mainLayout.setVisibility(View.VISIBLE);

		return row;
	}

}
