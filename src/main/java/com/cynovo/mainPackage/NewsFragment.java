/*
 * Shows the news list from Storage, a single-news overlay on top of it and a banner ad. onStart
 * registers the fragment in Storage, which is how taps in NewsAdapter reach loadSingleNews. That
 * call pushes a back-stack entry, starts LoadSingleNewsAsynch and shows the overlay with cover,
 * title and subtitle. The back arrow and manageNewsBack hide the overlay again. onAttach has to
 * run first, because onCreate and the views use the MainActivity it stores.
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
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;

public class NewsFragment extends Fragment {
    Storage store = Storage.getInstance();
    View root;
    ListView newsList;
    ImageView back;
    RelativeLayout treLines;
    RelativeLayout singleLayout;
    ImageView singleCover;
    RobotoLightTextView singleNewsTextView;
    RobotoMediumTextView singleTitle;
    RobotoMediumTextView singleSubTitle;
    Album actualAlbum;
    Track actualTrack;
    MainActivity activity;
    AdView adview;
    AdRequest adrequest;
    private Entity mEntity;
    RobotoLightTextView title;
    RobotoLightTextView artist;

    public NewsFragment() {
    }

    /**
     * An album id wins over a track id: when both are non-zero only actualAlbum is looked up, and
     * when both are zero neither field is set.
     */
    public NewsFragment(int albumID,int trackID) {

        if(albumID != 0)
        {
            actualAlbum = store.getAlbumMapValue(albumID);
        }
        else
        if(trackID != 0)
        {
            actualTrack = store.getTrackMapValue(trackID);
        }
    }

    /**
     * Creates a fragment through the no-argument constructor and keeps the given entity in
     * mEntity.
     */
    public static NewsFragment getInstance(Entity entity) {
        NewsFragment fragment = new NewsFragment();
        fragment.mEntity = entity;
        return fragment;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // The cast throws a ClassCastException for any host that is not a MainActivity.
        this.activity = (MainActivity) act;
    }


    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        // Retaining the instance keeps these fields across configuration changes instead of
        // recreating the fragment.
        setRetainInstance(true);
        MobileAds.initialize(activity,getResources().getString(R.string.admob_app_id));

    }

    @Override
    public void onStart()
    {

        if(store == null)
            store = Storage.getInstance();

        // Registering here lets NewsAdapter rows find this fragment through Storage.
        store.setNewsFragment(this);

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.news_fragment, container, false);

        newsList = (ListView) view.findViewById(R.id.news_list);
        back = (ImageView) view.findViewById(R.id.back_image_news);
        treLines = (RelativeLayout) view.findViewById(R.id.dummy_tre_lines_news);
        singleLayout = (RelativeLayout) view.findViewById(R.id.single_news_layout);
        singleCover = (ImageView) view.findViewById(R.id.single_news_pic);
        singleNewsTextView = (RobotoLightTextView) view.findViewById(R.id.single_news_textview);
        singleTitle = (RobotoMediumTextView) view.findViewById(R.id.single_news_title);
        singleSubTitle = (RobotoMediumTextView) view.findViewById(R.id.single_news_subtitle);
        adview = (AdView) view.findViewById(R.id.adViewNews);

        // The single-news overlay starts hidden; only loadSingleNews shows it.
        singleLayout.setVisibility(View.GONE);

        newsList.setAdapter(new NewsAdapter(store.getNewsArray(), R.layout.news_item_layout, activity));

        treLines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openDrawer();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                singleLayout.setVisibility(View.GONE);
            }
        });

        adrequest = new AdRequest.Builder().build();

        if (adview != null) {
            final Handler h = new Handler();
            final AdView adviewPointer = adview;
            // Load the banner only once no interstitial is showing; otherwise retry later
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isInterstitialUp) {
                        adviewPointer.loadAd(adrequest);
                    } else
                        h.postDelayed(this, 500);
                }
            }, 500);
        }

        root = view;

        return view;
    }

    /**
     * Opens the URL in whatever activity handles ACTION_VIEW for it; startActivity throws if no
     * activity does.
     */
    public void openAdUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Renders the HTML text and makes its links tappable through LinkMovementMethod.
     */
    public void showNewsText(String textum) {
        singleNewsTextView.setText(Html.fromHtml(textum));
        singleNewsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void loadSingleNews(News n) {

        try {
            // The back-stack entry is pushed before the text loads and is keyed by the news id as
            // a string.
            store.addActionToBackStack(StackAction.NEWS_SINGLE, String.valueOf(n.newsID));
            new LoadSingleNewsAsynch(n, activity).execute();
            singleLayout.setVisibility(View.VISIBLE);
            Glide.with(activity).load(n.cover_path).into(singleCover);
            singleTitle.setText(Html.fromHtml(n.title));
            singleSubTitle.setText(Html.fromHtml(n.subtitle));
        }
        catch(Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Returns true when the back press closed an open single-news overlay, and false when the
     * overlay was already hidden, so the caller can tell whether back was consumed.
     */
    public boolean manageNewsBack(){
        boolean ret = false;
        if(singleLayout.getVisibility() == View.VISIBLE)
        {
            singleLayout.setVisibility(View.GONE);
            Log.e("STACKER","Back");
            ret = true;
        }
        else
            Log.e("STACKER","Back bis");
        return ret;
    }
}
