/*
 * Supplies list rows for a fixed array of Video entries. getView inflates a row once and caches
 * its views in a VideoHolder tag. On every bind it fills the title, artist, cover, explicit and
 * rated markers and the share action. The row whose video_id equals playingID shows an animated
 * histogram instead of the duration. setPlayingID changes that id, but rows update only when the
 * list rebinds them.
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

import com.bumptech.glide.Glide;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;

public class VideoAdapter extends BaseAdapter {
    int layout;
    int playingID;
    Context ctx;
    Video[] items;
    MainActivity act;

    Storage store = Storage.getInstance();

    /**
     * The activity serves as the context for inflation and Glide and as the target of the share
     * action.
     */
    public VideoAdapter(Video[] items, int layout, int playingID, MainActivity activity) {
        this.ctx = activity;
        this.layout = layout;
        this.items = items;
        this.act = activity;
        this.playingID = playingID;
    }

    public void setPlayingID(int id) {
        this.playingID = id;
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
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View row = view;
        VideoHolder holder = null;
        if (row == null) {

            // ctx holds the MainActivity from the constructor, which is why this cast holds.
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            row = inflater.inflate(layout, parent, false);
            holder = new VideoHolder();
            holder.title = (RobotoMediumTextView) row.findViewById(R.id.video_title);
            holder.artist = (RobotoLightTextView) row.findViewById(R.id.video_artist);
            holder.length = (RobotoLightTextView) row.findViewById(R.id.video_lenght);
            holder.cover = (ImageView) row.findViewById(R.id.video_cover_image);
            holder.explicit = (ImageView) row.findViewById(R.id.explicit_track);
            holder.rated = (ImageView) row.findViewById(R.id.check_track);
            holder.share = (ImageView) row.findViewById(R.id.share_video);
            holder.gifHisto = (ImageView) row.findViewById(R.id.video_histo);
            // A TextView's marquee scrolls only while it is selected. This is set once, when the
            // row is created.
            holder.title.setSelected(true);

            row.setTag(holder);

        } else {
            holder = (VideoHolder) row.getTag();
        }
        Video video = items[position];
        Log.e("VIDEO-3", video.video_path);


        holder.title.setText(video.title);
        holder.artist.setText(video.artist);
        // Loading into a recycled ImageView replaces that view's earlier request. The placeholder
        // shows until the cover arrives.
        Glide.with(ctx).load(video.cover_path).placeholder(R.drawable.video_cover_placeholder).into(holder.cover);
        if (video.explicit) {
            holder.explicit.setVisibility(View.VISIBLE);
        } else {
            holder.explicit.setVisibility(View.GONE);
        }
        if (video.isRated()) {
            holder.rated.setVisibility(View.VISIBLE);
        } else {
            holder.rated.setVisibility(View.GONE);
        }
        // The listener is set again on each bind because a recycled row still holds the one from
        // its previous position.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.showVideoDialog(items[position]);
            }
        });

        if (playingID != video.video_id) {
            holder.gifHisto.setVisibility(View.GONE);
            holder.length.setVisibility(View.VISIBLE);
            // duration is read as seconds, and integer division already floors the minutes. 125
            // gives mins 2 and secs 5, shown as 2:05, and 600 gives 10:00.
            int mins = (int) Math.floor(video.duration / 60);
            int secs = video.duration - mins * 60;
            if (secs > 9) {
                holder.length.setText(mins + ":" + secs);
            } else {
                holder.length.setText(mins + ":0" + secs);
            }
        } else {
            holder.gifHisto.setVisibility(View.VISIBLE);
            holder.length.setVisibility(View.GONE);
            // While this video is playing, the gif from the app's assets takes the place of the
            // length label.
            Glide.with(ctx).load("file:///android_asset/histo_gif.gif").asGif().crossFade().into(holder.gifHisto);

        }


        return row;
    }
}
