/*
 * Binds an array of Track objects to list rows, showing the title, album name and cover, explicit
 * and rated badges, a share button and an animated indicator on the track that is playing. Album
 * data comes from the shared Storage singleton by album_id, and playback state comes from its
 * player service. Each row keeps a MyTrackHolder in its tag, so recycled views skip the view
 * lookups. The owning MainActivity supplies the inflater and receives share taps through
 * showTrackDialog. Callers swap the data with newTrackArray and newPlaying.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cynovo.robotoTextViews.RobotoLightTextView;

public class MyTracksAdapter extends BaseAdapter {

    Storage store = Storage.getInstance();
    Context ctx;
    Track[] items;
    int layout;
    MainActivity act;
    /**
     * track_id of the current track, compared against each row's track_id in getView.
     */
    int playingTrack;
    boolean showRatedExplicit = true;

    public MyTracksAdapter(Track[] items, int layout, int playingSong, MainActivity c){
        ctx = c;
        this.layout = layout;
        this.items = items;
        playingTrack = playingSong;
        act = c;
    }

    /**
     * Only stores the id, so rows change only once the list redraws them; callers need to trigger
     * that, for example with notifyDataSetChanged.
     */
    public void newPlaying(int newSong) {
        playingTrack = newSong;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    /**
     * Replaces the backing array without a refresh; getCount and getView read the new array on
     * their next call.
     */
    public void newTrackArray(Track[] albumTracks) {
        items = albumTracks;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final MyTrackHolder holder;
        Typeface.createFromAsset(ctx.getAssets(), "fonts/roboto-light.ttf");

        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a holder stored as the tag.
        if (row == null)
        {
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            row = inflater.inflate(layout, parent, false);

            holder = new MyTrackHolder();

            holder.title = (RobotoLightTextView) row.findViewById(R.id.titolo_track);
            holder.album = (RobotoLightTextView) row.findViewById(R.id.album_track);
            holder.explicit = (ImageView) row.findViewById(R.id.explicit_track);
            holder.rated = (ImageView) row.findViewById(R.id.check_track);
            holder.share = (ImageView) row.findViewById(R.id.tre_dots_track);

            holder.playing = (ImageView) row.findViewById(R.id.gifImage);
            holder.albumCover = (ImageView) row.findViewById(R.id.album_cover_my);

            // Selecting the title lets a marquee ellipsize scroll it.
            holder.title.setSelected(true);

            row.setTag(holder);

        }
        else
        {
            holder = (MyTrackHolder) row.getTag();
        }

        // A failure while binding, such as a missing album for album_id, leaves the row as far as
        // it got.
        try {

            if (items[position].explicit)
                holder.explicit.setVisibility(View.VISIBLE);
            else
                holder.explicit.setVisibility(View.GONE);

            if (items[position].isRated())
                holder.rated.setVisibility(View.VISIBLE);
            else
                holder.rated.setVisibility(View.GONE);

            // The indicator appears only when a player service exists, the row's track_id equals
            // playingTrack and playback is not paused. Every other case hides it, which also
            // clears it on recycled rows.
            if (store.getPlayerService() != null)
                if (items[position].track_id == playingTrack && !store.getPlayerService().isPaused())
                {
                    holder.playing.setVisibility(View.VISIBLE);
                    Glide.with(ctx).load("file:///android_asset/histo_gif.gif").asGif().crossFade().into(holder.playing);
                }
                else
                {
                    holder.playing.setVisibility(View.GONE);
                }
            else
                holder.playing.setVisibility(View.GONE);


            // The listener is reattached on every bind, so a recycled row opens the dialog for its
            // current position.
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    act.showTrackDialog(items[position]);
                }
            });

            Album finalAlbum = store.getAlbumMapValue(items[position].album_id);

            // Bundled covers are set from a resource id; other covers load from the remote value
            // through Glide, with a placeholder shown while loading.
            if(finalAlbum.res_local)
                holder.albumCover.setImageResource(finalAlbum.res_cover);
            else
                Glide.with(act).load(finalAlbum.remote).placeholder(R.drawable.placeholder_cover).into(holder.albumCover);

            holder.title.setText(items[position].title);
            holder.album.setText(store.getAlbumMapValue(items[position].album_id).title);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        return row;
    }

}
