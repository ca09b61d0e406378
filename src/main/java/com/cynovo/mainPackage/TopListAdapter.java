/*
 * Binds an array of TopItem entries to the rows of a ranked list, one row per item. Each row shows
 * its rank or a playing animation, explicit and rated badges, a trend arrow, a cover for album
 * items, and a menu button that opens an album, track or video dialog on MainActivity. Rows are
 * recycled through a TopListHolder kept in the view tag. playingTrack, set by the constructor and
 * by newPlaying, decides which row shows the animation, and a change shows only when rows are
 * bound again.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cynovo.robotoTextViews.RobotoLightTextView;

public class TopListAdapter extends BaseAdapter {

	TopItem[] items;
	int layout;
	Context ctx;
	MainActivity act;
	int playingTrack;
	Storage store=Storage.getInstance();

	public TopListAdapter (TopItem[] items, int layout, int playingSong, MainActivity act) {
		this.ctx=act;
		this.layout=layout;
		this.items=items;
		this.playingTrack=playingSong;
		this.act=act;
	}

	public void newPlaying (int ID) {
		this.playingTrack=ID;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the first non-null of t, a and v, in that order, or null when all three are
		// null.
		return items[position].t!=null?items[position].t:(items[position].a!=null?items[position].a:(items[position].v!=null?items[position].v:null));
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
        Typeface.createFromAsset(ctx.getAssets(), "fonts/roboto-light.ttf");
		TopListHolder holder = null;
		// A fresh row is inflated and its child views are looked up once, then cached in the tag;
		// a recycled row reuses the cached holder.
		if(row == null)
		{

			LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
			row = inflater.inflate(layout, parent, false);
			holder = new TopListHolder();
			holder.title=(RobotoLightTextView)row.findViewById(R.id.titolo_track);
            holder.album=(RobotoLightTextView)row.findViewById(R.id.album_track);
            holder.track_number=(RobotoLightTextView)row.findViewById(R.id.numero_track);
            holder.explicit=(ImageView)row.findViewById(R.id.explicit_track);
            holder.rated=(ImageView)row.findViewById(R.id.check_track);
            holder.shareHolder=(ImageView)row.findViewById(R.id.tre_dots_track_backer);
            holder.playing=(ImageView)row.findViewById(R.id.gifImage);
            holder.trend=(ImageView)row.findViewById(R.id.trend_image);
            holder.albumCover=(ImageView)row.findViewById(R.id.album_cover_hits);

			row.setTag(holder);

		} else {

			holder = (TopListHolder) row.getTag();

		}

        Log.e("TOPLIST","POS: "+position);
		// Every flag sets both VISIBLE and GONE explicitly, because a recycled row may still show
		// the previous item's state.
		if (items[position].getExplicit()) holder.explicit.setVisibility(View.VISIBLE);
		else holder.explicit.setVisibility(View.GONE);
		if (items[position].getRated()) holder.rated.setVisibility(View.VISIBLE);
		else holder.rated.setVisibility(View.GONE);
		// The animation replaces the rank only when a player service exists, this item's ID equals
		// playingTrack and playback is not paused; every other case shows the rank.
		if (store.getPlayerService()!=null) {
            if (items[position].getID()==this.playingTrack&&!store.getPlayerService().isPaused()) {
                holder.track_number.setVisibility(View.GONE);
                holder.playing.setVisibility(View.VISIBLE);
				Glide.with(ctx).load("file:///android_asset/histo_gif.gif").asGif().crossFade().into(holder.playing);
            } else {
                holder.track_number.setVisibility(View.VISIBLE);
                holder.playing.setVisibility(View.GONE);
			}
		} else {
            holder.track_number.setVisibility(View.VISIBLE);
            holder.playing.setVisibility(View.GONE);
        }
		holder.title.setText(items[position].getTitle());
		holder.album.setText(items[position].getSubTitle());
		// The rank is 1-based, so position 0 shows "1".
		holder.track_number.setText(String.valueOf((position+1)));
        // Only album items show a cover, and it reads from a, so an album item must have a non-null a.
        if (items[position].kind==Vote.ALBUM) {
			holder.albumCover.setVisibility(View.VISIBLE);
            // A cover bundled as a resource is set directly by its id; otherwise Glide loads the
            // remote source and shows the placeholder until it arrives.
            if (items[position].a.res_local) {
                holder.albumCover.setImageResource(items[position].a.res_cover);
            } else {
                Glide.with(ctx)
                        .load(items[position].a.remote)
                        .placeholder(R.drawable.placeholder_cover)
                        .into(holder.albumCover);
            }
		}
		else {
			holder.albumCover.setVisibility(View.GONE);
		}
		// TREND_SAME and any unknown value hide the arrow.
		switch (items[position].trend) {
			case Utils.TREND_SAME:
                holder.trend.setVisibility(View.GONE);
				break;
			case Utils.TREND_DOWN:
                holder.trend.setVisibility(View.VISIBLE);
                holder.trend.setImageDrawable(ctx.getResources().getDrawable(R.drawable.trend_down));
                break;
			case Utils.TREND_UP:
                holder.trend.setVisibility(View.VISIBLE);
                holder.trend.setImageDrawable(ctx.getResources().getDrawable(R.drawable.trend_up));
				break;
            default:
                holder.trend.setVisibility(View.GONE);
                break;
		}
        // A new listener is set on every bind, so a recycled row's button acts on the position it
        // now shows. A kind other than the three cases does nothing.
        holder.shareHolder.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Log.e("HITS","Kind: "+items[position].kind);
				switch (items[position].kind) {
					case Vote.ALBUM:
						Log.e("HITS","Album");
                        act.showAlbumDialog(items[position].a);
						break;
					case Vote.TRACK:
						Log.e("HITS","Track");
						act.showTrackDialog(items[position].t);
						break;
					case Vote.VIDEO:
						Log.e("HITS","Video");
						act.showVideoDialog(items[position].v);
						break;
				}
			}
		});
		return row;
	}

}
