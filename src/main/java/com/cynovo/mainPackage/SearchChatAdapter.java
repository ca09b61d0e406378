/*
 * Shows chat sender-name search rows from two index-aligned arrays, names and types. Each row
 * shows its name at 16sp with the header and dots hidden. The type decides whether a delete button
 * is shown. Deleting a type 1 row removes that name from Storage's chat searches and then asks the
 * owning ChatFragment to rebuild its list through baseNameSearch. Rows reuse the search_item views
 * through SearchHolder, like SearchAdapter.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;

public class SearchChatAdapter extends BaseAdapter {
    Context ctx;
    boolean load_graphics = true;
    String[] names;
    int[] types;
    int layout;
    ChatFragment fragment;
    Storage store = Storage.getInstance();
    MainActivity act;

    public SearchChatAdapter(String[] n, int[] t, boolean load_graphics, int l, Context c, MainActivity act, ChatFragment f) {
        ctx = c;
        layout = l;
        names = n;
        this.act = act;
        types = t;
        this.load_graphics = load_graphics;
        fragment = f;
    }

    @Override
    public int getCount() {
        // The row count comes from names; types must be at least as long.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    public int getItemType(int position) {
        return types[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id; no stored id exists for chat rows.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SearchHolder holder;

        // A new row is inflated and its views are cached in a SearchHolder tag; a recycled row
        // reads the holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            convertView = inflater.inflate(layout, parent, false);

            holder = new SearchHolder();

            holder.text = (RobotoLightTextView) convertView.findViewById(R.id.history);

            holder.header = (RobotoMediumTextView) convertView.findViewById(R.id.header_text);

            holder.artist = (TextView) convertView.findViewById(R.id.artist);

            holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.header_section);

            holder.deleteRecord = (ImageView) convertView.findViewById(R.id.deleteHistory);

            holder.albumCover = (ImageView) convertView.findViewById(R.id.search_album_cover);

            holder.share = (ImageView) convertView.findViewById(R.id.share_dots);

            holder.shareFake = (ImageView) convertView.findViewById(R.id.share_dots_holder);

            convertView.setTag(holder);

        } else {
            holder = (SearchHolder) convertView.getTag();
        }

        // These resets run on every bind because a recycled row may carry visibility from another
        // position.
        holder.headerLayout.setVisibility(View.GONE);
        holder.share.setVisibility(View.GONE);
        holder.shareFake.setVisibility(View.GONE);

        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.text.setText(names[position]);

        // only type 1 entries (stored searches) can be deleted
        switch (types[position]) {
            case 0:
                holder.deleteRecord.setVisibility(View.GONE);
                break;
            case 1:
                holder.deleteRecord.setVisibility(View.VISIBLE);
                // The listener captures this position, so the click removes the name shown in this
                // row at bind time. Chat searches are keyed by the name alone.
                holder.deleteRecord.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        store.removeFromChatSearches(names[position], ctx);
                        // Called after the removal so the rebuilt list no longer contains the
                        // deleted entry.
                        fragment.baseNameSearch();
                    }
                });
                break;
            case 2:
                holder.deleteRecord.setVisibility(View.GONE);
                break;
        }


        return convertView;
    }


}
