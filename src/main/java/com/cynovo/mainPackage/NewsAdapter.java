/*
 * Fills news rows from a News array with an HTML title and subtitle and a cover loaded through
 * Glide. A tap on the main area asks the NewsFragment registered in Storage to open that item.
 * Rows are recycled through a NewsAdapterHolder kept in the view tag.
 */
package com.cynovo.mainPackage;

import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.cynovo.robotoTextViews.RobotoMediumTextView;

public class NewsAdapter extends BaseAdapter {

    Storage store = Storage.getInstance();
    MainActivity ctx;
    News[] items;
    int layout;
    int itemH;

    public NewsAdapter(News[] items, int layout, MainActivity act){
        ctx = act;
        this.layout = layout;
        this.items = items;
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final NewsAdapterHolder holder;

        // For a fresh row, the layout is inflated and its views are looked up once; recycled rows
        // reuse the holder from their tag.
        if (row == null)
        {
            LayoutInflater inflater = ctx.getLayoutInflater();
            row = inflater.inflate(layout, parent, false);

            holder = new NewsAdapterHolder();

            holder.core1 = (RelativeLayout) row.findViewById(R.id.core1);
            holder.core2 = (RelativeLayout) row.findViewById(R.id.core2);

            holder.coverImage = (ImageView) row.findViewById(R.id.news_cover);
            holder.title = (RobotoMediumTextView) row.findViewById(R.id.news_title);
            holder.subtitle = (RobotoMediumTextView) row.findViewById(R.id.news_subtitle);
            holder.mAdView = null;
            holder.adImage = (ImageView) row.findViewById(R.id.ad_image_news);
            row.setTag(holder);

        }
        else
        {
            holder = (NewsAdapterHolder) row.getTag();
        }

        // core2 is hidden for every position; row 0 also hides the ad image.
        if(position == 0)
        {
            holder.core2.setVisibility(View.GONE);
            holder.adImage.setVisibility(View.GONE);
        }
        else
        {
            holder.core2.setVisibility(View.GONE);

            holder.core2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        // Title and subtitle are parsed as HTML, so markup and entities render instead of showing
        // as text.
        holder.title.setText(Html.fromHtml(items[position].title));
        holder.title.setSelected(true);
        holder.subtitle.setText(Html.fromHtml(items[position].subtitle));

        Glide.with(ctx).load(items[position].cover_path).into(holder.coverImage);

        // The listener is rebound on each bind, so a tap opens the item at this position; it does
        // nothing while no NewsFragment is registered in Storage.
        holder.core1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(store.getNewsFragment() != null)
                    store.getNewsFragment().loadSingleNews(items[position]);
            }
        });

        Log.e("NEWS","Path: "+items[position].cover_path);

        return row;
    }
}
