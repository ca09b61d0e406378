/*
 * Feeds an array of Track objects to a list, building one row per track from the given layout.
 * getView reuses a row's views through the TrackHolder kept in its tag. It then sets the banner's
 * visibility, the explicit and rated badges, the playing animation, the click handlers and the
 * text fields. Clicks are forwarded to the owning MainActivity. newTrackArray and newPlaying only
 * swap the data; the adapter doesn't notify the list, so the caller must trigger a redraw.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class TrackAdapter extends BaseAdapter {

    MainActivity act;
    Storage store = Storage.getInstance();
    /**
     * When false, the explicit and rated icons are hidden on every row.
     */
    boolean showRatedExplicit = true;
    Context ctx;
    int layout;
    Track[] items;
    /**
     * Id of the current track; its row shows the animation instead of its number while the player
     * isn't paused.
     */
    int playingTrack;

    public TrackAdapter(Track[] items, int layout,int playing_track,MainActivity act) {
        this.ctx = act;
        this.layout = layout;
        this.items = items;
        this.playingTrack = playing_track;
        this.act = act;
    }

    public TrackAdapter(Track[] items, int layout,int playing_track,MainActivity act,boolean showRatedExplicit) {
        this.ctx = act;
        this.layout = layout;
        this.items = items;
        this.playingTrack = playing_track;
        this.act = act;
        if (!showRatedExplicit)
        {
            this.showRatedExplicit = false;
        }
    }

    /**
     * Only stores the id; rows change the next time the list redraws them.
     */
    public void newPlaying(int playing)
    {
        this.playingTrack = playing;
    }

    @Override
    public int getCount() {
        return items.length;
    }


    /**
     * getCount reads the new array's length on the next layout pass.
     */
    public void newTrackArray(Track[] newArray)
    {
        items = newArray;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /*The views of each track row are kept in a TrackHolder stored as the row's tag,
    so recycled rows don't need to look them up again*/
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        //Setting up the typeface
        Typeface robotoLight = Typeface.createFromAsset(ctx.getAssets(),"fonts/roboto-light.ttf");
        //Creating the holder and looking up the row views
        TrackHolder holder;

        // Views are looked up and styled only when a row is newly inflated; recycled rows take
        // them from the tag. The typeface above is still created from the assets on every call.
        if(row == null) {
            //Initialization
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            row = inflater.inflate(layout, parent, false);

            holder = new TrackHolder();

            holder.title = (TextView)row.findViewById(R.id.titolo_track);
            holder.lenght = (TextView)row.findViewById(R.id.length_track);
            holder.ascolti = (TextView)row.findViewById(R.id.ascolti_track);
            holder.track_number = (TextView)row.findViewById(R.id.numero_track);
            holder.explicit = (ImageView) row.findViewById(R.id.explicit_track);
            holder.rated = (ImageView) row.findViewById(R.id.check_track);
            holder.share = (ImageView) row.findViewById(R.id.tre_dots_track);
            holder.playing = (ImageView) row.findViewById(R.id.gifImage);
            holder.coreLayout = (RelativeLayout) row.findViewById(R.id.layoutBase);
            holder.adLayout = (RelativeLayout) row.findViewById(R.id.layoutExtended);
            holder.trackBanner = (AdView) row.findViewById(R.id.adViewTrack);

            /*Defining typeface for all the texts*/
            holder.title.setTypeface(robotoLight);
            holder.lenght.setTypeface(robotoLight);
            holder.track_number.setTypeface(robotoLight);
            holder.ascolti.setTypeface(robotoLight);
            // Selecting the title is what lets a marquee-ellipsized TextView scroll.
            holder.title.setSelected(true);

            row.setTag(holder);
        } else {
            holder = (TrackHolder)row.getTag();
        }




        //A banner is shown in the fifth row, only in portrait orientation
        if (items.length>1) {
            // More than one item is also required, so a single-track list never shows the banner.
            if (position==4) {

                int orientation = act.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                    // Kept in a field so the delayed Runnable can read it; each bind of the fifth
                    // row builds a new request.
                    requestBanner = new AdRequest.Builder().build();
                    if (holder.trackBanner != null) {
                        Log.e("VIDEO", "Loading adView");
                        Handler h = new Handler();
                        holder.trackBanner.setVisibility(View.VISIBLE);
                        holder.adLayout.setVisibility(View.VISIBLE);
                        final AdView adviewPointer = holder.trackBanner;
                        // The views are made visible first, and the ad load is deferred by 500 ms
                        // on a Handler of the thread calling getView.
                        h.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                adviewPointer.loadAd(requestBanner);

                            }

                        }, 500);
                    } else {
                        Log.e("VIDEO", "Not Loading adView");
                    }
                } else {
                    if (holder.trackBanner != null) {
                        holder.trackBanner.setVisibility(View.GONE);
                    }
                    if (holder.adLayout != null) {
                        holder.adLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // Every branch that doesn't show the banner hides both views, because a recycled
                // row that once held the banner would otherwise keep it visible.
                if (holder.trackBanner != null) {
                    holder.trackBanner.setVisibility(View.GONE);
                }
                if (holder.adLayout != null) {
                    holder.adLayout.setVisibility(View.GONE);
                }
            }
        } else {
            if (holder.trackBanner != null) {
                holder.trackBanner.setVisibility(View.GONE);
            }
            if (holder.adLayout != null) {
                holder.adLayout.setVisibility(View.GONE);
            }

        }


        if (showRatedExplicit) {
            if (items[position].explicit) {
                holder.explicit.setVisibility(View.VISIBLE);
            } else {
                holder.explicit.setVisibility(View.GONE);
            }

            // isRated queries Storage for each row as it is bound.
            if (items[position].isRated()) {
                holder.rated.setVisibility(View.VISIBLE);

            } else {
                holder.rated.setVisibility(View.GONE);
            }
        } else  {
            holder.rated.setVisibility(View.GONE);
            holder.explicit.setVisibility(View.GONE);
        }
        if (store.getPlayerService() != null) {

            // The animation replaces the number only while a player service exists, this is the
            // playing track and playback isn't paused.
            if (items[position].track_id == playingTrack && !store.getPlayerService().isPaused()) {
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

        // Listeners are reattached on every bind so that a recycled row acts on the item at its
        // current position.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.showTrackDialog(items[position]);
            }
        });
        if (holder.coreLayout != null) {
            holder.coreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.manageTrackItemClick(items[position]);
                }
            });
        }

        holder.title.setText(items[position].title);
        holder.ascolti.setText(items[position].ascolti + " " + ctx.getResources().getString(R.string.ascolti));

        holder.track_number.setText(String.valueOf(items[position].number));


        // Duration is in milliseconds: for 185000, minutes = 3 and seconds = 185 - 180 = 5, shown
        // as 3:05 because the else branch pads seconds below 10.
        int minutes = (int) Math.floor(items[position].duration /60000);
        int seconds = (int) ((items[position].duration/1000) - minutes*60);

        if (seconds>9) {
            holder.lenght.setText(minutes + ":" + seconds);
        } else {
            holder.lenght.setText(minutes + ":0" + seconds);
        }


        return row;
    }

    /**
     * Written in getView and read later by the delayed Runnable.
     */
    AdRequest requestBanner;
}
