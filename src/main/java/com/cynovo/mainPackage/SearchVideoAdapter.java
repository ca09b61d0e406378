/*
 * Binds index-aligned names, ids and types to rows that show either video search results or stored
 * video searches. When load_graphics is true, type 0 rows are videos fetched from Storage by id,
 * with a Glide cover and a dots button that opens MainActivity's video dialog. Type 1 rows show a
 * track's artist, and only row 0 carries a fixed "Video" header. When load_graphics is false, rows
 * get a delete button that removes a name%type%id entry from the video searches and has the
 * activity reload them. Views are cached in SearchVideoHolder, and Roboto typefaces from the
 * assets folder are applied when a row is first inflated.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class SearchVideoAdapter extends BaseAdapter {
    Context ctx;
    /**
     * Chooses result rows when true and stored-search rows with delete buttons when false.
     */
    boolean load_graphics = true;
    /**
     * names, ids and types are read at the same position for every row; getCount uses names, so
     * the other two must be at least as long.
     */
    String[] names;
    int[] ids;
    int[] types;
    int layout;
    Storage store = Storage.getInstance();
    MainActivity act;

    public SearchVideoAdapter(String[] n, int[] i, int[] t, boolean load_graphics, int l, Context c, MainActivity act) {
        ctx = c;
        layout = l;
        names = n;
        ids = i;
        this.act = act;
        types = t;
        this.load_graphics = load_graphics;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    public int getType(int position) {
        return types[position];
    }

    public int getId(int position) {
        return ids[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Both typefaces are created from the assets on every getView call, but they are used only
        // on the inflate branch below.
        Typeface robotoLight = Typeface.createFromAsset(ctx.getAssets(), "fonts/roboto-light.ttf");
        Typeface robotoMedium = Typeface.createFromAsset(ctx.getAssets(), "fonts/roboto-medium.ttf");

        final SearchVideoHolder holder;

        if (convertView == null) {
            // The context given to the constructor must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            convertView = inflater.inflate(layout, parent, false);

            holder = new SearchVideoHolder();

            holder.text = (TextView) convertView.findViewById(R.id.history);

            holder.header = (TextView) convertView.findViewById(R.id.header_text);

            holder.artist = (TextView) convertView.findViewById(R.id.artist);

            holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.header_section);

            holder.deleteRecord = (ImageView) convertView.findViewById(R.id.deleteHistory);

            holder.videoCover = (ImageView) convertView.findViewById(R.id.search_album_cover);

            holder.share = (ImageView) convertView.findViewById(R.id.share_dots);

            holder.shareHolder = (ImageView) convertView.findViewById(R.id.share_dots_holder);

            // Typefaces are set only when a row is inflated; a recycled row keeps the ones it
            // already has.
            holder.text.setTypeface(robotoLight);
            holder.header.setTypeface(robotoMedium);

            convertView.setTag(holder);

        } else {
            holder = (SearchVideoHolder) convertView.getTag();
        }

        // Reset on each bind so a recycled row does not keep the header from position 0.
        holder.headerLayout.setVisibility(View.GONE);

        // Rows with a null name or an id of 0 skip all of the binding below.
        if ((names[position] != null) && (ids[position] != 0)) {
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.text.setText(names[position]);

            if (load_graphics) {
                if (types[position] == 0) {
                    // e' un video
                    final Video v = store.getVideoByID(ids[position]);
                    holder.videoCover.setVisibility(View.VISIBLE);


                    // Video covers always load from cover_path, scaled to 50x50, with the video
                    // placeholder shown until the load finishes.
                    Glide.with(ctx).load(v.cover_path).override(50, 50).placeholder(R.drawable.video_cover_placeholder).into(holder.videoCover);


                    holder.artist.setText(v.artist);

                    holder.deleteRecord.setVisibility(View.GONE);
                    holder.shareHolder.setVisibility(View.VISIBLE);

                    // The listener is replaced on every bind so the dialog opens for the video
                    // captured at this position.
                    holder.share.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            act.showVideoDialog(v);
                        }
                    });


                } else if (types[position] == 1) {
                    // e' una traccia
                    final Track t = store.getTrackMapValue(ids[position]);
                    holder.artist.setText(t.artist);
                    holder.deleteRecord.setVisibility(View.GONE);
                    // INVISIBLE keeps the cover's space so track titles line up with video titles.
                    holder.videoCover.setVisibility(View.INVISIBLE);
                    holder.shareHolder.setVisibility(View.GONE);


                } else {
                    holder.videoCover.setVisibility(View.INVISIBLE);
                    holder.artist.setVisibility(View.GONE);
                    holder.share.setVisibility(View.GONE);
                    holder.shareHolder.setVisibility(View.GONE);
                    holder.deleteRecord.setVisibility(View.GONE);
                }


                // Only row 0 gets a header, and its text is always "Video" whatever that row's
                // type is; later rows never show one.
                if (position == 0) {
                    holder.headerLayout.setVisibility(View.VISIBLE);

                    holder.header.setText("Video");
                }

            } else {
                holder.videoCover.setVisibility(View.INVISIBLE);
                holder.artist.setVisibility(View.GONE);
                holder.share.setVisibility(View.GONE);
                holder.shareHolder.setVisibility(View.GONE);
                holder.deleteRecord.setVisibility(View.VISIBLE);

                Log.e("OLDS", "pos: " + position + "/" + names.length);

                // The last row gets no delete button and 14sp text. For example, with 3 names,
                // only position 2 gets this treatment.
                if (position == names.length - 1) {
                    holder.deleteRecord.setVisibility(View.GONE);
                    holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else {
                    holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }


                // The key joins name, type and id with '%', for example "Clip%0%7". The video
                // search list is edited, and then the activity reloads it.
                holder.deleteRecord.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // stored search entries are keyed as name%type%id
                        store.removeFromVideoSearches(names[position] + "%" + types[position] + "%" + ids[position], ctx);

                        act.reloadVideoSearches();


                    }
                });
            }

        }

        Log.e("ADAPTER", "STOP " + System.currentTimeMillis());
        return convertView;
    }
}
