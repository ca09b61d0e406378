/*
 * Turns three index-aligned arrays (row names, stored ids and row types) into list rows that show
 * either search results or stored search entries. When load_graphics is true, each row is a
 * result. Type 0 rows are albums fetched from Storage, with a cover loaded through Glide. Type 1
 * rows are tracks. Both open a dialog on MainActivity from the dots button, and a section header
 * marks the start of each run of equal types. When load_graphics is false, each row is a stored
 * search with a delete button. That button removes the entry from Storage and asks either
 * MainActivity or the my-music fragment to reload its list.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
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
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;

public class SearchAdapter extends BaseAdapter {
    Context ctx;
    /**
     * Picks the row mode for the whole adapter: true binds result rows with covers, artists and
     * headers, false binds stored-search rows with a delete button.
     */
    boolean load_graphics = true;
    /**
     * names, ids and types are read at the same position for every row, so ids and types must be
     * at least as long as names. A type of 0 means album, 1 means track, and anything else gives a
     * plain row.
     */
    String[] names;
    int[] ids;
    int[] types;
    /**
     * Layout resource inflated for each new row; it must contain every view id looked up in
     * getView.
     */
    int layout;
    Storage store = Storage.getInstance();
    /**
     * Receives the dialog and reload calls triggered from row buttons.
     */
    MainActivity act;

    /**
     * Keeps the array references as passed in, so any later change to those arrays shows up on the
     * next getView.
     */
    public SearchAdapter(String[] n, int[] i, int[] t, boolean load_graphics, int l, Context c, MainActivity act) {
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
        // The row count comes from names alone.
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    public int getType(int position) {
        return types[position];
    }

    /**
     * Returns the Storage id at a position; getItemId returns only the position.
     */
    public int getId(int position) {
        return ids[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SearchHolder holder;

        // A new row is inflated and its views are found once, then cached in a SearchHolder kept
        // as the view's tag, so a recycled row skips the lookups.
        if (convertView == null) {
            // The context given to the constructor must be an Activity, or this cast throws.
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

        // Hidden first because a recycled row may still show the header from its previous
        // position; the header logic below turns it back on only where a type run starts.
        holder.headerLayout.setVisibility(View.GONE);

        // Rows with a null name or an id of 0 skip all of the binding below.
        if ((names[position] != null) && (ids[position] != 0)) {
            // Resets the size because a stored-search row at the last position is set to 14sp, and
            // that view can be recycled here.
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.text.setText(names[position]);

            if (load_graphics) {
                // Album and track rows show the artist and the dialog button, which a plain entry
                // row hides.
                holder.artist.setVisibility(View.VISIBLE);
                holder.share.setVisibility(View.VISIBLE);
                holder.shareFake.setVisibility(View.VISIBLE);
                if (types[position] == 0) {
                    // e' un album
                    final Album a = store.getAlbumMapValue(ids[position]);
                    holder.albumCover.setVisibility(View.VISIBLE);

                    // res_local chooses between the bundled cover and the remote address. Both
                    // loads are scaled to 50x50 and show the placeholder until they finish.
                    if (a.res_local) {
                        Glide.with(ctx).load(a.res_cover).override(50, 50).placeholder(R.drawable.placeholder_cover).into(holder.albumCover);
                    } else {
                        Glide.with(ctx).load(a.remote).override(50, 50).placeholder(R.drawable.placeholder_cover).into(holder.albumCover);
                    }

                    holder.artist.setText(a.artist);

                    holder.deleteRecord.setVisibility(View.GONE);

                    // The listener is replaced on every bind, so a recycled row opens the album
                    // captured for its current position rather than an old one.
                    holder.share.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            act.showAlbumDialogSearch(a);
                        }
                    });

                } else if (types[position] == 1) {
                    // e' una traccia
                    final Track t = store.getTrackMapValue(ids[position]);
                    holder.artist.setText(t.artist);
                    holder.deleteRecord.setVisibility(View.GONE);
                    // INVISIBLE keeps the cover's space in the layout, so track titles line up
                    // with album titles.
                    holder.albumCover.setVisibility(View.INVISIBLE);

                    holder.share.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            act.showTrackDialogSearch(t);
                        }
                    });
                } else {
                    holder.albumCover.setVisibility(View.INVISIBLE);
                    holder.artist.setVisibility(View.GONE);
                    holder.share.setVisibility(View.GONE);
                    holder.shareFake.setVisibility(View.GONE);
                    holder.deleteRecord.setVisibility(View.GONE);
                }

                // The first row always shows the header for its own type. Each later row shows it
                // only when its type differs from the row above. For example, types {0,0,1,1} give
                // an album header at row 0 and a track header at row 2. Type 2 keeps the header
                // hidden.
                if (position == 0) {
                    holder.headerLayout.setVisibility(View.VISIBLE);

                    switch (types[0]) {
                        case 0:
                            holder.header.setText("Album");
                            break;
                        case 1:
                            holder.header.setText("Tracce");
                            break;

                        case 2:
                            holder.headerLayout.setVisibility(View.GONE);
                            break;
                    }
                } else {
                    if (types[position] != types[position - 1]) {
                        holder.headerLayout.setVisibility(View.VISIBLE);

                        switch (types[position]) {
                            case 0:
                                holder.header.setText("Album");
                                break;
                            case 1:
                                holder.header.setText("Tracce");
                                break;
                            case 2:
                                holder.headerLayout.setVisibility(View.GONE);
                                break;


                        }
                    }
                }
            } else {
                // Stored-search rows hide the result views and show the delete button by default.
                holder.albumCover.setVisibility(View.INVISIBLE);
                holder.artist.setVisibility(View.GONE);
                holder.share.setVisibility(View.GONE);
                holder.shareFake.setVisibility(View.GONE);
                holder.deleteRecord.setVisibility(View.VISIBLE);

                Log.e("OLDS", "pos: " + position + "/" + names.length);

                // The last row gets no delete button and smaller text. For example, with 5 names,
                // only position 4 gets this treatment.
                if (position == names.length - 1) {
                    holder.deleteRecord.setVisibility(View.GONE);
                    holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else {
                    holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }


                // The removal key joins name, type and id with '%', for example "Song%1%42".
                // Whether the my-music fragment exists decides which stored list is edited and
                // which screen reloads.
                holder.deleteRecord.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // stored search entries are keyed as name%type%id
                        if (store.getMyMusicFragment() == null) {
                            store.removeFromSearches(names[position] + "%" + types[position] + "%" + ids[position], ctx);

                            act.reloadSearches();
                        } else {
                            store.removeFromMyMusicSearches(names[position] + "%" + types[position] + "%" + ids[position], ctx);
                            store.getMyMusicFragment().reloadSearches();
                        }


                    }
                });
            }

        }

        Log.e("ADAPTER", "STOP " + System.currentTimeMillis());
        return convertView;
    }
}
