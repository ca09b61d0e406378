/*
 * Lists the albums from Storage, loading each cover with Glide, and passes every tap to the
 * hosting MainActivity. The menu button opens the drawer and the search button opens the disco
 * search. Tapping a row opens that album, and its dots button opens the album dialog.
 */
package com.cynovo.mainPackage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The discography's album list, with the no-argument constructor the framework needs to recreate
 * it; MainActivity keeps it in its disco view.
 */
public class DiscografiaFragment extends Fragment {

	public DiscografiaFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the fragment to be attached to a MainActivity; any other host throws
		// ClassCastException when the view is created.
		final MainActivity activity = (MainActivity) getActivity();
		View view = inflater.inflate(R.layout.discografia_fragment, container, false);

		view.findViewById(R.id.disco_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openDrawer();
			}
		});
		view.findViewById(R.id.disco_search_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openDiscoSearch();
			}
		});

		// The array is read once. Both the adapter and the item click listener index into it, so
		// the album drawn at a position is the one opened there.
		final Album[] albums = Storage.getInstance().getAlbumsArray();
		ListView list = (ListView) view.findViewById(R.id.disco_albums);
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return albums.length;
			}

			@Override
			public Object getItem(int position) {
				return albums[position];
			}

			@Override
			public long getItemId(int position) {
				// Row ids are album ids, not positions.
				return albums[position].album_id;
			}

			@Override
			public View getView(int position, View row, ViewGroup parent) {
				// Rows are inflated only when none is recycled. All views are looked up and
				// refilled on every call, since no holder is kept.
				if (row == null) {
					row = activity.getLayoutInflater().inflate(R.layout.disco_album_item, parent, false);
				}
				final Album a = albums[position];
				ImageView cover = (ImageView) row.findViewById(R.id.disco_album_cover);
				// When res_local is set, the cover is the bundled resource in res_cover; otherwise
				// it loads from remote. Both show the same placeholder while loading.
				if (a.res_local) {
					Glide.with(activity).load(a.res_cover).placeholder(R.drawable.placeholder_cover).into(cover);
				} else {
					Glide.with(activity).load(a.remote).placeholder(R.drawable.placeholder_cover).into(cover);
				}
				((TextView) row.findViewById(R.id.disco_album_title)).setText(a.title);
				((TextView) row.findViewById(R.id.disco_album_year)).setText(a.prodYear > 0 ? String.valueOf(a.prodYear) : "");
				// The listener is replaced on every bind, so a recycled row opens the dialog for
				// the album it shows now.
				row.findViewById(R.id.disco_album_dots).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.showAlbumDialog(a);
					}
				});
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				activity.gotoSingleAlbum(albums[position]);
			}
		});
		return view;
	}

}
