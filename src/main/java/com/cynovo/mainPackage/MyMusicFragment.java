/*
 * Shows the user's own tracks in a list with three sort orders, plus a search mode with saved
 * searches, and opens a player for any picked track through MainActivity. Track data, the playing
 * track and the search history all come from the Storage singleton, and onStart registers the
 * fragment there. Search mode swaps the baseFake header for the searchFake header and shows
 * searchList. Each typed change starts a SearchMyMusicAsynch, setSearchAdapter installs a results
 * adapter, and reloadSearches fills the list from history. Saved searches are strings of the form
 * name%type%id.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.content.Entity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyMusicFragment extends Fragment {

	private Entity mEntity;
	/**
	 * Set in onAttach by casting the host, so the fragment works only inside a MainActivity; any
	 * other host throws ClassCastException.
	 */
	MainActivity activity;
	Storage store = Storage.getInstance();
	ListView tracksList;
	MyTracksAdapter mytrackAdapter;
	RelativeLayout baseFake;
	RelativeLayout searchFake;
	ListView searchList;
	EditText search_field;
	String search_query = "";
	/**
	 * Survives activity recreation through setRetainInstance, so onCreateView can restore the
	 * search header; set true by the search button and false by back and by item picks.
	 */
	boolean searchIsOn = false;
	/**
	 * 0 is title, 1 album, 2 added order; set by the sort methods and read by invalidateList to
	 * rebuild in the same order.
	 */
	int sortType = 0;
	View root;

	public MyMusicFragment() {
		// Required empty public constructor
	}
	public static MyMusicFragment getInstance(Entity entity) {
		MyMusicFragment fragment = new MyMusicFragment();
		fragment.mEntity = entity;
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = ((MainActivity)activity);

	}
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		// The fragment object and its fields outlive a configuration change, while the views are
		// rebuilt in onCreateView.
		setRetainInstance(true);
	}

	@Override
	public void onStart() {
		// Registers this instance each time it starts, so other code can reach it through Storage.
		if (store == null) store = Storage.getInstance();
		store.setMyMusicFragment(this);
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View view = inflater.inflate(R.layout.my_tracks_fragment, container, false);
		tracksList = (ListView)view.findViewById(R.id.listview_my_music);
		baseFake = (RelativeLayout)view.findViewById(R.id.baseFakeMyMusic);
		searchFake = (RelativeLayout)view.findViewById(R.id.searchFakeMy);
		search_field = (EditText)view.findViewById(R.id.search_field_my_music);
		searchList = (ListView)view.findViewById(R.id.search_list_my_music);
		ImageView tre_lines = (ImageView)view.findViewById(R.id.tre_lines_my);
		ImageView tre_dots = (ImageView)view.findViewById(R.id.tre_dots_my);
		ImageView search = (ImageView)view.findViewById(R.id.search_my);
		ImageView crossSearch = (ImageView)view.findViewById(R.id.cross_field_my_music);
		ImageView backSearch = (ImageView)view.findViewById(R.id.back_image_my_search);

		// Restores whichever header matches the retained searchIsOn flag; the new searchList gets
		// rows only from later search actions.
		if(searchIsOn){
			searchList.setVisibility(View.VISIBLE);
			searchFake.setVisibility(View.VISIBLE);
			baseFake.setVisibility(View.GONE);
		}
		else{
			searchList.setVisibility(View.GONE);
			baseFake.setVisibility(View.VISIBLE);
			searchFake.setVisibility(View.GONE);
		}

		tre_lines.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.openDrawer();

			}
		});

		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchFake.setVisibility(View.VISIBLE);
				baseFake.setVisibility(View.GONE);
				searchList.setVisibility(View.VISIBLE);
				// setText fires the text watcher, which skips empty text, so no search starts;
				// reloadSearches then shows the saved history instead.
				search_field.setText("");
				reloadSearches();
				searchIsOn = true;
				if (search_field != null) {
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
				search_field.requestFocus();

			}
		});
		crossSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing starts no search, since the watcher skips empty text, so the list keeps
				// its current rows.
				search_field.setText("");				
			}
		});

		backSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {				
				// undoSearch only hides views and the keyboard; the flag is cleared here.
				undoSearch();
				searchIsOn = false;
			}
		});

		search_field.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.e("CHANGED", "START:" + System.currentTimeMillis());
				// Each non-empty change starts its own SearchMyMusicAsynch, and earlier tasks are
				// not cancelled.
				if(!search_field.getText().toString().equals("")){
					search_query = search_field.getText().toString();
					new SearchMyMusicAsynch(search_query, activity).execute();
				}
				Log.e("CHANGED", "STOP:" + System.currentTimeMillis());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		search_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The IME search key only hides the keyboard; returning true consumes that action,
				// and any other action is left to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (search_field != null) {
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(search_field.getWindowToken(), 0);
					}
					handled = true;
				}
				return handled;
			}
		});

		tre_dots.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SortMyMusicDialog diag = new SortMyMusicDialog(MyMusicFragment.this);
				diag.showDialog(activity);				
			}
		});

		// Stays 0 when the player service or its track is null; otherwise the playing track's id
		// goes to the adapter.
		int playing = 0;
		if(store.getPlayerService()!=null && store.getPlayerService().getTrack()!=null){
			playing = store.getPlayerService().getTrack().track_id;
		}
		// The view always starts in title order, whatever sortType holds.
		mytrackAdapter = new MyTracksAdapter(store.getMyTracksSortedTitle(activity), R.layout.my_music_item, playing, activity);
		tracksList.setAdapter(null);
		tracksList.setAdapter(mytrackAdapter);
		tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Reads mytrackAdapter at click time, so it follows whichever adapter the sort
				// methods installed last.
				activity.buildNewMyMusicPlayer((Track)mytrackAdapter.getItem(arg2));
			}
		});


		root = view;
		return view;
	}

	/**
	 * Shows search results and sets their click handling: every pick is saved to history, and only
	 * rows with a non-zero type close search and open the player for the track with that id.
	 */
	public void setSearchAdapter(final SearchAdapter adapter){		
		searchList.setVisibility(View.VISIBLE);		
		searchList.setAdapter(adapter);
		searchList.setScrollingCacheEnabled(false);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// Stored entries are encoded as name%type%id; reloadSearches reads the type and id
				// from the end, so a name may contain %.
				store.addToMyMusicSearches((String)adapter.getItem(arg2)+"%"+adapter.getType(arg2)+"%"+adapter.getId(arg2), activity);
				Log.e("SEARCH", "ID: " + adapter.getId(arg2));
				searchIsOn = false;
				// A type 0 row is only saved; the search header stays up although searchIsOn is
				// cleared.
				if(adapter.getType(arg2)!=0){
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search_field.getWindowToken(), 0);
					undoSearch();
					activity.buildNewMyMusicPlayer(store.getTrackMapValue(adapter.getId(arg2)));
				}

			}
		});
	}

	/**
	 * Fills searchList with the saved searches, each parsed from name%type%id, plus a final
	 * delete-all row when there is any history. Example: "50%Off%1%42" gives name "50%Off", type 1
	 * and id 42, since the name ends before the second-to-last %.
	 */
	public void reloadSearches(){

		Log.e("RELOAD", "START"+System.currentTimeMillis());

		String[] names;
		int[] ids;
		int[] types;

		String[] olds = store.getMyMusicSearches(activity);

		// With history, the arrays get one slot more than olds, for the delete-all row filled in
		// after the loop.
		if(olds.length>0){
			names = new String[olds.length+1];
			ids = new int[olds.length+1];
			types = new int[olds.length+1];
			for(int h = 0; h<olds.length; h++){
				// The type and id are the last two parts; the name, which may hold %, is the rest.
				String[] splitted = olds[h].split("%");
				names[h] = olds[h].substring(0, olds[h].lastIndexOf("%", olds[h].lastIndexOf("%") - 1));
				ids[h] = Integer.parseInt(splitted[splitted.length - 1]);
				types[h] = Integer.parseInt(splitted[splitted.length - 2]);
				Log.e("OLDS", names[h]+" " + ids[h]+" " + types[h]);
			}
			ids[ids.length-1] = -1;
			names[names.length-1] = getResources().getString(R.string.delete_all_searches);
			types[types.length-1] = 0;
		}
		else{
			// Reached only when olds is empty, so these arrays are empty and the loop does
			// nothing.
			names = new String[olds.length];
			ids = new int[olds.length];
			types = new int[olds.length];
			for(int h = 0; h<olds.length; h++){
				names[h] = olds[h];
				ids[h] = 0;
				types[h] = 0;
			}
		}
		
		// Final copy so the click listener can find the delete-all label in the last slot.
		final String[] names2 = names;
		final SearchAdapter adps = new SearchAdapter(names, ids, types, false, R.layout.search_item, activity, activity);
		Log.d("SEARCH", "Searches loader");
		searchList.setAdapter(adps);
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Log.e("OLDS", ((String)adps.getItem(arg2))+" " + names2[names2.length-1]);
				undoSearch();
				searchIsOn = false;
				// The delete-all row is matched by text against the last name, so a saved name
				// equal to that label also clears history; clearing then reloads the list.
				if(((String)adps.getItem(arg2)).equals(names2[names2.length-1])){
					store.removeAllFromMyMusicSearches(activity);
					reloadSearches();
				}
				else{
					// A picked history row is saved again in the same name%type%id form before its
					// track opens.
					store.addToMyMusicSearches((String)adps.getItem(arg2)+"%"+adps.getType(arg2)+"%"+adps.getId(arg2), activity);
					activity.buildNewMyMusicPlayer(store.getTrackMapValue(adps.getId(arg2)));
				}
			}
		});
		Log.e("RELOAD", "DONE" + System.currentTimeMillis());

	}

	/**
	 * Rebuilds the track adapter in the order named by sortType, with the current playing track
	 * id; a sortType outside 0 to 2 keeps the old adapter.
	 */
	public void invalidateList(){
		Log.e("MYMUSIC", "invalidated");
		int playing = 0;
		if(store.getPlayerService()!=null && store.getPlayerService().getTrack()!=null){
			playing = store.getPlayerService().getTrack().track_id;
		}
		Log.e("MYMUSIC", "Sorting: "+sortType);
		switch (sortType) {
		case 0:
			mytrackAdapter = new MyTracksAdapter(store.getMyTracksSortedTitle(activity), R.layout.my_music_item, playing, activity);
			Log.e("MYMUSIC", "Sorted 0");
			break;
		case 1:
			mytrackAdapter = new MyTracksAdapter(store.getMyTracksSortedAlbum(activity), R.layout.my_music_item, playing, activity);
			Log.e("MYMUSIC", "Sorted 1");
			break;
		case 2:
			mytrackAdapter = new MyTracksAdapter(store.getMyTracksSortedAdded(activity), R.layout.my_music_item, playing, activity);
			Log.e("MYMUSIC", "Sorted 2");
			break;

		default:
			break;
		}
		
		// No new click listener is needed, because the existing one reads mytrackAdapter when
		// clicked.
		tracksList.setAdapter(mytrackAdapter);		
	}

	/**
	 * Each sort method stores its sortType first, so later invalidateList calls keep the order,
	 * then installs a fresh adapter and click listener.
	 */
	public void sortTitle(){
		int playing = 0;
		sortType = 0;
		if(store.getPlayerService()!=null && store.getPlayerService().getTrack()!=null){
			playing = store.getPlayerService().getTrack().track_id;
		}
		mytrackAdapter = new MyTracksAdapter(store.getMyTracksSortedTitle(activity), R.layout.my_music_item, playing, activity);
		tracksList.setAdapter(mytrackAdapter);
		tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				activity.buildNewMyMusicPlayer((Track)mytrackAdapter.getItem(arg2));
				
			}
		});
	}
	
	/**
	 * Same steps as sortTitle, with album order and sortType 1.
	 */
	public void sortAlbum(){
		Log.e("MYMUSIC", "Album Sort");
		int playing = 0;
		sortType = 1;
		if(store.getPlayerService()!=null && store.getPlayerService().getTrack()!=null){
			playing = store.getPlayerService().getTrack().track_id;
		}
		mytrackAdapter = new MyTracksAdapter(store.getMyTracksSortedAlbum(activity), R.layout.my_music_item, playing, activity);
		tracksList.setAdapter(mytrackAdapter);
		
		tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				activity.buildNewMyMusicPlayer((Track)mytrackAdapter.getItem(arg2));
				
			}
		});
	}
	
	/**
	 * Same steps as sortTitle, with added order and sortType 2.
	 */
	public void sortAdded(){
		int playing = 0;
		sortType = 2;
		if(store.getPlayerService()!=null && store.getPlayerService().getTrack()!=null){
			playing = store.getPlayerService().getTrack().track_id;
		}		
		mytrackAdapter = new MyTracksAdapter(store.getMyTracksSortedAdded(activity), R.layout.my_music_item, playing, activity);
		tracksList.setAdapter(mytrackAdapter);
		
		tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				activity.buildNewMyMusicPlayer((Track)mytrackAdapter.getItem(arg2));
				
			}
		});
	}
	
	/**
	 * Back handling: returns true and leaves search when the search header is showing, and false
	 * otherwise so the caller handles back.
	 */
	public boolean manageMyMusicBack(){
		boolean handled = false;
		if(searchFake.getVisibility() == View.VISIBLE){
			undoSearch();
			searchIsOn = false;
			handled = true;					
		}		
		return handled;
	}
	
	/**
	 * Restores the track list header and hides the keyboard; it leaves the field text and
	 * searchIsOn unchanged, so callers clear the flag themselves.
	 */
	private void undoSearch(){
		baseFake.setVisibility(View.VISIBLE);
		searchFake.setVisibility(View.GONE);
		searchList.setVisibility(View.GONE);
		if(search_field != null){
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search_field.getWindowToken(), 0);
		}	
	}

}
