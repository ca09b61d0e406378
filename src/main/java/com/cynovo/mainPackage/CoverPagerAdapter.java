/*
 * Builds the pages of a ViewPager from a fixed array of items. Each page is a new ImageView filled
 * by Glide and added to the container, and that view is also the key object returned for the page.
 * isViewFromObject therefore compares identity, and destroyItem removes that same view from the
 * container.
 */
package com.cynovo.mainPackage;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * The pages of the album page's cover pager: the cover, then the album's merch banners, which open
 * their link when tapped.
 */
public class CoverPagerAdapter extends PagerAdapter {
    CoverPagerItem[] items;
    MainActivity act;

    public CoverPagerAdapter(CoverPagerItem[] items, MainActivity act) {
        this.items = items;
        this.act = act;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final CoverPagerItem item = items[position];
        ImageView page = new ImageView(act);
        page.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A nonzero res_id loads the bundled resource directly. Otherwise the remote image loads
        // from imageUrl, or from albumUrl when imageUrl is null, with the placeholder cover shown
        // meanwhile.
        if (item.res_id != 0) {
            Glide.with(act).load(item.res_id).into(page);
        } else {
            Glide.with(act).load(item.imageUrl != null ? item.imageUrl : item.albumUrl).placeholder(R.drawable.placeholder_cover).into(page);
        }
        // Pages without a clickUrl get no listener and ignore taps.
        if (item.clickUrl != null) {
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.openAdFromUrl(item.clickUrl);
                }
            });
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
