/*
 * Shows either the list of tours or the detail of one tour inside the same view, by switching
 * homeLayout and singleTourLayout. The tour being shown is mirrored into Storage through
 * setActualSingleTour. onCreateView, onStart and onResume read it back to reopen the detail, and
 * loadTourHome clears it. The detail wires buttons for tickets, map, share and a calendar alarm.
 * The alarm dialogs report back through dismissedImpostaAlarmDialog, setTourAdded and
 * setTourRemoved. The fragment registers itself in Storage on construction and on start. Any
 * method that touches views needs onCreateView to have run first.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Entity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ToursFragment extends Fragment {
	
	MainActivity activity;
	Tour actualTour;
	Storage store = Storage.getInstance();
	
	TourAdapter tourAdapter;
	
	View root;
	
	ListView toursList;
	ImageView treLines;
	InterstitialAd interstitialAd;
	
	RelativeLayout homeLayout;
	
	RelativeLayout singleTourLayout, buyTicket, showMap, share, addCalendar;
	
	RobotoMediumTextView bigSingleWhen;
	RobotoLightTextView bigSingleWhere;
	
	RobotoRegularTextView addCalendarText;
	ImageView singleBack;
	ImageView addCalendarImage;

	RobotoLightTextView tourInfo;
	AdView adView;
	AdRequest adRequest, adRequestBanner;
	
	public ToursFragment() {
		store.setToursFragment(this);
	}
	
	/**
	 * Keeps the given tour and clears the stored one; onCreateView then opens this tour's detail.
	 */
	public ToursFragment(Tour actualTour) {
		this.actualTour=actualTour;
		store.setActualSingleTour(null);
		store.setToursFragment(this);
	}
	
	private Entity mEntity;
	
	public static ToursFragment getInstance(Entity entity) {
		ToursFragment tf = new ToursFragment();
		tf.mEntity=entity;
		return tf;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes this fragment usable only inside MainActivity. onCreateView needs this
		// field already set for the ads setup and the click handlers.
		this.activity=(MainActivity)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
	}
	
	@Override
	public void onStart() {
		// Reopens the stored tour if one was being shown, otherwise the list.
		if (store.getActualSingleTour()!=null) {
			actualTour=store.getActualSingleTour();
			loadSingleTour(actualTour);
		} else {
			loadTourHome();
		}
		store.setToursFragment(this);
		
		adRequestBanner  = new AdRequest.Builder().build();

		if (adView!=null) {
			Log.e("VIDEO","Loading adView");
            // The banner request is posted to run on this thread 500 ms later, through a final
            // copy of adView captured by the Runnable.
            Handler handler = new Handler();
            final AdView adviewPointer = adView;
            handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adviewPointer.loadAd(adRequestBanner);
				}
			},500);
		} else {
			Log.e("VIDEO","Not Loading adView");
		}
		super.onStart();
	}
	
	@Override
	public void onResume() {
		if (store.getActualSingleTour()!=null) {
			actualTour = store.getActualSingleTour();
			loadSingleTour(actualTour);
		} else {
			loadTourHome();
		}
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tours_fragment, container,false);
		treLines = (ImageView)view.findViewById(R.id.tre_lines_tour);
		toursList = (ListView)view.findViewById(R.id.listview_tours);
		homeLayout = (RelativeLayout)view.findViewById(R.id.home_tour_layout);
		singleTourLayout = (RelativeLayout)view.findViewById(R.id.single_tour_layout);
		bigSingleWhen = (RobotoMediumTextView)view.findViewById(R.id.single_tour_when);
		bigSingleWhere = (RobotoLightTextView)view.findViewById(R.id.single_tour_where);
		tourInfo = (RobotoLightTextView)view.findViewById(R.id.tour_textview);
		addCalendar = (RelativeLayout)view.findViewById(R.id.dummy_bar_3);
		showMap = (RelativeLayout)view.findViewById(R.id.dummy_bar_2);
		share = (RelativeLayout)view.findViewById(R.id.dummy_bar_4);
		buyTicket = (RelativeLayout)view.findViewById(R.id.buy_ticket_layout);
		addCalendarImage = (ImageView)view.findViewById(R.id.dummy_id_3);
		singleBack = (ImageView)view.findViewById(R.id.back_image_single_tour);
		addCalendarText = (RobotoRegularTextView)view.findViewById(R.id.dummy_text_45);
		adView = (AdView)view.findViewById(R.id.adViewTour);

		MobileAds.initialize(activity,activity.getResources().getString(R.string.admob_app_id));

		treLines.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				activity.openDrawer();
			}
		});

		// The list is built first; the stored or constructor-given tour, if any, then replaces it
		// with the detail.
		loadTourHome();

		singleBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				actualTour = null;
				loadTourHome();
			}
		});
		root=view;
		if (store.getActualSingleTour()!=null) {
			actualTour=store.getActualSingleTour();
			loadSingleTour(actualTour);
		}
		if (actualTour!=null) loadSingleTour(actualTour);
		return view;
	}
	
	public boolean manageTourBack() {
		// Returns true, and goes back to the list, only while the detail is visible. It returns
		// false otherwise, including before the view exists, so a caller can tell whether the back
		// press was handled.
		if (singleTourLayout!=null) if (singleTourLayout.getVisibility()==View.VISIBLE) {
			actualTour = null;
			loadTourHome();
			return true;
		}
		return false;
	}
	
	public void loadSingleTour (final Tour t) {
		actualTour=t;
		singleBack.setVisibility(View.VISIBLE);
		treLines.setVisibility(View.GONE);
		// Each call pushes a TOUR_SINGLE entry keyed by the tour id and starts a new info load for
		// this tour.
		store.addActionToBackStack(StackAction.TOUR_SINGLE, String.valueOf(t.tour_id));
		
		new LoadTourInfoAsynch(t,activity).execute();
		
		final Tour finalTour = t;

        store.setActualSingleTour(t);

        singleTourLayout.setVisibility(View.VISIBLE);
		// The calendar button's action is chosen from added at load time: remove the alarm if
		// already added, set one if not. setTourAdded and setTourRemoved rewire it later without
		// reloading.
		if (finalTour.added) {
			addCalendarText.setText(activity.getResources().getString(R.string.event_added_to_calendar));
			addCalendarImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.added_circular_tour));

			addCalendar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new UnsetNotificationTourDialog(finalTour.tour_id).showDialog(activity);
				}
			});
		} else {
			addCalendarText.setText(activity.getResources().getString(R.string.add_event_to_calendar));
			addCalendarImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.add_circular_tour));
			addCalendar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// symbolDate and time are joined as "dd/MM/yyyy HH:mm". If they don't match,
					// the error is only printed and no dialog opens.
					SimpleDateFormat from = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					try {
						Date dt  = from.parse(finalTour.symbolDate+" "+finalTour.time);
						Log.e("DATER",finalTour.symbolDate+" "+finalTour.time);
						SetAlarmTourDialog setAlarm = new SetAlarmTourDialog(dt, ToursFragment.this, finalTour);
						setAlarm.showDialog(activity);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			});
		}
		bigSingleWhen.setText(finalTour.fullDate);
		bigSingleWhere.setText(finalTour.whereB);
		
		((RobotoRegularTextView)root.findViewById(R.id.lower_bar_when)).setText(finalTour.shortDate+" - "+activity.getResources().getString(R.string.ora_text)+" "+finalTour.time);
		
		
		buyTicket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse("http://"+finalTour.buyTicketPath));
		        startActivity(i);
			}
		});
		showMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// whereB is used as the map search text, and the intent is aimed at the Google
				// Maps app package.
				Uri gmmIntentUri = Uri.parse("geo:0,0?q="+finalTour.whereB);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setPackage("com.google.android.apps.maps");
				startActivity(mapIntent);
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Tour");
				// Shares a plain-text link ending in the tour id, through a system chooser.
				shareIntent.putExtra(Intent.EXTRA_TEXT, "https://share.example/share/artist/tour/"+finalTour.tour_id);
				startActivity(Intent.createChooser(shareIntent, "Condividi il tour"));
			}
		});
	}
	
	public void dismissedImpostaAlarmDialog (boolean setted, int day, int month, int year, int hour, int minute, Tour t) {
		// Nothing is sent unless the dialog confirmed. Parts are joined without zero padding, so
		// hour 9 and minute 5 become "h9:5".
		if (setted) {
			Log.e("TOUR",year+"-"+month+"-"+day+"h"+hour+":"+minute+"tour:"+t.tour_id);
			store.sendSetTourNotification(t.tour_id, year+"-"+month+"-"+day+"h"+hour+":"+minute, activity);
		}
	}
	
	/**
	 * Only the button changes here; the tour_id passed in is captured for the remove dialog.
	 */
	public void setTourAdded (final int tour_id) {
		addCalendarText.setText(activity.getResources().getString(R.string.event_added_to_calendar));
		addCalendarImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.added_circular_tour));
		addCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new UnsetNotificationTourDialog(tour_id).showDialog(activity);
			}
		});
	}
	
	public void setTourRemoved (int tourID) {
		// The tour is fetched again from Storage by id, so the new set-alarm action uses its
		// stored date and time.
		final Tour finalTour = store.getTourById(tourID,activity);
		
		addCalendarText.setText(activity.getResources().getString(R.string.add_event_to_calendar));
		addCalendarImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.add_circular_tour));
		addCalendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleDateFormat from = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				try {
					Date dt  = from.parse(finalTour.symbolDate+" "+finalTour.time);
					Log.e("DATER",finalTour.symbolDate+" "+finalTour.time);
					SetAlarmTourDialog setAlarm = new SetAlarmTourDialog(dt, ToursFragment.this, finalTour);
					setAlarm.showDialog(activity);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void loadTourHome() {
		homeLayout.setVisibility(View.VISIBLE);
		singleTourLayout.setVisibility(View.GONE);
		treLines.setVisibility(View.VISIBLE);
		singleBack.setVisibility(View.GONE);
		store.setActualSingleTour(null);
		
		// The adapter is rebuilt from Storage's current tours on every call, so the list reflects
		// them each time home is shown.
		tourAdapter = new TourAdapter(store.getTours(), R.layout.tour_item, activity, this);
		toursList.setAdapter(tourAdapter);
		toursList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clicked, int position, long id) {
				loadSingleTour((Tour)tourAdapter.getItem(position));
			}
		});
	}
	
	public void setTourInfo (String info) {
		if (tourInfo!=null) {
			// info is rendered as HTML. If the field is still null, the view is looked up in root,
			// and nothing happens before the view exists.
			tourInfo.setText(Html.fromHtml(info));
		}
		else if (root!=null) {
			tourInfo = (RobotoLightTextView)root.findViewById(R.id.tour_textview);	
			if (tourInfo!=null) tourInfo.setText(Html.fromHtml(info));
		}
	}
	
}
