/*
 * Lists the top albums, tracks or videos, ranked by plays or by votes, as chosen by kind and how.
 * onCreateView inflates the layout and wires the back arrow to MainActivity.removeTopHits. It then
 * calls loadData, which fetches the matching list from Storage, records a back-stack action, sets
 * the header and builds a TopListAdapter. The fragment registers itself with Storage in onStart,
 * so code holding Storage can call invalidatePlayingTrack to move the playing-track highlight.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Entity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.cynovo.robotoTextViews.RobotoRegularTextView;

public class TopHitsFragment extends Fragment {
	
	/**
	 * Set only by getInstance.
	 */
	private Entity mEntity;
	MainActivity activity;
	ListView hitsList;
	ImageView back;
	RobotoRegularTextView header;
	View root;
	/**
	 * Stays null until loadData gets a non-null list.
	 */
	TopListAdapter topAdapter;
	// A Vote kind
	//Utils.ORDER_BY_LISTENED -> Top Listened/Watched, otherwise Top Voted
	int kind = Vote.TRACK;
	int how = Utils.ORDER_BY_LISTENED;
	
	Storage store = Storage.getInstance();
	
	public TopHitsFragment() {

	}
	
	/**
	 * Rebuilding through the no-argument constructor falls back to TRACK and ORDER_BY_LISTENED.
	 */
	public TopHitsFragment(int kind, int how) {
		super();
		this.kind = kind;
		this.how = how;
	}
	
	/**
	 * Leaves kind and how at their defaults, a list of the most-listened tracks.
	 */
	public static TopHitsFragment getInstance(Entity entity) {
		TopHitsFragment f = new TopHitsFragment();
		f.mEntity = entity;
		return f;
	}
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// The host must be a MainActivity; any other activity fails this cast.
		activity=(MainActivity)a;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Keeps this instance, with its kind and how, across configuration changes.
		setRetainInstance(true);
	}
	
	@Override
	public void onStart() {
		if(store == null) {
			store = Storage.getInstance();
		}
		
		store.setTopHitsFragment(this);
		
		super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		
		view = inflater.inflate(R.layout.top_hits_fragment, container, false);
		
		hitsList = (ListView)view.findViewById(R.id.listview_top_hits);
		back = (ImageView)view.findViewById(R.id.back_image_top_hits);
		
		header = (RobotoRegularTextView)view.findViewById(R.id.title_top_hits);
		
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.removeTopHits();
			}
		});
		
		// Needs hitsList and header, found just above, and the activity set in onAttach, which
		// runs before onCreateView.
		loadData();
		
		root = view;
		
		return view;
	}
	
	public void loadData() {
		TopItem[] items = null;
		// Each call pushes one more back-stack action. For any other kind, items stays null and
		// the header keeps its layout text.
		switch(kind) {
		case Vote.ALBUM:
			if(how == Utils.ORDER_BY_LISTENED) {
				store.addActionToBackStack(StackAction.ALBUM_TOP_LISTENED, "");
				items = store.getTopListenedAlbums(activity);
				header.setText(activity.getResources().getString(R.string.title_top_albums_listened));
			} else {
				store.addActionToBackStack(StackAction.ALBUM_TOP_VOTED, "");
				items = store.getTopVotedAlbums(activity);
				header.setText(activity.getResources().getString(R.string.title_top_albums_voted));
			}
			
			break;
		case Vote.TRACK:
			if(how == Utils.ORDER_BY_LISTENED) {
				store.addActionToBackStack(StackAction.TRACK_TOP_LISTENED, "");
				items = store.getTopListenedTracks(activity);
				header.setText(activity.getResources().getString(R.string.title_top_tracks_listened));
			} else {
				store.addActionToBackStack(StackAction.TRACK_TOP_VOTED, "");
				items = store.getTopVotedTracks(activity);
				header.setText(activity.getResources().getString(R.string.title_top_tracks_voted));
			}
			
			break;
		case Vote.VIDEO:
			if(how == Utils.ORDER_BY_LISTENED) {
				store.addActionToBackStack(StackAction.VIDEO_TOP_WATCHED, "");
				items = store.getTopWatchedVideos(activity);
				header.setText(activity.getResources().getString(R.string.title_top_videos_watched));
			} else {
				store.addActionToBackStack(StackAction.VIDEO_TOP_VOTED, "");
				items = store.getTopVotedVideos(activity);
				header.setText(activity.getResources().getString(R.string.title_top_videos_voted));
			}
			break;
		}
		
		// Stays 0 unless this is a track list and the player service has a current track.
		int playing = 0;
		if(kind == Vote.TRACK && store.getPlayerService() != null && store.getPlayerService().getTrack() != null) {
			playing = store.getPlayerService().getTrack().track_id;
		}
		
		// When items is null, topAdapter keeps its earlier value, which is null on the first load,
		// and setAdapter(null) leaves the list empty.
		if(items != null) {
			topAdapter = new TopListAdapter(items, R.layout.top_hits_item, playing, activity);
		}
		
		hitsList.setAdapter(topAdapter);
		
		
		hitsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The casts expect getItem to return the Album, Track or Video that matches kind.
				switch(kind) {
				case Vote.ALBUM:
					activity.gotoSingleAlbum((Album) topAdapter.getItem(position));
					break;
				case Vote.TRACK:
					// A tap starts a new player only when none exists or the current one is
					// reduced; with a full-size player the tap is ignored.
					if(store.getPlayerFragment() != null) {
						if(store.getPlayerFragment().isReduced()) {
							activity.buildNewAlbumPlayer((Track) topAdapter.getItem(position));
						}
					} else {
						activity.buildNewAlbumPlayer((Track) topAdapter.getItem(position));
					}
					break;
				case Vote.VIDEO:					
					activity.openSingleVideo((Video) topAdapter.getItem(position));
					break;
				}
				
			}
		});
	}
	
	public boolean manageTopHitsBack(){
		// Always false, so this fragment never handles a back press itself.
		return false; 
	}
	
	/*
	 * Refreshes the highlighted playing track in the list
	 */
	public void invalidatePlayingTrack() {
		// Only track lists show a playing highlight; for other kinds this does nothing.
		if(kind == Vote.TRACK) {
			int playing = 0;
			if(store.getPlayerService() != null && store.getPlayerService().getTrack() != null) {
				playing = store.getPlayerService().getTrack().track_id;
			}
			
			if(topAdapter != null) {
				topAdapter.newPlaying(playing);
				// Makes the list redraw its rows with the new playing id.
				topAdapter.notifyDataSetInvalidated();;
			}
		}		
	}
}
