/*
 * Drives a screen for the most recently opened album: a title and five tiles that open the album,
 * its lyrics, an eCard composer or a wallpaper picker, plus a control that opens the drawer. The
 * wallpaper panel steps through numbered wallpaper paths from Storage. On confirm, it centres the
 * chosen image on a blank canvas of the size WallpaperManager asks for. The eCard flow is three
 * stacked panels: pick a card, type text and choose a colour, then preview a bitmap rendered by
 * drawTextToBitmap and share it, uploading first when no URL exists yet. Panel state lives in
 * fields shared by the click handlers, manageLastAlbumBack and onStart/onResume, which clear it
 * after a share.
 */
package com.cynovo.mainPackage;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Entity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class LastAlbumFragment extends Fragment {
	View root;
	/**
	 * The Storage singleton, fetched again in onCreateView and in some handlers.
	 */
	Storage store = Storage.getInstance();
	RelativeLayout item1, item2, item3, item4, item5;
	RelativeLayout wallpaperLayout;
	RelativeLayout ecard_step1_layout, ecard_step2_layout, ecard_step3_layout;
	ImageView wallpaperViewer;
	ListView ecardsList;
	/**
	 * actualWallpaper is the 1-based id of the wallpaper on show; it starts at 1 and only rests on
	 * ids for which getWallpaperPathById returns a path. actualSharing holds the card_id of the
	 * picked eCard and is reported when a share is logged.
	 */
	int actualWallpaper = 1, actualSharing = 0;
	/**
	 * Set by shareEcard and cleared by onStart or onResume once they have logged the share.
	 */
	boolean isSharing = false;
	/**
	 * baseBitmap is the picked card image without text, kept so previews can be redrawn;
	 * actualPreviewEcard is the rendered card with text and hashtag, the bitmap the share button
	 * uploads.
	 */
	Bitmap actualPreviewEcard, baseBitmap;
	/**
	 * Null until shareEcard receives a URL; while null, the share button uploads instead of
	 * sharing.
	 */
	String actualEcardUrl;
	Ecard[] ecards;
	/**
	 * Indices 0 to 3 match the color0 to color3 buttons; selectedColor picks the entry used for
	 * the typed text and for the rendered eCard text.
	 */
	String[] colors = {"#FFFFFF", "#000000", "#00FF00", "#0000FF"}; // bianco, nero, verde, blu
	int selectedColor = 0;
	MainActivity activity;
	Album lastAlbum;
	RelativeLayout treLines;
	EditText ecard_edittext;
	private Entity mEntity;

	/**
	 * Fragments need a public no-argument constructor to be recreated; activity is filled in here
	 * only if getActivity already returns one, otherwise onAttach sets it.
	 */
	public LastAlbumFragment () {
		store = Storage.getInstance();
		activity = (MainActivity) this.getActivity();
		if (activity != null)
			lastAlbum = store.getAlbumMapValue(store.getLastAlbumID(activity), activity);
	}

	@SuppressLint("ValidFragment")
	public LastAlbumFragment (MainActivity a) {
		lastAlbum = store.getAlbumMapValue(store.getLastAlbumID(a), a);
	}

	/**
	 * Builds through the no-argument constructor and keeps the entity in mEntity.
	 */
	public static LastAlbumFragment getInstance(Entity e) {
		LastAlbumFragment galleryFragment = new LastAlbumFragment();
		galleryFragment.mEntity = e;
		return galleryFragment;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Every later MainActivity call in this class goes through this field, so it must be set
		// before the view's handlers run.
		this.activity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e ("LAST", "Frag created");
		super.onCreate(savedInstanceState);
		// retain this fragment
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle savedInstanceState) {
		// layout de notre fragment
		Log.e("LAST", "View created");
		View view = _inflater.inflate(R.layout.last_album_fragment, _container, false);

		store = Storage.getInstance();

		// lastAlbum is still null when the no-argument constructor ran before attach, so it is
		// loaded here from the attached activity.
		if (lastAlbum == null)
			lastAlbum = store.getAlbumMapValue(store.getLastAlbumID(activity), activity);

		treLines = (RelativeLayout) view.findViewById(R.id.dummy_tre_lines_essenza);
		wallpaperLayout = (RelativeLayout) view.findViewById(R.id.wallpapers_layout);
		ecard_step1_layout = (RelativeLayout) view.findViewById(R.id.ecard_step1_layout);
		ecard_step2_layout = (RelativeLayout) view.findViewById(R.id.ecard_step2_layout);
		ecard_step3_layout = (RelativeLayout) view.findViewById(R.id.ecard_step3_layout);
		ecard_edittext = (EditText) view.findViewById(R.id.ecard_edittext);
		wallpaperViewer = (ImageView) view.findViewById(R.id.current_wallpaper);
		ecardsList = (ListView) view.findViewById(R.id.listview_ecard_pick);

		// If lastAlbum is still null, reading its title throws; the catch logs it and the view is
		// built without a title.
		try {
			RobotoRegularTextView title = (RobotoRegularTextView) view.findViewById(R.id.dummy_last_album_title);
			title.setText(lastAlbum.title);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LAST", "Exception: " + e.toString());
		}

		item1 = (RelativeLayout) view.findViewById(R.id.item_1);
		item2 = (RelativeLayout) view.findViewById(R.id.item_2);
		item3 = (RelativeLayout) view.findViewById(R.id.item_3);
		item4 = (RelativeLayout) view.findViewById(R.id.item_4);
		item5 = (RelativeLayout) view.findViewById(R.id.item_5);

		treLines.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openDrawer();
			}
		});

		item5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pushes the lyrics action with the album id onto Storage's back stack before
				// switching views.
				store.addActionToBackStack(StackAction.LYRICS_ALBUM, String.valueOf(lastAlbum.album_id));
				activity.loadLyrics(lastAlbum, null);
			}
		});

		item4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Activity and album are re-read at click time rather than taken from the fields;
				// an exception from gotoSingleAlbum is only printed.
				activity = (MainActivity)LastAlbumFragment.this.getActivity();
				store = Storage.getInstance();
				if (lastAlbum == null)
					lastAlbum = store.getAlbumMapValue(store.getLastAlbumID(activity), activity);
				try {
					activity.gotoSingleAlbum(lastAlbum);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		item3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The eCard tile starts the three-panel flow at the card list.
				loadEcardsBase ();
			}
		});

		item2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the panel on the current index, so reopening it shows the last wallpaper
				// browsed.
				wallpaperLayout.setVisibility(View.VISIBLE);
				Glide.with(activity).load(store.getWallpaperPathById(actualWallpaper)).placeholder(R.drawable.wallpaper_placeholder).into(wallpaperViewer);
			}
		});

		item1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity = (MainActivity)LastAlbumFragment.this.getActivity();
				store = Storage.getInstance();
				if (lastAlbum == null)
					lastAlbum = store.getAlbumMapValue(store.getLastAlbumID(activity), activity);
				try {
					activity.gotoSingleAlbum(lastAlbum);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ImageView share = (ImageView) view.findViewById(R.id.ecard_preview_thumb_up);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until a preview exists. While there is no URL, the bitmap goes
				// to UploadNewEcardAsync together with this fragment; once actualEcardUrl is set,
				// taps share that URL directly.
				if (actualPreviewEcard != null) {
					if (actualEcardUrl == null) {
						new UploadNewEcardAsync(actualPreviewEcard, LastAlbumFragment.this, activity).execute();
					} else {
						shareEcard(actualEcardUrl);
					}
				}
			}
		});

		ImageView leftWall = (ImageView) view.findViewById(R.id.prev_wallpaper);
		leftWall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Steps back only above id 1; if the lower id has no path the decrement is undone,
				// so the index never rests on an id without a wallpaper.
				if (actualWallpaper > 1) {
					actualWallpaper--;
					if (store.getWallpaperPathById(actualWallpaper) != null)
						Glide.with(activity).load(store.getWallpaperPathById(actualWallpaper)).placeholder(R.drawable.wallpaper_placeholder).into(wallpaperViewer);
					else
						actualWallpaper++;
				}
			}
		});

		ImageView rightWall = (ImageView) view.findViewById(R.id.next_wallpaper);
		rightWall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No upper bound is known here, so the index is advanced and restored when Storage
				// returns no path, e.g. at 7 with no id 8 it goes to 8 and back to 7.
				actualWallpaper++;
				if (store.getWallpaperPathById(actualWallpaper) != null)
					Glide.with(activity).load(store.getWallpaperPathById(actualWallpaper)).placeholder(R.drawable.wallpaper_placeholder).into(wallpaperViewer);
				else
					actualWallpaper--;
			}
		});

		// Swipes mirror the arrow buttons: a right swipe shows the previous wallpaper, a left
		// swipe the next.
		wallpaperViewer.setOnTouchListener(new OnSwipeTouchListener(activity) {
			public void onSwipeRight() {
				if (actualWallpaper > 1) {
					actualWallpaper--;
					if (store.getWallpaperPathById(actualWallpaper) != null)
						Glide.with(activity).load(store.getWallpaperPathById(actualWallpaper)).placeholder(R.drawable.wallpaper_placeholder).into(wallpaperViewer);
					else
						actualWallpaper++;
				}
			}

			public void onSwipeLeft() {
				actualWallpaper++;
				if (store.getWallpaperPathById(actualWallpaper) != null)
					Glide.with(activity).load(store.getWallpaperPathById(actualWallpaper)).placeholder(R.drawable.wallpaper_placeholder).into(wallpaperViewer);
				else
					actualWallpaper--;
			}
		});

		RobotoLightTextView setWall = (RobotoLightTextView) view.findViewById(R.id.wallpaper_set_text);
		setWall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Loads the full image as a Bitmap rather than reusing what the viewer displays.
				Glide.with(activity).load(
						store.getWallpaperPathById(actualWallpaper)
				).asBitmap().into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resourceReal, GlideAnimation<? super Bitmap> glideAnimation) {
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
						try {
							Bitmap resource = resourceReal.copy(Bitmap.Config.ARGB_8888, false);
							// A new ARGB_8888 bitmap starts transparent, so the parts of the
							// desired wallpaper area the image does not cover stay transparent.
							Bitmap newWallpaper = createNewBitmap(wallpaperManager.getDesiredMinimumWidth(), wallpaperManager.getDesiredMinimumHeight());
							Log.e("WALL", "W: " + wallpaperManager.getDesiredMinimumWidth() + " H: " + wallpaperManager.getDesiredMinimumHeight());
							Bitmap resize = resource.copy(Bitmap.Config.ARGB_8888, true);
							// Images more than 50 px taller than the desired height are scaled to
							// the desired width, keeping their ratio, then centred so only a
							// middle band shows; e.g. a 1080x2400 image with a desired 2160x1920
							// has ratio 0.5, becomes 2160x4800 and is drawn 1440 px above the top.
							// Other images are centred unscaled.
							if (resize.getHeight() - 50 > wallpaperManager.getDesiredMinimumHeight()) {
								double ratio = (double) resize.getWidth() / wallpaperManager.getDesiredMinimumWidth();
								Bitmap scaled = Bitmap.createScaledBitmap(resize, wallpaperManager.getDesiredMinimumWidth(), (int) (resize.getHeight() / ratio), false);
								Log.e("WALL", "Rescaled to W: " + scaled.getWidth() + " H: " + scaled.getHeight());
								Bitmap finalBitmap = overlayIntoCentre(newWallpaper, scaled);
								wallpaperManager.setBitmap(finalBitmap);
							} else {
								Bitmap finalBitmap = overlayIntoCentre(newWallpaper, resize);
								wallpaperManager.setBitmap(finalBitmap);
							}
							// Reached only if setBitmap did not throw; an IOException shows the
							// error toast instead.
							Toast.makeText(activity, activity.getResources().getString(R.string.toast_wallpaper_set), Toast.LENGTH_SHORT).show();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(activity, activity.getResources().getString(R.string.toast_wallpaper_error), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		ImageView back = (ImageView) view.findViewById(R.id.back_image_wallpapers);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				wallpaperLayout.setVisibility(View.GONE);
			}
		});

		ImageView backEcard = (ImageView) view.findViewById(R.id.back_image_ecard);
		backEcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ecard_step1_layout.setVisibility(View.GONE);
			}
		});

		ImageView backEcardComposer = (ImageView) view.findViewById(R.id.back_image_ecard_composer);
		backEcardComposer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dropping both bitmaps makes the next preview fetch the base image of whichever
				// card is picked next.
				actualPreviewEcard = null;
				baseBitmap = null;
				if (ecard_step1_layout != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ecard_step1_layout.getWindowToken(), 0);
				}
				ecard_step2_layout.setVisibility(View.GONE);
			}
		});

		ImageView backEcardPreview = (ImageView) view.findViewById(R.id.back_image_ecard_preview);
		backEcardPreview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ecard_step3_layout.setVisibility(View.GONE);
				// Clearing the URL means the next preview must be uploaded again before it can be
				// shared.
				actualEcardUrl = null;
				ImageView share = (ImageView) root.findViewById(R.id.ecard_preview_thumb_up);
				share.setImageDrawable(activity.getResources().getDrawable(R.drawable.blue_thumb));
			}
		});

		ImageView color0 = (ImageView) view.findViewById(R.id.color0);
		color0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each colour button sets the index, recolours the typed text at once, and
				// switches its own indicator on and the other three off; the rendered eCard reads
				// selectedColor later in drawTextToBitmap.
				selectedColor = 0;
				ecard_edittext.setTextColor(Color.parseColor(colors[selectedColor]));
				((ImageView)root.findViewById(R.id.color0)).setImageDrawable(activity.getResources().getDrawable(R.drawable.white_on));
				((ImageView)root.findViewById(R.id.color1)).setImageDrawable(activity.getResources().getDrawable(R.drawable.nero_off));
				((ImageView)root.findViewById(R.id.color2)).setImageDrawable(activity.getResources().getDrawable(R.drawable.verde_off));
				((ImageView)root.findViewById(R.id.color3)).setImageDrawable(activity.getResources().getDrawable(R.drawable.blu_off));
			}
		});

		ImageView color1 = (ImageView) view.findViewById(R.id.color1);
		color1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedColor = 1;
				ecard_edittext.setTextColor(Color.parseColor(colors[selectedColor]));
				((ImageView)root.findViewById(R.id.color0)).setImageDrawable(activity.getResources().getDrawable(R.drawable.white_off));
				((ImageView)root.findViewById(R.id.color1)).setImageDrawable(activity.getResources().getDrawable(R.drawable.nero_on));
				((ImageView)root.findViewById(R.id.color2)).setImageDrawable(activity.getResources().getDrawable(R.drawable.verde_off));
				((ImageView)root.findViewById(R.id.color3)).setImageDrawable(activity.getResources().getDrawable(R.drawable.blu_off));
			}
		});

		ImageView color2 = (ImageView) view.findViewById(R.id.color2);
		color2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedColor = 2;
				ecard_edittext.setTextColor(Color.parseColor(colors[selectedColor]));
				((ImageView)root.findViewById(R.id.color0)).setImageDrawable(activity.getResources().getDrawable(R.drawable.white_off));
				((ImageView)root.findViewById(R.id.color1)).setImageDrawable(activity.getResources().getDrawable(R.drawable.nero_off));
				((ImageView)root.findViewById(R.id.color2)).setImageDrawable(activity.getResources().getDrawable(R.drawable.verde_on));
				((ImageView)root.findViewById(R.id.color3)).setImageDrawable(activity.getResources().getDrawable(R.drawable.blu_off));
			}
		});

		ImageView color3 = (ImageView) view.findViewById(R.id.color3);
		color3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedColor = 3;
				ecard_edittext.setTextColor(Color.parseColor(colors[selectedColor]));
				((ImageView)root.findViewById(R.id.color0)).setImageDrawable(activity.getResources().getDrawable(R.drawable.white_off));
				((ImageView)root.findViewById(R.id.color1)).setImageDrawable(activity.getResources().getDrawable(R.drawable.nero_off));
				((ImageView)root.findViewById(R.id.color2)).setImageDrawable(activity.getResources().getDrawable(R.drawable.verde_off));
				((ImageView)root.findViewById(R.id.color3)).setImageDrawable(activity.getResources().getDrawable(R.drawable.blu_on));
			}
		});


		// root is set last; the handlers read it only when clicked, after onCreateView has
		// returned.
		root = view;
		return view;
	}

	/**
	 * Shows the card list filled from Storage's eCards. Picking a card records its card_id, opens
	 * the composer with the card image, clears the text and forces the keyboard up; tapping the
	 * preview text then hides the keyboard and renders the preview.
	 */
	public void loadEcardsBase () {
		ecard_step1_layout.setVisibility(View.VISIBLE);
		ecards = store.getEcardsArray();
		EcardsAdapter adapter = new EcardsAdapter(ecards, R.layout.ecard_item, activity);
		ecardsList.setAdapter(adapter);
		ecardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The row position is used directly as an index into the same array the adapter
				// was built from.
				final Ecard actualEcard = ecards[i];
				actualSharing = actualEcard.card_id;
				ecard_step2_layout.setVisibility(View.VISIBLE);
				ImageView pic = (ImageView) root.findViewById(R.id.ecard_picked_pic);
				Glide.with(activity).
						load(actualEcard.path).
						diskCacheStrategy(DiskCacheStrategy.SOURCE).
						placeholder(R.drawable.ecard_placeholder).
						into(pic);
				ecard_edittext.setText("");
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);


				View previewText = root.findViewById(R.id.ecard_preview_text);
				previewText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (ecard_step2_layout != null) {
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(ecard_step2_layout.getWindowToken(), 0);
						}
						// baseBitmap stays cached until a back action or a finished share clears
						// it, so repeated previews of one card skip the download.
						if (baseBitmap == null) {
							Glide.with(activity).
									load(actualEcard.path).
									asBitmap().
									into(new SimpleTarget<Bitmap>() {
										@Override
										public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
											baseBitmap = resource.copy(Bitmap.Config.ARGB_8888, false);
											loadEcardPreview();
										}
									});
						} else {
							loadEcardPreview ();
						}
					}
				});
			}
		});
	}

	/**
	 * Returns a new bitmap of bmp1's size and config with bmp1 at the origin and bmp2 centred on
	 * it; e.g. a 600x400 overlay on a 1000x800 base is drawn at (200, 200). When bmp2 is larger,
	 * its offsets go negative and its edges are clipped.
	 */
	public static Bitmap overlayIntoCentre(Bitmap bmp1, Bitmap bmp2) {
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, bmp1.getWidth()/2 - bmp2.getWidth()/2, bmp1.getHeight()/2 - bmp2.getHeight()/2, null);
		return bmOverlay;
	}

	public static Bitmap createNewBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Writes the image as PNG to the app-private file wallpaper.png, replacing any earlier file,
	 * and returns false after logging when any exception occurs; PNG is lossless, so the quality
	 * value has no effect.
	 */
	public boolean saveImageToInternalStorage(Bitmap image) {
		boolean result;
		try {
			// Use the compress method on the Bitmap object to write image to
			// the OutputStream

			FileOutputStream fos = activity.openFileOutput("wallpaper.png", Context.MODE_PRIVATE);
			// Writing the bitmap to the output stream
			image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			result = true;
		} catch (Exception e) {
			Log.e("saveToInternalStorage()", e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Needs baseBitmap set. Drawing on a fresh mutable copy keeps baseBitmap free of text, so each
	 * preview starts from the clean card. The hashtag is the last album title with spaces removed,
	 * accents stripped and upper-cased, e.g. "Caffè Nero" gives "#CAFFENERO".
	 */
	public void loadEcardPreview () {
		Bitmap newWallpaper = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
		actualPreviewEcard = drawTextToBitmap(newWallpaper, ecard_edittext.getText().toString().toUpperCase(), "#"+flattenToAscii(store.getLastAlbumTitle(activity).replace(" ", "")).toUpperCase());
		Log.e("eCard", ecard_edittext.getText().toString().toUpperCase());
		ecard_step3_layout.setVisibility(View.VISIBLE);
		// The thumb is white while the preview has no URL; shareEcard turns it blue.
		ImageView save = (ImageView) root.findViewById(R.id.ecard_preview_thumb_up);
		save.setImageDrawable(activity.getResources().getDrawable(R.drawable.white_thumb));
		ImageView wallpaper_preview = (ImageView) root.findViewById(R.id.ecard_preview_pic);
		wallpaper_preview.setImageResource(android.R.color.transparent);
		wallpaper_preview.setImageBitmap(actualPreviewEcard);
	}

	/**
	 * NFD splits an accented letter into its base letter plus combining marks, and characters of
	 * type NON_SPACING_MARK are skipped, so "è" becomes "e".
	 */
	public static String flattenToAscii(String string) {
		char[] out = new char[string.length()];
		string = Normalizer.normalize(string, Normalizer.Form.NFD);
		int j = 0, n = string.length();
		for (int i = 0; i < n; ++i) {
			char c = string.charAt(i);
			if (Character.getType(c) != Character.NON_SPACING_MARK)
				out[j++] = c;
		}
		return new String(out);
	}

	public void shareEcard (String url) {
		// isSharing tells onStart or onResume to log the share and reset the composer when the
		// fragment comes back; the saved URL lets later taps share again without uploading.
		isSharing = true;
		actualEcardUrl = url;
		ImageView share = (ImageView) root.findViewById(R.id.ecard_preview_thumb_up);
		share.setImageDrawable(activity.getResources().getDrawable(R.drawable.blue_thumb));
		// Sends the URL as plain text through the system chooser with the fixed subject "eCard".
		Intent sharing = new Intent(Intent.ACTION_SEND);
		sharing.setType("text/plain");
		sharing.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		sharing.putExtra(Intent.EXTRA_SUBJECT, "eCard");
		sharing.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(sharing, "Condividi la tua eCard!"));
	}

	/**
	 * Splits the edit text into the lines its current layout wraps to, so the rendered eCard
	 * breaks where the user saw breaks. Each piece runs from the previous line end to
	 * getLineEnd(i), e.g. ends 6 and 11 on "HELLO WORLD" give "HELLO " and "WORLD". Returns an
	 * empty list while the view has no layout.
	 */
	public static List<CharSequence> getLines (EditText ecard_edittext) {
		List<CharSequence> ret = new ArrayList<CharSequence>();

//get the original layout
		Layout lout = ecard_edittext.getLayout();

		if (lout != null) {
			int lineCount = lout.getLineCount();
			CharSequence text = lout.getText();
			int startIndex = 0;
			for (int i = 0; i < lineCount; i++)
			{
				int endIndex = lout.getLineEnd(i);
				ret.add(text.subSequence(startIndex, endIndex));
				startIndex = endIndex;
			}
		}

		return ret;
	}

	/**
	 * Draws the edit text's wrapped lines onto bitmapBase in place in the selected colour, then
	 * the hashtag in gray near the bottom, and returns that same bitmap; sizes are dp values times
	 * the display density.
	 */
	public Bitmap drawTextToBitmap(Bitmap bitmapBase, String gText, String gHashtag) {
		final List<CharSequence> demoList = getLines(ecard_edittext);

		for (int i = 0; i < demoList.size(); i++)
			Log.e("LINE", "i: " + i + " content: " + demoList.get(i));
		Resources resources = activity.getResources();
		float scale = resources.getDisplayMetrics().density;
		Bitmap bitmap = bitmapBase;

		Canvas canvas = new Canvas(bitmap);

		int baseText = 40;
		// 40 dp at density 2 gives 80 px.
		int baseTextPixel = (int) (baseText * scale);
		Typeface tpLight = Typeface.createFromAsset(activity.getAssets(), "fonts/roboto-regular.ttf");
		Paint paintLight = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintLight.setColor(Color.parseColor(colors[selectedColor]));
		paintLight.setTextSize(baseTextPixel);
		paintLight.setTypeface(tpLight);

		Log.e("LINES", "Base size: " + baseTextPixel);

		int elementSize = baseTextPixel;
		int halfSpace = (elementSize / 5);
		// Block height is the line heights plus a fifth of a line between lines; e.g. 3 lines at
		// 80 px give 3*80 + 2*16 = 272, and on an 800 px bitmap startY is (800 - 272) / 2 = 264.
		int totalSize = (demoList.size() * elementSize) + ((demoList.size() - 1) * halfSpace);
		int startY = (bitmap.getHeight() - totalSize) / 2;

		Rect textRect;
		boolean goodSize = false;
		textRect = new Rect();
		int totalWidth = bitmap.getWidth();
		String debug = "", debug2 = "";

		debug2 = baseTextPixel + "-";
		Log.e("LINES", "h: " + totalSize + " baseY: " + startY + " width: " + bitmap.getWidth());

		// shrink the font until every line fits the width
		while (!goodSize) {
			// Within a pass, the first line wider than the bitmap minus 30 px fails it and later
			// lines are not checked; each failed pass lowers the size by 5 dp, e.g. 40, 35, 30 dp,
			// which at density 2 is 80, 70, 60 px.
			boolean good = true;
			for (int i = 0; i < demoList.size(); i++) {
				String line = demoList.get(i).toString();
				textRect = new Rect();
				paintLight.getTextBounds(line, 0, line.length(), textRect);
				if (good) {
					debug = debug + textRect.width() + "-";
					if (textRect.width() > (totalWidth - 30)) {
						goodSize = false;
						good = false;
					} else {
						goodSize = true;
					}
				}
			}
			if (!goodSize) {
				baseText -= 5;
				baseTextPixel = (int) (baseText * scale);
				paintLight.setTextSize(baseTextPixel);
				debug2 = debug2 + baseTextPixel + "-";
				Log.e("LINES", "New size: " + baseTextPixel);
			}
		}

		for (int i = 0; i < demoList.size(); i++) {
			String line = demoList.get(i).toString();
			textRect = new Rect();
			paintLight.getTextBounds(line, 0, line.length(), textRect);
			// x centres each line; y is its baseline, startY plus one line height per line up to
			// this one plus a fifth-line gap per earlier line, e.g. at 80 px from 264 the
			// baselines are 344, 440, 536.
			int x = (bitmap.getWidth() - textRect.width())/2;
			int y = startY + (baseTextPixel / 5 * i) + (baseTextPixel * (i + 1));
			Log.e("LINES", "y: " + y);
			canvas.drawText(line, x, y, paintLight);
		}

		//also draw hashtag a smaller fontSize
		Paint paintHashtag = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintHashtag.setColor(activity.getResources().getColor(R.color.gray_text));
		// The hashtag uses a fixed 20 dp, independent of any shrinking of the main text.
		paintHashtag.setTextSize((int) (20 * scale));
		paintHashtag.setTypeface(tpLight);
		textRect = new Rect();
		paintHashtag.getTextBounds(gHashtag, 0, gHashtag.length(), textRect);
		int x = (bitmap.getWidth() - textRect.width())/2;
		// Centred horizontally, with the baseline placed the hashtag's bound height above the
		// bottom edge.
		int y = (bitmap.getHeight() - textRect.height());
		canvas.drawText(gHashtag, x, y, paintHashtag);

		return bitmap;
	}

	/**
	 * Closes only the topmost open panel, checked in the order wallpaper, preview, composer, card
	 * list, and returns true; returns false when none of the four is visible. Closing the preview
	 * clears the URL, and closing the composer drops both bitmaps.
	 */
	public boolean manageLastAlbumBack() {
		boolean result = false;
		if (wallpaperLayout.getVisibility() == View.VISIBLE) {
			wallpaperLayout.setVisibility(View.GONE);
			result = true;
		} else if (ecard_step3_layout.getVisibility() == View.VISIBLE) {
			ecard_step3_layout.setVisibility(View.GONE);
			actualEcardUrl = null;
			ImageView share = (ImageView) root.findViewById(R.id.ecard_preview_thumb_up);
			share.setImageDrawable(activity.getResources().getDrawable(R.drawable.white_thumb));
			result = true;
		} else if (ecard_step2_layout.getVisibility() == View.VISIBLE) {
			ecard_step2_layout.setVisibility(View.GONE);
			actualPreviewEcard = null;
			baseBitmap = null;
			result = true;
		} else if (ecard_step1_layout.getVisibility() == View.VISIBLE) {
			ecard_step1_layout.setVisibility(View.GONE);
			result = true;
		}
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("LAST", "Started");
		// Registers this instance with Storage on every start.
		store.setLastAlbumFragment(this);
		// After a share, logs a ShareEvent with the picked card id, or "0" for a negative id, then
		// closes the preview and composer and clears the URL, bitmaps and flag; the card list
		// stays as it was.
		if (isSharing) {
			if (actualSharing >= 0) {
				Answers.getInstance().logShare(new ShareEvent()
						.putMethod("any")
						.putContentName("ecard")
						.putContentId(String.valueOf(actualSharing))
						.putContentType("link"));
			} else {
				Answers.getInstance().logShare(new ShareEvent()
						.putMethod("any")
						.putContentName("ecard")
						.putContentId("0")
						.putContentType("link"));
			}

			actualSharing = 0;

			ecard_step3_layout.setVisibility(View.GONE);
			actualEcardUrl = null;
			ImageView share = (ImageView) root.findViewById(R.id.ecard_preview_thumb_up);
			share.setImageDrawable(activity.getResources().getDrawable(R.drawable.white_thumb));

			ecard_step2_layout.setVisibility(View.GONE);
			actualPreviewEcard = null;
			baseBitmap = null;
			isSharing = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("LAST", "Resumed");
		// Registers this instance with Storage on every resume.
		store.setLastAlbumFragment(this);
		// Repeats the onStart block; since that block clears isSharing, one return from the
		// chooser is logged at most once, by whichever callback runs first.
		if (isSharing) {
			if (actualSharing >= 0) {
				Answers.getInstance().logShare(new ShareEvent()
						.putMethod("any")
						.putContentName("ecard")
						.putContentId(String.valueOf(actualSharing))
						.putContentType("link"));
			} else {
				Answers.getInstance().logShare(new ShareEvent()
						.putMethod("any")
						.putContentName("ecard")
						.putContentId("0")
						.putContentType("link"));
			}

			actualSharing = 0;

			ecard_step3_layout.setVisibility(View.GONE);
			actualEcardUrl = null;
			ImageView share = (ImageView) root.findViewById(R.id.ecard_preview_thumb_up);
			share.setImageDrawable(activity.getResources().getDrawable(R.drawable.white_thumb));

			ecard_step2_layout.setVisibility(View.GONE);
			actualPreviewEcard = null;
			baseBitmap = null;
			isSharing = false;
		}
	}

}
