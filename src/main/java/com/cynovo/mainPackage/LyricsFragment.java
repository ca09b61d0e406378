/*
 * Shows either an album's track list or one track's lyrics in an overlay, and keeps the Storage
 * back stack in step with what is shown. Picking a track goes through loadSingleLyrics, which
 * reuses cached text or starts LyricsGetAsync. setLyrics fills the overlay and pushes a
 * LYRICS_TRACK entry. The back arrow, manageLyricsBack and manageInnerBack either pop that entry
 * and return to the album or leave the back press to the activity.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Entity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cynovo.robotoTextViews.RobotoLightTextView;

public class LyricsFragment extends Fragment {

	/**
	 * Set by the two-argument constructor; when non-null, closing the overlay returns to this
	 * album's track list instead of leaving the fragment.
	 */
	Album actualAlbum;
	/**
	 * The track whose lyrics are shown or requested. It is cleared together with the cached text
	 * when the overlay closes back to the album.
	 */
	Track actualTrack;
	ListView albumList;
	RobotoLightTextView artist;
	RobotoLightTextView title;
	View root;
	RobotoLightTextView lyricsTextView;
	MainActivity activity;
	RelativeLayout singleScroller;
	Storage store = Storage.getInstance();
	private Entity mEntity;
	boolean initiated = false;
	/**
	 * True while the lyrics-not-available dialog is up, so the back handlers treat the overlay as
	 * open.
	 */
	boolean errored = false;
	/**
	 * Cached by setLyrics and cleared together with actualLyrics; loadSingleLyrics fetches again
	 * when either one is null.
	 */
	String actualAuthors;
	String actualLyrics;
	ImageView back;
	LinearLayout fakeAction;
	
	public LyricsFragment() {

	}
	
	/**
	 * Album takes precedence. If albumID is nonzero, trackID is ignored; with both at 0, as with
	 * the no-argument constructor, the view shows neither.
	 */
	public LyricsFragment(int albumID, int trackID) {
		if (albumID != 0) {
			actualAlbum = store.getAlbumMapValue(albumID);
		} else if (trackID != 0) {
			actualTrack = store.getTrackMapValue(trackID);
		}
	}

	public static LyricsFragment getInstance(Entity e) {
		LyricsFragment f = new LyricsFragment();
		f.mEntity = e;
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity; any other activity throws ClassCastException here.
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceStates) {
		super.onCreate(savedInstanceStates);
		// Keeps this instance and its fields across configuration changes, which lets onCreateView
		// restore the album, the track and the cached lyrics.
		setRetainInstance(true);
	}

	@Override
	public void onStart() {

		if (store == null)
			store = Storage.getInstance();
		// Registers this fragment in Storage so other code can reach it through the store.
		store.setLyricsFragment(this);
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lyrics_fragment, container, false);
		if (store == null)
			store = Storage.getInstance();
		
		albumList = (ListView) view.findViewById(R.id.lyrics_album_list);
		singleScroller = (RelativeLayout) view.findViewById(R.id.lyrics_scroller_fragment);
		lyricsTextView = (RobotoLightTextView) view.findViewById(R.id.lyrics_textview);
		title = (RobotoLightTextView) view.findViewById(R.id.title_lyrics);
		artist = (RobotoLightTextView) view.findViewById(R.id.artist_lyrics);
		fakeAction = (LinearLayout) view.findViewById(R.id.titleTap);
		back = (ImageView) view.findViewById(R.id.back_image_lyrics);
		
		// The overlay starts hidden; only setLyrics makes it visible.
		singleScroller.setVisibility(View.GONE);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With ESSENZA_MAIN on top, the arrow acts as the system back button and pops
				// nothing here.
				if (store.getReadOnlyLastActionFromStack().action == StackAction.ESSENZA_MAIN) {
					activity.onBackPressed();
				} else {
					// An open overlay on an album returns to the track list.
					// Otherwise the fragment is removed and its stack entry popped.
					if (singleScroller.getVisibility() == View.VISIBLE) {
						if (actualAlbum != null) {
							singleScroller.setVisibility(View.GONE);
							title.setText(actualAlbum.title);
							artist.setText(actualAlbum.artist);
							actualTrack = null;
							actualAuthors = null;
							actualLyrics = null;
							store.deleteLastActionFromStack();
						} else {
							store.deleteLastActionFromStack();
							activity.removeLyricsFrament();
						}
					} else {
						store.deleteLastActionFromStack();
						activity.removeLyricsFrament();
					}
				}
			}
		});
		
		// Both are set when the view is rebuilt while one of the album's tracks shows its lyrics;
		// the list under them is the album's, as below.
		if (actualTrack != null) {
			// With lyrics cached, this redraws them without a network request.
			loadSingleLyrics(actualTrack);
			if (actualAlbum != null) {
				final Track[] listaTracks = store.getAlbumTracks(actualAlbum.album_id);
				albumList.setAdapter(new TrackAdapter(listaTracks, R.layout.track_lyrics_item, 0, activity, false));
				albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						loadSingleLyrics(listaTracks[position]);
					}
				});
			}
		} else if (actualAlbum != null) {
			title.setText(actualAlbum.title);
			artist.setText(actualAlbum.artist);
			final Track[] listaTracks = store.getAlbumTracks(actualAlbum.album_id);
			albumList.setAdapter(new TrackAdapter(listaTracks, R.layout.track_lyrics_item, 0, activity, false));
			albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					loadSingleLyrics(listaTracks[position]);
				}
			});
		}

		// Swallows clicks so they do not reach the views underneath
		view.findViewById(R.id.dummy_id_589).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		root = view;

		return view;
	}

	private void loadSingleLyrics(final Track track) {
		actualTrack = track;
		title.setText(actualTrack.title);
		artist.setText(actualTrack.artist);
		fakeAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.manageTrackItemClick(track);
			}
		});
		if (actualLyrics == null || actualAuthors == null) {
			(new LyricsGetAsync(track, false, getContext())).execute();
		} else {
			setLyrics(actualLyrics, actualAuthors, track.track_id);
		}
	}
	
	/**
	 * Pushes a LYRICS_TRACK entry for trackID unless the top already is one with the same value:
	 * with LYRICS_TRACK "42" on top, trackID 42 pushes nothing and 43 pushes a new entry. Lyrics
	 * and authors are rendered as HTML, and the authors replace the artist line.
	 */
	public void setLyrics(final String lyrics, String authors, int trackID) {
		if (store == null)
			store = Storage.getInstance();
		// A view rebuilt with the cached text finds its entry already on top.
		StackItem top = store.getReadOnlyLastActionFromStack();
		if (top.action != StackAction.LYRICS_TRACK || !top.value.equals(String.valueOf(trackID)))
			store.addActionToBackStack(StackAction.LYRICS_TRACK, String.valueOf(trackID));
		lyricsTextView.setText(Html.fromHtml(lyrics));
		singleScroller.setVisibility(View.VISIBLE);
		artist.setText(Html.fromHtml(authors));
		actualAuthors = authors;
		actualLyrics = lyrics;
	}

	/**
	 * Sets errored so both back handlers act as if the overlay were open, even though setLyrics
	 * never ran.
	 */
	public void showLyricsNotAvailDialog() {
		LyricsNotAvailDialog lND = new LyricsNotAvailDialog();
		lND.showDialog(getContext());
		errored = true;
	}

	/**
	 * Pushes an entry for the failed track first, so the pop in manageInnerBack removes that entry
	 * rather than an earlier one. With no current track the push throws and is skipped. errored is
	 * cleared only after manageInnerBack has read it.
	 */
	public void dismissedLyricsNotAvailDialog() {
		try {
			store.addActionToBackStack(StackAction.LYRICS_TRACK, String.valueOf(actualTrack.track_id));
		} catch (Exception e) {
			
		}
		manageInnerBack();
		errored = false;
	}

	public void selfKill() {
		activity.removeLyricsFrament();
	}

	/**
	 * Returns true only when it handled the back press by closing the overlay, or the error state,
	 * back to the album. Otherwise it changes nothing and returns false, leaving the back press to
	 * the caller.
	 */
	public boolean manageLyricsBack() {
		
		Log.e("LYRICS","album " + (actualAlbum == null));
		Log.e("LYRICS","track " + (actualTrack == null));
		
		boolean done = false;
		
		if ( (singleScroller.getVisibility() == View.VISIBLE || errored) && actualAlbum != null) {
			singleScroller.setVisibility(View.GONE);
			title.setText(actualAlbum.title);
			artist.setText(actualAlbum.artist);
			actualTrack = null;
			actualAuthors = null;
			actualLyrics = null;
			store.deleteLastActionFromStack();
			done = true;
		}
		
		return done;
		
	}
	
	/**
	 * Takes the same return-to-album step as manageLyricsBack. With no album, or with no overlay
	 * open, it calls the activity's onBackPressed instead of returning a result.
	 */
	public void manageInnerBack() {
		Log.e("LYRICS","album " + (actualAlbum == null));
		Log.e("LYRICS","track " + (actualTrack == null));
		if (singleScroller.getVisibility() == View.VISIBLE || errored) {
			if (actualAlbum != null) {
				singleScroller.setVisibility(View.GONE);
				title.setText(actualAlbum.title);
				artist.setText(actualAlbum.artist);
				actualTrack = null;
				actualAuthors = null;
				actualLyrics = null;
				store.deleteLastActionFromStack();
			} else {
				activity.onBackPressed();
			}
		} else {
			activity.onBackPressed();
		}
	}

}
