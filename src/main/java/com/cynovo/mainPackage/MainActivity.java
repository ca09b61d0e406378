/*
 * Runs the app's main screen. Sections picked in the drawer show either as fragments in
 * content_frame or as this activity's own views (home, discography, video list), with lyrics and
 * top hits as overlays and separate frames for the audio player and the video player. Navigation
 * follows Storage's back stack: opening a section pops it down to NULLABLE and pushes the
 * section's entry, screens push their own entries, and onBackPressed lets drawer, overlays and big
 * players consume the press before it pops an entry and calls reopen to rebuild the screen that
 * entry names. Work that needs the audio service or live views waits in playerRequest or
 * afterStart until the service connects or onStart runs. The activity registers itself in Storage
 * and receives the callbacks of the audio service, the player fragment and the video fragment.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.interactivemedia.ImaPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The app's main screen: it hosts the sections, the audio and video players and the chat.
 */
public class MainActivity extends AppCompatActivity implements AudioPlayerService.PlayerInterface,
        PlayerFragment.PlayerInterface, VideoFragment.VideoPlayerInterface {

    /**
     * Shared Storage instance holding the back stack, the audio service and the registered screens
     * that this class reads, sets and clears.
     */
    Storage store = Storage.getInstance();

    public ImaPlayer imaPlayer;
    public boolean imaRecreated = false;
    /**
     * Set just before openSection shows the interstitial, and cleared in onAdClosed, which also
     * requests the next ad.
     */
    public boolean isInterstitialUp = false;

    // The back stack entry of each drawer function key (1 home has none, 11 radio is the player)
    static final StackAction[] SECTION_ACTIONS = {StackAction.SETTINGS, null, StackAction.ESSENZA_MAIN,
            StackAction.NEWS_MAIN, StackAction.TOUR, StackAction.DISCOGRAFIA, StackAction.VIDEO_MAIN,
            StackAction.CHAT_PUBLIC, StackAction.MY_MUSIC, StackAction.BIOGRAFIA, StackAction.LINKS_HOME, null,
            StackAction.SETTINGS};

    DrawerLayout drawerLayout;
    ListView drawerList;
    DrawerItem[] drawerItems;
    View homeView, discoView, videoListView, adFrame;
    InterstitialAd interstitial;
    // The drawer function key of the section on screen
    int section = 1;
    /**
     * True between onStart and onStop. While it is true, whenViewsReady runs its work at once
     * instead of queuing it.
     */
    boolean started = false;
    // Work on a section's views, waiting for onStart when they don't exist yet
    Runnable afterStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first. onDestroy clears the registration only while Storage still points at
        // this instance.
        store.setMainActivity(this);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        homeView = findViewById(R.id.home_view);
        discoView = findViewById(R.id.disco_view);
        videoListView = findViewById(R.id.video_list_view);
        adFrame = findViewById(R.id.ad_frame);

        findViewById(R.id.home_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });
        setHitsEntry(R.id.home_top_albums, Vote.ALBUM);
        setHitsEntry(R.id.home_top_tracks, Vote.TRACK);
        setHitsEntry(R.id.home_top_videos, Vote.VIDEO);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                int key = drawerItems[position].functionKey;
                // Key 11 is the radio: it opens the shuffled player over the current section
                // instead of changing the section.
                if (key == 11) {
                    showRadioPlayer();
                } else {
                    // The profile bar opens the settings
                    openSection(key == 0 ? 12 : key);
                }
            }
        });

        interstitial = new InterstitialAd(this);
        // The listener is set before the first load. Each close requests a fresh ad, so
        // isInterstitialReady can turn true again.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                isInterstitialUp = false;
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
        // Must run before showOwnViews and any showSection(6) or invalidateVideoAdapter call,
        // because showVideoList uses the views this setup looks up.
        setUpVideoSection();

        // The saved section is read before setUpDrawer and showOwnViews, so the marked drawer row
        // and the visible own view both match the restored section.
        if (savedInstanceState != null) {
            section = savedInstanceState.getInt("section", 1);
        }
        setUpDrawer();
        showOwnViews();

        // Each start refreshes the catalogue and the ranks (SynchDB and SynchRanksAverages)
        startService(new Intent(this, SynchDBService.class));

        // The audio service is ready before any player is shown; calls pause the audio and the video
        bindPlayer();
        // Kept in a field so onDestroy can unregister the same listener with LISTEN_NONE.
        teleListener = new TeleListener();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(teleListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Only a fresh start acts on the launching intent. After recreation the restored section
        // stands and the intent is not replayed.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
            // The first-start dialog is held back while a video or chat screen is registered in
            // Storage.
            if (store.isFirstStartDialogPending(this) && store.getVideoFragment() == null && store.getChatFragment() == null) {
                showFullFirstStartDialog();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // afterStart is cleared before it runs, so each queued task runs once. A task that calls
        // whenViewsReady again now runs immediately, since started is already true.
        started = true;
        if (afterStart != null) {
            Runnable r = afterStart;
            afterStart = null;
            r.run();
        }
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop, so any work requested from now on waits for the next
        // onStart.
        started = false;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate. Key 1 (home) is the default when nothing was saved.
        outState.putInt("section", section);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored as the current intent so later getIntent calls return this one rather than the
        // launching intent.
        setIntent(intent);
        handleIntent(intent);
    }

    // The screens the code's intents name; a plain HOME keeps the screen as it is
    private void handleIntent(Intent intent) {
        // A null action becomes empty so the equals checks below can run. A missing id extra reads
        // as 0.
        String action = intent.getAction() == null ? "" : intent.getAction();
        if (action.equals("com.artistapp.SINGLE_TOUR")) {
            showSingleTour(intent.getIntExtra("tour_id", 0));
        } else if (action.equals("com.artistapp.SINGLE_ALBUM")) {
            gotoSingleAlbum(store.getAlbumMapValue(intent.getIntExtra("album_id", 0), this));
        } else if (action.equals("com.artistapp.SINGLE_NEWS")) {
            showSingleNews(intent.getIntExtra("news_id", 0));
        } else if (action.equals("com.artistapp.SINGLE_VIDEO")) {
            showSingleVideo(intent.getIntExtra("video_id", 0));
        } else if (action.equals("com.artistapp.SINGLE_TRACK")) {
            // An unknown track id gives null, and then nothing plays.
            Track t = store.getTrackMapValue(intent.getIntExtra("track_id", 0));
            if (t != null) {
                buildNewAlbumPlayer(t);
            }
        } else if (action.equals("com.artistapp.GLOBAL_CHAT")) {
            openSection(7);
        } else if (action.equals("com.artistapp.PRIVATE_CHAT")) {
            openPrivateChat(intent.getIntExtra("thread", 0));
        } else if (intent.getBooleanExtra("fromNotification", false)) {
            // Used when the intent has none of the actions above but carries the flag; the camera
            // flag is checked only after this one.
            showPlayerFromNotification();
        } else if (intent.getBooleanExtra("fromCamera", false)) {
            // Back from the video capture: the chat it was started from
            int friend = intent.getIntExtra("friendID", 0);
            if (intent.getBooleanExtra("hasVideo", false)) {
                uploadChatVideo(intent, friend);
            }
            // A friend id above 0 means the capture started from a private chat. Zero or less
            // returns to the public chat.
            if (friend > 0) {
                openPrivateChat(friend);
            } else {
                openSection(7);
            }
        }
    }

    // A confirmed clip: shown as sent now with its frame while UploadVideoChatService uploads it
    private void uploadChatVideo(Intent intent, int friend) {
        String path = intent.getStringExtra("path");
        String framePath = intent.getStringExtra("framePath");
        // The chat's own counter of pending ids
        Message m = new Message(ChatFragment.nextTempId(), store.getUserID(this), "", Uri.parse(framePath), store.getProfilePicURL(this), "", 0,
                intent.getIntExtra("width", 0), intent.getIntExtra("height", 0), path, this);
        // A friend above 0 puts the message in that friend's pending list; otherwise it goes into
        // the public chat's pending list.
        if (friend > 0) {
            store.addPrivatePending(friend, m);
        } else {
            store.addGlobalPending(m);
        }
        // The frame path travels twice: once as a plain string and once as a parsed Uri.
        startService(new Intent(this, UploadVideoChatService.class).putExtra("path", path).putExtra("framePath", framePath)
                .putExtra("friendID", friend).putExtra("framePathUri", Uri.parse(framePath)));
        // The capture screen's confirm leaves its preview in Storage
        store.addChatCapturePreviewFragment(null);
    }

    private void openPrivateChat(int thread) {
        // showSection commits with commitNow, so the ChatFragment that openSection adds is already
        // in content_frame when it is looked up below.
        openSection(7);
        PrivateChat found = store.getPrivateChatByThread(thread, this);
        // When no thread matches, a new PrivateChat is built for the friend whose id equals the
        // thread number.
        final PrivateChat chat = found != null ? found : new PrivateChat(store.getFriendById(thread, this), 0, "");
        final ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The reload touches the chat's views. It therefore waits for onStart when the intent
        // arrives while the activity is stopped.
        whenViewsReady(new Runnable() {
            @Override
            public void run() {
                chatFragment.reloadPrivateSingle(chat);
            }
        });
    }

    // A chat screen from the back stack (the value is the friend of a conversation)
    private void reopenChat(StackAction action, int with) {
        // A chat already on screen is redirected in place. Otherwise a new one is prepared with
        // the target and shown through showSection, which leaves the back stack alone because the
        // entry being reopened is still there.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof ChatFragment) {
            ((ChatFragment) f).reopen(action, with);
        } else {
            ChatFragment chat = new ChatFragment();
            chat.reopen(action, with);
            showSection(7, chat);
        }
    }

    /**
     * Holds at most one pending task: a second call made while stopped replaces the first.
     */
    private void whenViewsReady(Runnable r) {
        if (started) {
            r.run();
        } else {
            afterStart = r;
        }
    }

    private void setHitsEntry(int viewId, final int kind) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // kind is one of Vote.ALBUM, Vote.TRACK or Vote.VIDEO, depending on which home
                // entry was tapped.
                new HitsPickDialog(MainActivity.this, kind).showDialog(MainActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A newer instance that has already registered itself keeps its registration.
        if (store.getMainActivity() == this) {
            store.setMainActivity(null);
        }
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(teleListener, PhoneStateListener.LISTEN_NONE);
        // The music goes on: the service was started as well
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
        }
        super.onDestroy();
    }

    // Player

    boolean playerBound = false;
    // A player asked for before the service is connected
    Runnable playerRequest;
    TeleListener teleListener;

    /**
     * One connection object serves bindPlayer, unboundPlayer and onDestroy. Nothing here can reach
     * the service until onServiceConnected has put it into Storage.
     */
    ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another kind is ignored. The service then stays unset and any
            // playerRequest keeps waiting.
            if (!(binder instanceof AudioPlayerService.PlayerBinder)) {
                return;
            }
            AudioPlayerService service = ((AudioPlayerService.PlayerBinder) binder).getService();
            // Registered as the service's client so the PlayerInterface callbacks below reach this
            // activity.
            service.registerClient(MainActivity.this);
            store.setPlayerService(service);
            // The queued player request is cleared before it runs, so it runs once, and a request
            // made inside it finds the service already set.
            if (playerRequest != null) {
                Runnable r = playerRequest;
                playerRequest = null;
                r.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            store.setPlayerService(null);
            // playerBound drops so that a later bindPlayer binds again.
            playerBound = false;
        }
    };

    public void bindPlayer() {
        if (playerBound) {
            return;
        }
        // Set before binding, so repeated calls made before the connection arrives do not bind a
        // second time.
        playerBound = true;
        Intent intent = new Intent(this, AudioPlayerService.class);
        // Started too, so the music outlives this screen
        startService(intent);
        // BIND_AUTO_CREATE creates the service if it is not yet running. The connection answers
        // later through playerConnection.
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    public void unboundPlayer() {
        // The pending request is dropped first, so no player gets built after the shutdown.
        playerRequest = null;
        if (store.getPlayerService() != null) {
            store.getPlayerService().stopPlayer();
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
        }
        // The service was started as well as bound, so unbinding alone would leave it running.
        // stopService ends it.
        stopService(new Intent(this, AudioPlayerService.class));
        store.setPlayerService(null);
        Fragment player = getSupportFragmentManager().findFragmentById(R.id.player_frame);
        if (player != null) {
            // The player fragment is removed at once, even after state was saved, so the player
            // frame is empty before it is resized.
            getSupportFragmentManager().beginTransaction().remove(player).commitNowAllowingStateLoss();
        }
        store.setPlayerFragment(null);
        sizePlayerFrame(false);
        // With the service gone, invalidateList marks no track as playing (id 0).
        invalidateList();
    }

    public void buildNewAlbumPlayer(final Track t) {
        whenPlayerReady(new Runnable() {
            @Override
            public void run() {
                // An existing player switches to the track and grows. Only when there is none is a
                // new fragment added.
                PlayerFragment player = playerFragment();
                if (player != null) {
                    player.forceAlbumTrackChange(t);
                    player.makeBig();
                } else {
                    showPlayer(new PlayerFragment(t));
                }
            }
        });
    }

    /**
     * Works like buildNewAlbumPlayer, but both the track change and the new fragment use the My
     * Music variant.
     */
    public void buildNewMyMusicPlayer(final Track t) {
        whenPlayerReady(new Runnable() {
            @Override
            public void run() {
                PlayerFragment player = playerFragment();
                if (player != null) {
                    player.forceAlbumTrackChangeMy(t);
                    player.makeBig();
                } else {
                    showPlayer(new PlayerFragment(t, true));
                }
            }
        });
    }

    public void manageTrackItemClick(Track t) {
        buildNewAlbumPlayer(t);
    }

    // The whole library shuffled
    public void showRadioPlayer() {
        whenPlayerReady(new Runnable() {
            @Override
            public void run() {
                // An open player restarts as the shuffle over the whole library and grows.
                // Otherwise a new shuffle player is added.
                PlayerFragment player = playerFragment();
                if (player != null) {
                    player.startFullShuffler();
                    player.makeBig();
                } else {
                    showPlayer(new PlayerFragment(true));
                }
            }
        });
    }

    // The notification's tap: the player big, on the service's track when it was closed
    private void showPlayerFromNotification() {
        whenPlayerReady(new Runnable() {
            @Override
            public void run() {
                PlayerFragment player = playerFragment();
                if (player != null) {
                    player.makeBig();
                } else if (store.getPlayerService().getTrack() != null) {
                    showPlayer(new PlayerFragment(0));
                }
            }
        });
    }

    // The player starts the service's playing as soon as it is built, so it waits for the service
    private void whenPlayerReady(Runnable r) {
        // While the service is missing, only the latest request is kept, and bindPlayer does
        // nothing while a bind is already pending.
        if (store.getPlayerService() != null) {
            r.run();
        } else {
            playerRequest = r;
            bindPlayer();
        }
    }

    private PlayerFragment playerFragment() {
        // Looks the player up by its frame in the fragment manager, unlike playerView, which asks
        // Storage and also needs the fragment's views to exist.
        return (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_frame);
    }

    private void showPlayer(PlayerFragment f) {
        // The player is added to player_frame, not replaced, so callers check playerFragment first
        // to avoid stacking two players.
        getSupportFragmentManager().beginTransaction().add(R.id.player_frame, f).commitNowAllowingStateLoss();
    }

    // The player on screen, once its views exist
    private PlayerFragment playerView() {
        PlayerFragment player = store.getPlayerFragment();
        return player != null && player.getView() != null ? player : null;
    }

    // Drawer and sections

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void setUpDrawer() {
        // The drawer rows are rebuilt from SectionAvailabilityManager on each call, then the
        // current section's row is marked.
        drawerItems = new SectionAvailabilityManager(this).getDrawerItems();
        drawerList.setAdapter(new DrawerAdapter(drawerItems, this));
        markDrawer();
    }

    private void markDrawer() {
        for (DrawerItem item : drawerItems) {
            // Only rows whose function key equals section are selected, so after openSection(12)
            // the row with key 12 is marked, not the profile bar (key 0).
            item.selected = item.functionKey == section;
        }
        ((DrawerAdapter) drawerList.getAdapter()).notifyDataSetChanged();
    }

    /** Opens a section by its drawer function key: the back stack starts again from its entry. */
    void openSection(int key) {
        openSection(key, sectionFragment(key));
    }

    void openSection(int key, Fragment f) {
        // Pops entries until NULLABLE is on top. For example, [NULLABLE, DISCOGRAFIA, ALBUM_SINGLE
        // "5"] followed by openSection(3) ends as [NULLABLE, NEWS_MAIN].
        while (store.getReadOnlyLastActionFromStack().action != StackAction.NULLABLE) {
            store.deleteLastActionFromStack();
        }
        // Pushed first: the tour page pushes its own entry when it opens
        if (SECTION_ACTIONS[key] != null) {
            store.addActionToBackStack(SECTION_ACTIONS[key], "");
        }
        showSection(key, f);
        // The interstitial check runs after the new section is on screen, so the ad covers it.
        if (new SonarmusicAdHelper().shouldShowInterstitial(this)) {
            isInterstitialUp = true;
            interstitial.show();
        }
    }

    // The fragment of a section; home, discography and video are MainActivity's own views
    private Fragment sectionFragment(int key) {
        // Keys 1, 5 and 6 and any key not listed give null. showSection then only empties
        // content_frame, and the own views decide what shows.
        switch (key) {
            case 2:
                return new LastAlbumFragment(this);
            case 3:
                return new NewsFragment();
            case 4:
                // Clearing the stored single tour makes the new ToursFragment show the list,
                // unlike the tour-specific fragment that showSingleTour passes.
                store.setActualSingleTour(null);
                return new ToursFragment();
            case 7:
                return new ChatFragment();
            case 8:
                return new MyMusicFragment();
            case 9:
                return new BiografiaFragment();
            case 12:
                return new SettingsFragment();
            default:
                return null;
        }
    }

    /** Shows a section without touching the back stack; the overlays over the old one close. */
    void showSection(int key, Fragment f) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        for (Fragment old : fm.getFragments()) {
            // Fragments in player_frame, video_frame and disco_list_frame are left in place, so
            // the players and the album list survive a section change.
            if (old.getId() == R.id.content_frame || old.getId() == R.id.overlay_frame) {
                tr.remove(old);
                // Each removed screen leaves its Storage slot, so later Storage calls don't reach
                // a detached fragment.
                unregister(old);
            }
        }
        if (f != null) {
            tr.add(R.id.content_frame, f);
        }
        // Committed synchronously, so callers such as openPrivateChat and showSingleNews find the
        // new fragment right after this call.
        tr.commitNowAllowingStateLoss();
        // section changes only after the transaction, so showOwnViews and markDrawer already work
        // with the new key.
        section = key;
        showOwnViews();
        markDrawer();
        // The video list is rebuilt on each entry to section 6, and section 9 starts
        // LoadBiografiaAsynch each time it is shown.
        if (key == 6) {
            showVideoList();
        }
        if (key == 9) {
            new LoadBiografiaAsynch().execute();
        }
    }

    private void showOwnViews() {
        // At most one of the three own views is visible, and none of them for sections shown as
        // fragments.
        homeView.setVisibility(section == 1 ? View.VISIBLE : View.GONE);
        discoView.setVisibility(section == 5 ? View.VISIBLE : View.GONE);
        // The discography is refreshed from the back stack's top entry every time it is the
        // section in view.
        if (section == 5) showDisco(store.getReadOnlyLastActionFromStack());
        videoListView.setVisibility(section == 6 ? View.VISIBLE : View.GONE);
    }

    // A removed screen no longer receives Storage's calls
    private void unregister(Fragment f) {
        // Each Storage slot is compared by identity, and only the slot holding this fragment is
        // cleared.
        if (f == store.getLastAlbumFragment()) store.setLastAlbumFragment(null);
        if (f == store.getNewsFragment()) store.setNewsFragment(null);
        if (f == store.getToursFragment()) store.setToursFragment(null);
        if (f == store.getMyMusicFragment()) store.setMyMusicFragment(null);
        if (f == store.getChatFragment()) store.setChatFragment(null);
        if (f == store.getSettingsFragment()) store.setSettingsFragment(null);
        if (f == store.getBiografiaFragment()) store.setBiografiaFragment(null);
        if (f == store.getTopHitsFragment()) store.setTopHitsFragment(null);
        if (f == store.getLyricsFragment()) store.setLyricsFragment(null);
    }

    private void removeOverlay(Class<? extends Fragment> kind) {
        // Removes every fragment of the given class wherever it sits, not only in overlay_frame,
        // and clears its Storage slot as well.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (kind.isInstance(f)) {
                tr.remove(f);
                unregister(f);
            }
        }
        tr.commitNowAllowingStateLoss();
    }

    private void addOverlay(Fragment f) {
        getSupportFragmentManager().beginTransaction().add(R.id.overlay_frame, f).commitNowAllowingStateLoss();
    }

    public void gotoSingleAlbum(Album a) {
        if (a == null) {
            return;
        }
        // With ALBUM_SINGLE "12" on top, opening album 12 pushes nothing, while album 7 pushes
        // ALBUM_SINGLE "7".
        StackItem top = store.getReadOnlyLastActionFromStack();
        // Not twice for the page on screen
        if (top.action != StackAction.ALBUM_SINGLE || !top.value.equals(String.valueOf(a.album_id))) {
            store.addActionToBackStack(StackAction.ALBUM_SINGLE, String.valueOf(a.album_id));
        }
        // The stack is not reset here, so back from the album returns to whatever entry lay under
        // it.
        showSection(5, null);
    }

    // Discography (disco_view): the album list is a DiscografiaFragment, the album page and the search are views here
    ListView discoTracks, discoSearchList;
    TrackAdapter discoTrackAdapter;
    ViewPager discoCovers;
    TextView discoAlbumTitle, discoAlbumArtist;
    EditText discoSearchField;

    private void setUpDisco() {
        // Skipped when the fragment manager already holds one, such as a fragment restored with
        // the activity, so no second list gets added.
        if (getSupportFragmentManager().findFragmentById(R.id.disco_list_frame) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.disco_list_frame, new DiscografiaFragment()).commitNowAllowingStateLoss();
        }
        discoTracks = (ListView) findViewById(R.id.disco_album_tracks);
        View header = getLayoutInflater().inflate(R.layout.disco_album_header, discoTracks, false);
        discoCovers = (ViewPager) header.findViewById(R.id.disco_album_covers);
        discoAlbumTitle = (TextView) header.findViewById(R.id.disco_album_page_title);
        discoAlbumArtist = (TextView) header.findViewById(R.id.disco_album_page_artist);
        // Added as a non-selectable header before any adapter is set. The ListView then wraps its
        // adapter in a HeaderViewListAdapter, which markPlaying unwraps.
        discoTracks.addHeaderView(header, null, false);
        findViewById(R.id.disco_album_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        discoSearchList = (ListView) findViewById(R.id.disco_search_list);
        discoSearchField = (EditText) findViewById(R.id.disco_search_field);
        // Each change searches again; an empty field shows the history
        discoSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke starts a new SearchAsync. A reply that arrives after the field
                // was cleared is dropped by setSearchAdapter.
                if (s.length() > 0) {
                    new SearchAsync(s.toString(), MainActivity.this).execute();
                } else {
                    reloadSearches();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.disco_search_cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires the watcher, which loads the history.
                discoSearchField.setText("");
            }
        });
        findViewById(R.id.disco_search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    // disco_view shows what its back stack entry names: the list, an album page, or the search over them
    private void showDisco(StackItem top) {
        // The discography views are set up lazily, once, the first time they are shown.
        // discoTracks doubles as the marker that setup has run.
        if (discoTracks == null) {
            setUpDisco();
        }
        View search = findViewById(R.id.disco_search);
        // The search covers the page and returns early, so whether the album page or the list lies
        // under it stays as it was.
        if (top.action == StackAction.DISCO_SEARCH) {
            search.setVisibility(View.VISIBLE);
            return;
        }
        if (search.getVisibility() == View.VISIBLE) {
            search.setVisibility(View.GONE);
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(discoSearchField.getWindowToken(), 0);
        }
        // ALBUM_SINGLE values are the album ids that gotoSingleAlbum pushes. An id with no album,
        // or any other entry, shows the list instead.
        Album a = top.action == StackAction.ALBUM_SINGLE ? store.getAlbumMapValue(Integer.parseInt(top.value), this) : null;
        if (a != null) {
            showAlbumPage(a);
        }
        findViewById(R.id.disco_album_page).setVisibility(a != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.disco_list_frame).setVisibility(a != null ? View.GONE : View.VISIBLE);
    }

    // The cover and the album's merch banners, title and artist, the tracks in order
    private void showAlbumPage(Album a) {
        CoverPagerItem[] merch = store.getMerchItems(a.album_id, this);
        // The cover is page 0 and the merch banners follow it: two banners give three pages, with
        // the banners at positions 1 and 2.
        CoverPagerItem[] pages = new CoverPagerItem[merch.length + 1];
        pages[0] = a.res_local ? new CoverPagerItem(0, a.res_cover) : new CoverPagerItem(0, a.remote);
        System.arraycopy(merch, 0, pages, 1, merch.length);
        discoCovers.setAdapter(new CoverPagerAdapter(pages, this));
        discoAlbumTitle.setText(a.title);
        discoAlbumArtist.setText(a.artist);
        // Id 0 means no track is playing, so no row gets the playing mark.
        int playing = 0;
        if (store.getPlayerService() != null && store.getPlayerService().getTrack() != null) {
            playing = store.getPlayerService().getTrack().track_id;
        }
        discoTrackAdapter = new TrackAdapter(store.getAlbumTracks(a.album_id), R.layout.track_item, playing, this);
        discoTracks.setAdapter(discoTrackAdapter);
    }

    void openDiscoSearch() {
        // The entry is pushed first so that showDisco sees DISCO_SEARCH on top. The setText("")
        // that follows fires the watcher, which loads the history.
        store.addActionToBackStack(StackAction.DISCO_SEARCH, "");
        showDisco(store.getReadOnlyLastActionFromStack());
        discoSearchField.setText("");
        discoSearchField.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void loadLyrics(Album a, Track t) {
        // Only one lyrics overlay exists at a time. A missing album or track is passed as id 0.
        removeOverlay(LyricsFragment.class);
        addOverlay(new LyricsFragment(a != null ? a.album_id : 0, t != null ? t.track_id : 0));
    }

    public void removeLyricsFrament() {
        removeOverlay(LyricsFragment.class);
        store.setLyricsFragment(null);
    }

    public void loadTopHitsFragment(int kind, int order) {
        // A new top-hits overlay replaces any open one, so only one exists at a time.
        removeOverlay(TopHitsFragment.class);
        addOverlay(new TopHitsFragment(kind, order));
    }

    public void removeTopHits() {
        removeOverlay(TopHitsFragment.class);
        store.setTopHitsFragment(null);
        // Each load of the list pushed its own entry
        while (store.getReadOnlyLastActionFromStack().action.name().contains("_TOP_")) {
            store.deleteLastActionFromStack();
        }
    }

    // Video section

    ListView videoList, videoSearchList;
    View videoSearchLayout, videoSearchNone;
    EditText videoSearchField;
    VideoAdapter videoAdapter;
    /**
     * The tab the list shows. It is kept so showVideoList rebuilds the same tab after a section
     * change.
     */
    boolean videoOfficial = true;
    /**
     * Id of the video marked as playing, 0 for none. invalidateVideoAdapter stores it so later
     * adapters keep the mark.
     */
    int playingVideoId = 0;

    // The views of video_list_view: the official or the other videos, and the search over them
    private void setUpVideoSection() {
        videoList = (ListView) findViewById(R.id.video_list);
        videoSearchList = (ListView) findViewById(R.id.video_search_list);
        videoSearchLayout = findViewById(R.id.video_search_layout);
        videoSearchNone = findViewById(R.id.video_search_none);
        videoSearchField = (EditText) findViewById(R.id.video_search_field);
        findViewById(R.id.video_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrawer();
            }
        });
        setVideoTab(R.id.video_tab_official, true);
        setVideoTab(R.id.video_tab_other, false);
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so the row position indexes the adapter directly.
                openSingleVideo((Video) videoAdapter.getItem(position));
            }
        });
        findViewById(R.id.video_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoSearch();
            }
        });
        findViewById(R.id.video_search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideoSearch();
            }
        });
        findViewById(R.id.video_search_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoSearchField.setText("");
            }
        });
        // Each change searches again; an empty field shows the history
        videoSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a field of only spaces counts as empty and shows the
                // history.
                String query = s.toString().trim();
                if (query.isEmpty()) {
                    reloadVideoSearches();
                } else {
                    new SearchVideoAsync(query, MainActivity.this).execute();
                }
            }
        });
        // Builds the first adapter here, so the list has content before section 6 is ever opened.
        showVideoList();
    }

    private void setVideoTab(int viewId, final boolean official) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoOfficial = official;
                showVideoList();
            }
        });
    }

    private void showVideoList() {
        videoSearchLayout.setVisibility(View.GONE);
        // A new adapter on each call picks the official or the other array from Storage and
        // carries the current playing id.
        videoAdapter = new VideoAdapter(videoOfficial ? store.getOfficialVideoArray() : store.getNonOfficialVideoArray(),
                R.layout.video_item, playingVideoId, this);
        videoList.setAdapter(videoAdapter);
        ((TextView) findViewById(R.id.video_tab_official)).setTextColor(videoOfficial ? 0xFFFFFFFF : 0xFF90A4AE);
        ((TextView) findViewById(R.id.video_tab_other)).setTextColor(videoOfficial ? 0xFF90A4AE : 0xFFFFFFFF);
    }

    private void openVideoSearch() {
        videoSearchLayout.setVisibility(View.VISIBLE);
        // The entry is pushed before the field is emptied. setText("") fires the watcher, so the
        // history loads.
        store.addActionToBackStack(StackAction.VIDEO_SEARCH, "");
        videoSearchField.setText("");
        videoSearchField.requestFocus();
    }

    private void closeVideoSearch() {
        hideKeyboard();
        videoSearchLayout.setVisibility(View.GONE);
        // The entry is popped only while it is on top, so a search closed under other entries
        // leaves them alone.
        if (store.getReadOnlyLastActionFromStack().action == StackAction.VIDEO_SEARCH) {
            store.deleteLastActionFromStack();
        }
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(videoSearchField.getWindowToken(), 0);
    }

    // A picked search is kept in the history as name%type%id, then its video opens over the search
    private void openSearchedVideo(String name, int type, int id) {
        // A pick named Live with type 2 and id 15 is stored as "Live%2%15". historyRows splits it
        // back from the last two separators.
        store.addToVideoSearches(name + "%" + type + "%" + id, this);
        hideKeyboard();
        openSingleVideo(store.getVideoByID(id));
    }

    /** Plays a video in the player over the sections: a new player, or the open one switches to it. */
    public void openSingleVideo(Video v) {
        if (v == null) {
            return;
        }
        VideoFragment video = store.getVideoFragment();
        // An open player with live views switches to the new video. Otherwise a new VideoFragment
        // replaces whatever video_frame holds.
        if (video != null && video.getView() != null) {
            video.setNewVideo(v);
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.video_frame, new VideoFragment(v)).commitNowAllowingStateLoss();
        }
        // The big video owns one entry (a reduced player made big has pushed its own already)
        takeAwayBack();
        // takeAwayBack first pops all VIDEO_SINGLE entries, so only one of them sits on top after
        // this push.
        store.addActionToBackStack(StackAction.VIDEO_SINGLE, String.valueOf(v.video_id));
    }

    public void showSingleVideo(int videoId) {
        openSingleVideo(store.getVideoByID(videoId));
    }

    public void showSingleNews(int newsId) {
        openSection(3);
        // openSection committed synchronously, so content_frame already holds the NewsFragment it
        // added.
        final NewsFragment newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A news id with no match leaves the news list as openSection showed it.
        for (final News n : store.getNewsArray()) {
            if (n.newsID == newsId) {
                whenViewsReady(new Runnable() {
                    @Override
                    public void run() {
                        newsFragment.loadSingleNews(n);
                    }
                });
            }
        }
    }

    public void showSingleTour(int tourId) {
        // Goes through openSection, so the stack resets to TOUR before the tour page pushes its
        // own entry.
        openSection(4, new ToursFragment(store.getTourById(tourId, this)));
    }

    public void setSearchAdapter(final SearchAdapter adapter) {
        // An answer that comes after the field was emptied
        if (discoSearchField.getText().length() == 0) {
            return;
        }
        discoSearchList.setAdapter(adapter);
        // A null adapter means nothing matched, and the empty label is shown.
        findViewById(R.id.disco_search_empty).setVisibility(adapter == null ? View.VISIBLE : View.GONE);
        discoSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickSearch(adapter, position);
            }
        });
    }

    private static int historySize(String[] olds) {
        // A history of 3 searches gives 4 rows, the last one being the delete row. An empty
        // history gives 0 rows and no delete row.
        return olds.length > 0 ? olds.length + 1 : 0;
    }

    // A search history stored as name%type%id: its names, ids and types, and a last row (id -1) that clears it
    private String[] historyRows(String[] olds, int[] ids, int[] types) {
        // ids and types are the caller's arrays of historySize length and are filled in place.
        // names gets the same length, so its last slot remains for the delete row.
        String[] names = new String[ids.length];
        for (int h = 0; h < olds.length; h++) {
            String[] splitted = olds[h].split("%");
            // The name ends before the second-to-last separator, so "A%B%1%42" gives the name
            // "A%B", type 1 and id 42, and a name that contains % survives.
            names[h] = olds[h].substring(0, olds[h].lastIndexOf("%", olds[h].lastIndexOf("%") - 1));
            types[h] = Integer.parseInt(splitted[splitted.length - 2]);
            ids[h] = Integer.parseInt(splitted[splitted.length - 1]);
        }
        // Skipped for an empty history, where all arrays have length 0.
        if (names.length > 0) {
            names[names.length - 1] = getString(R.string.delete_all_searches);
            ids[ids.length - 1] = -1;
        }
        return names;
    }

    public void reloadSearches() {
        String[] olds = store.getSearches(this);
        int[] ids = new int[historySize(olds)];
        int[] types = new int[ids.length];
        String[] names = historyRows(olds, ids, types);
        final SearchAdapter adapter = new SearchAdapter(names, ids, types, false, R.layout.search_item, this, this);
        discoSearchList.setAdapter(adapter);
        findViewById(R.id.disco_search_empty).setVisibility(View.GONE);
        discoSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row clears the history and reloads it. With no history left, the list
                // becomes empty.
                if (position == adapter.getCount() - 1) {
                    store.removeAllFromSearches(MainActivity.this);
                    reloadSearches();
                } else {
                    pickSearch(adapter, position);
                }
            }
        });
    }

    // A result or a history row is kept in the history; the search closes, then the album opens or the track plays
    private void pickSearch(SearchAdapter adapter, int position) {
        int type = adapter.getType(position);
        int id = adapter.getId(position);
        // The picked row is saved again in name%type%id form, so choosing a history row keeps it
        // in the history.
        store.addToSearches(adapter.getItem(position) + "%" + type + "%" + id, this);
        if (store.getReadOnlyLastActionFromStack().action == StackAction.DISCO_SEARCH) {
            store.deleteLastActionFromStack();
        }
        // Shows the entry that lies under the search, usually DISCOGRAFIA, before the album or
        // track opens on top of it.
        reopen(store.getReadOnlyLastActionFromStack());
        // Type 0 is an album. Any other type is played as a track, and only if the id resolves to
        // a track.
        if (type == 0) {
            gotoSingleAlbum(store.getAlbumMapValue(id));
        } else if (store.getTrackMapValue(id) != null) {
            buildNewAlbumPlayer(store.getTrackMapValue(id));
        }
    }

    // The matches of the search field; null when nothing matches
    public void setSearchVideoAdapter(final SearchVideoAdapter adapter) {
        // An answer for a field emptied meanwhile: the history stays
        if (videoSearchField.getText().toString().trim().isEmpty()) {
            return;
        }
        // A null adapter shows the no-results view and leaves the list empty.
        videoSearchNone.setVisibility(adapter == null ? View.VISIBLE : View.GONE);
        videoSearchList.setAdapter(adapter);
        videoSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSearchedVideo((String) adapter.getItem(position), adapter.getType(position), adapter.getId(position));
            }
        });
    }

    // The history of picked searches, with a last row that deletes them all
    public void reloadVideoSearches() {
        String[] olds = store.getVideoSearches(this);
        final int[] ids = new int[historySize(olds)];
        final int[] types = new int[ids.length];
        final String[] names = historyRows(olds, ids, types);
        videoSearchNone.setVisibility(View.GONE);
        videoSearchList.setAdapter(new SearchVideoAdapter(names, ids, types, false, R.layout.search_item, this, this));
        videoSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last row is the delete-all row, and every other row opens its stored video.
                if (position == names.length - 1) {
                    store.removeAllFromVideoSearches(MainActivity.this);
                    reloadVideoSearches();
                } else {
                    openSearchedVideo(names[position], types[position], ids[position]);
                }
            }
        });
    }

    // Back: the open overlays and screens first, then the back stack

    @Override
    public void onBackPressed() {
        // Each check that handles the press returns, so a single press closes at most one layer.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        // A video promo can't be skipped
        if (adFrame.getVisibility() == View.VISIBLE) {
            return;
        }
        // The chat gets the first say on back, ahead of the players.
        if (store.getChatFragment() != null && store.getChatFragment().manageChatBack()) {
            return;
        }
        VideoFragment video = store.getVideoFragment();
        // A big video handles back itself first. If it doesn't, it shrinks, the orientation lock
        // is released and it is marked reduced, while its entry stays on the stack.
        if (video != null && !video.isReduced) {
            if (!video.manageVideoFragmentBack()) {
                requestOrientation(Configuration.ORIENTATION_UNDEFINED);
                video.makeVideoRiduced(null);
                video.isReduced = true;
            }
            return;
        }
        PlayerFragment player = store.getPlayerFragment();
        // A big player first closes its lyrics panel, and only a second press makes it small.
        if (player != null && !player.isReduced()) {
            if (player.lyricsVisibility() == View.VISIBLE) {
                player.hideLyrics();
            } else {
                player.makeSmall();
            }
            return;
        }
        LyricsFragment lyrics = store.getLyricsFragment();
        if (lyrics != null) {
            if (!lyrics.manageLyricsBack()) {
                // Pops the lyrics entry only when it is on top. Opening a track's lyrics from
                // onOption pushes none.
                StackAction top = store.getReadOnlyLastActionFromStack().action;
                if (top == StackAction.LYRICS_ALBUM || top == StackAction.LYRICS_TRACK) {
                    store.deleteLastActionFromStack();
                }
                removeLyricsFrament();
            }
            return;
        }
        TopHitsFragment hits = store.getTopHitsFragment();
        if (hits != null) {
            // The top-hits screen may consume back itself. Otherwise removeTopHits also pops its
            // _TOP_ entries.
            if (!hits.manageTopHitsBack()) {
                removeTopHits();
            }
            return;
        }
        if (manageSectionBack()) {
            return;
        }
        // The top entry is popped and the one below decides what shows. With only NULLABLE left,
        // any section other than home goes home.
        if (store.getReadOnlyLastActionFromStack().action != StackAction.NULLABLE) {
            store.deleteLastActionFromStack();
            reopen(store.getReadOnlyLastActionFromStack());
        } else if (section != 1) {
            showSection(1, null);
        } else {
            // ActivityLogin is below and would start HOME again: the app only goes to the background
            moveTaskToBack(true);
        }
    }

    private boolean manageSectionBack() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // These two fragments' own answer decides whether back was consumed.
        if (f instanceof LastAlbumFragment) {
            return ((LastAlbumFragment) f).manageLastAlbumBack();
        } else if (f instanceof MyMusicFragment) {
            return ((MyMusicFragment) f).manageMyMusicBack();
        } else if (f instanceof NewsFragment && ((NewsFragment) f).manageNewsBack()) {
            // After the news screen handled back, its NEWS_SINGLE entry is popped when it is on
            // top.
            if (store.getReadOnlyLastActionFromStack().action == StackAction.NEWS_SINGLE) {
                store.deleteLastActionFromStack();
            }
            return true;
        } else if (f instanceof ToursFragment && ((ToursFragment) f).manageTourBack()) {
            // The tour page pushes its entry each time it is shown
            while (store.getReadOnlyLastActionFromStack().action == StackAction.TOUR_SINGLE) {
                store.deleteLastActionFromStack();
            }
            return true;
        } else if (section == 6 && videoSearchLayout.getVisibility() == View.VISIBLE) {
            closeVideoSearch();
            return true;
        }
        return false;
    }

    // Shows the screen a back stack entry names; screens that push their own entry are popped first
    private void reopen(StackItem item) {
        // Entries pushed with "" (section entries and searches) give id 0. The others carry a
        // numeric id.
        int id = item.value.isEmpty() ? 0 : Integer.parseInt(item.value);
        switch (item.action) {
            case NULLABLE:
                showSection(1, null);
                break;
            case NEWS_SINGLE:
                // The entry is popped because showSingleNews rebuilds the screen through
                // openSection.
                store.deleteLastActionFromStack();
                showSingleNews(id);
                break;
            case TOUR_SINGLE:
                // All stacked tour entries are popped before the tour page is shown, because the
                // page pushes its own again.
                while (store.getReadOnlyLastActionFromStack().action == StackAction.TOUR_SINGLE) {
                    store.deleteLastActionFromStack();
                }
                showSection(4, new ToursFragment(store.getTourById(id, this)));
                break;
            case ALBUM_SINGLE:
                // Popped first, so gotoSingleAlbum pushes it back once instead of leaving a
                // duplicate.
                store.deleteLastActionFromStack();
                gotoSingleAlbum(store.getAlbumMapValue(id, this));
                break;
            case DISCOGRAFIA:
            // Both show the discography. showDisco then reads the top, so DISCO_SEARCH opens the
            // search over it.
            case DISCO_SEARCH:
                showSection(5, null);
                break;
            case ALBUM_TOP_LISTENED:
            case ALBUM_TOP_VOTED:
            case TRACK_TOP_LISTENED:
            case TRACK_TOP_VOTED:
            case VIDEO_TOP_WATCHED:
            case VIDEO_TOP_VOTED:
                store.deleteLastActionFromStack();
                String name = item.action.name();
                // TRACK_TOP_VOTED gives Vote.TRACK with ORDER_BY_VOTED. VIDEO_TOP_WATCHED gives
                // Vote.VIDEO with ORDER_BY_LISTENED, since any name not ending in VOTED uses that
                // order.
                int kind = name.startsWith("ALBUM") ? Vote.ALBUM : name.startsWith("TRACK") ? Vote.TRACK : Vote.VIDEO;
                loadTopHitsFragment(kind, name.endsWith("VOTED") ? Utils.ORDER_BY_VOTED : Utils.ORDER_BY_LISTENED);
                break;
            case CHAT_PUBLIC:
            case CHAT_FRIENDS:
            case CHAT_PRIVATE:
                reopenChat(item.action, id);
                break;
            case VIDEO_SEARCH:
                // Popped first, because openVideoSearch pushes VIDEO_SEARCH again.
                store.deleteLastActionFromStack();
                if (section != 6) {
                    showSection(6, null);
                }
                openVideoSearch();
                break;
            case VIDEO_SINGLE:
                store.deleteLastActionFromStack();
                VideoFragment video = store.getVideoFragment();
                // The reduced player of the same video grows back. Any other case opens the video
                // anew.
                if (video != null && video.isReduced && video.getPlayingVideoID() == id) {
                    // makeVideoBig pushes the entry again
                    video.makeVideoBig(null);
                    video.isReduced = false;
                } else {
                    showSingleVideo(id);
                }
                break;
            default:
                // Finds the section whose entry matches and shows it unless it is already on
                // screen. SETTINGS resolves to key 12, because the scan starts at 1 and skips key
                // 0.
                for (int key = 1; key < SECTION_ACTIONS.length; key++) {
                    if (SECTION_ACTIONS[key] == item.action && key != section) {
                        showSection(key, sectionFragment(key));
                    }
                }
                break;
        }
    }

    // Option dialogs

    public void showAlbumDialog(Album a) {
        // The buy row appears only when the album has a non-empty buyPath.
        if (a.buyPath == null || a.buyPath.isEmpty()) {
            showOptions(new int[]{R.string.opt_play, R.string.opt_vote, R.string.opt_lyrics, R.string.opt_share}, null, a, null);
        } else {
            showOptions(new int[]{R.string.opt_play, R.string.opt_vote, R.string.opt_lyrics, R.string.opt_share, R.string.opt_buy}, null, a, null);
        }
    }

    public void showAlbumDialogSearch(Album a) {
        showAlbumDialog(a);
    }

    public void showTrackDialog(Track t) {
        // The second row is add or remove, depending on whether the track is already in My Music.
        showOptions(new int[]{R.string.opt_play, myMusicOption(t), R.string.opt_vote, R.string.opt_lyrics,
                R.string.opt_go_album, R.string.opt_share}, t, null, null);
    }

    public void showTrackDialogSearch(Track t) {
        showTrackDialog(t);
    }

    private int myMusicOption(Track t) {
        return t.isInMyTracks(this) ? R.string.opt_remove_my_music : R.string.opt_add_my_music;
    }

    // Rows 0 and 3 are about the video's track, and DialogAdapter hides them when it has none
    public void showVideoDialog(Video v) {
        showOptions(new int[]{R.string.opt_play_track, R.string.opt_vote, R.string.opt_share, R.string.opt_go_album},
                store.getVideoAssociatedTrack(this, v.video_id), null, v);
    }

    private void showOptions(final int[] options, final Track t, final Album a, final Video v) {
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = getString(options[i]);
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(this);
        // The video variant gives DialogAdapter the video, so it can hide the rows about the
        // track.
        list.setAdapter(v != null ? new DialogAdapter(labels, R.layout.dialog_item, v, this)
                : new DialogAdapter(labels, R.layout.dialog_item, this));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // options[position] turns the row back into its string id, so onOption branches on
                // the option, not on its position in the list.
                onOption(options[position], t, a, v);
            }
        });
        dialog.setContentView(list);
        dialog.show();
    }

    // The video comes first, then the track (a video's own track), then the album
    private void onOption(int option, Track t, Album a, Video v) {
        if (option == R.string.opt_play || option == R.string.opt_play_track) {
            // Without a track the album's first track plays. An album with no tracks plays
            // nothing.
            Track[] tracks = t == null ? store.getAlbumTracks(a.album_id) : new Track[]{t};
            if (tracks.length > 0) {
                buildNewAlbumPlayer(tracks[0]);
            }
        } else if (option == R.string.opt_add_my_music) {
            t.addToMyTracks(this);
            Toast.makeText(this, getString(R.string.song_added), Toast.LENGTH_SHORT).show();
        } else if (option == R.string.opt_remove_my_music) {
            t.deleteFromMyTracks(this);
            Toast.makeText(this, getString(R.string.song_removed), Toast.LENGTH_SHORT).show();
        } else if (option == R.string.opt_vote) {
            if (v != null) {
                new VoteDialog(this, getString(R.string.vote_kind_video), null, null, v).showDialog(this);
            } else if (t != null) {
                new VoteDialog(this, getString(R.string.vote_kind_track), t, null, null).showDialog(this);
            } else {
                new VoteDialog(this, getString(R.string.vote_kind_album), null, a, null).showDialog(this);
            }
        } else if (option == R.string.opt_lyrics) {
            // The player shrinks first, so the lyrics overlay isn't hidden under a big player.
            reducePlayer();
            if (t != null) {
                loadLyrics(null, t);
            } else {
                // Only the album case pushes an entry here. A track's lyrics open without one.
                store.addActionToBackStack(StackAction.LYRICS_ALBUM, String.valueOf(a.album_id));
                loadLyrics(a, null);
            }
        } else if (option == R.string.opt_go_album) {
            reducePlayer();
            // Reached from track and video dialogs, which pass a track. The album dialog doesn't
            // offer this row.
            gotoSingleAlbum(store.getAlbumMapValue(t.album_id, this));
        } else if (option == R.string.opt_share) {
            if (v != null) {
                share(v.video_id, SharableItem.VIDEO, Utils.URL_SHARE_VIDEO);
            } else if (t != null) {
                share(t.track_id, SharableItem.TRACK, Utils.URL_SHARE_TRACK);
            } else {
                share(a.album_id, SharableItem.ALBUM, Utils.URL_SHARE_ALBUM);
            }
        } else if (option == R.string.opt_buy) {
            openAdFromUrl(a.buyPath);
        }
        // The player's own add/remove icon follows My Music
        if ((option == R.string.opt_add_my_music || option == R.string.opt_remove_my_music) && playerView() != null) {
            playerView().checkIfAlreadyInMyTracks();
        }
    }

    // A screen opened from the big player's menu would be under it: the player becomes the small bar
    private void reducePlayer() {
        PlayerFragment player = playerView();
        if (player != null && !player.isReduced()) {
            player.makeSmall();
        }
    }

    private void share(int id, SharableItem kind, String url) {
        // The Sharable is told about the share before the chooser opens.
        new Sharable(id, kind).share();
        // The text is the share URL with the id appended: for track 42 it is URL_SHARE_TRACK
        // followed by 42.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url + id);
        startActivity(Intent.createChooser(send, getString(R.string.opt_share)));
    }

    // The rated marks in the lists on screen follow the vote
    public void dismissedVoteDialog() {
        TopHitsFragment hits = store.getTopHitsFragment();
        if (hits != null && hits.topAdapter != null) {
            // The top-hits list redraws only when the screen and its adapter exist.
            hits.topAdapter.notifyDataSetChanged();
        }
        // The vote marks of the track and video lists on screen
        invalidateList();
        invalidateVideoAdapter(playingVideoId);
    }

    public void showFullFirstStartDialog() {
        // Marked shown before the dialog opens.
        store.setFirstStartDialogShown(this);
        new StartupTextDialog(store.getFirstStartDialogClickText(this), store.getFirstStartDialogOuterLink(this),
                store.getFirstStartDialogUpperText(this), store.getFirstStartDialogImage(this),
                store.getFirstStartDialogInnerLink(this), store.getFirstStartDialogInnerPar(this), this).showDialog(this);
    }

    // Messages

    public void openAdFromUrl(String url) {
        // A null or empty URL is ignored, and anything else opens with ACTION_VIEW.
        if (url != null && !url.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void privateDisabled() {
        Toast.makeText(this, getString(R.string.private_disabled), Toast.LENGTH_LONG).show();
    }

    public void showGeneralToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void showToast(int stringRes) {
        Toast.makeText(this, getString(stringRes), Toast.LENGTH_LONG).show();
    }

    // After the remote wipe: the login screen, without this one
    public void goLogin() {
        // The player is stopped and unbound first, so no music or binding outlives the logout. The
        // Storage reference is cleared before finish.
        unboundPlayer();
        startActivity(new Intent("com.sampleartist.LOGIN"));
        store.setMainActivity(null);
        finish();
    }

    // Ads

    public boolean isInterstitialReady() {
        // Reflects the interstitial that onCreate and onAdClosed request.
        return interstitial.isLoaded();
    }

    // The video promo player; it plays at once when the video is waiting for it
    public void createImaPlayer(String vastTag) {
        imaPlayer = new ImaPlayer(vastTag);
        VideoFragment video = store.getVideoFragment();
        // The promo starts only when the video screen is already waiting for it.
        if (video != null && video.isShowingAd) {
            showVideoAd();
        }
    }

    // The promo frame covers the video until the ad ends; the ad service never fills, so it ends
    // as soon as it is asked and the video plays
    public void showVideoAd() {
        adFrame.setVisibility(View.VISIBLE);
        new SonarmusicAdHelper().getVideoAd(this);
        // Posted, so the frame is shown and laid out before videoAdEnded hides it again.
        adFrame.post(new Runnable() {
            @Override
            public void run() {
                videoAdEnded();
            }
        });
    }

    private void videoAdEnded() {
        Log.e("ADS", "video promo not filled");
        hideAdFrame();
        // The promo player is dropped, so a later createImaPlayer starts fresh.
        imaPlayer = null;
        VideoFragment video = store.getVideoFragment();
        if (video != null) {
            video.playPlayerAfterAd();
        }
    }

    public void hideAdFrame() {
        adFrame.setVisibility(View.GONE);
    }

    // AudioPlayerService.PlayerInterface: the service may outlive this screen, so only Storage's live player is used

    @Override
    public void updateTrackUI() {
        // playerView is null when no player exists or its views are gone, and then only the lists
        // are refreshed.
        if (playerView() != null) {
            playerView().setTrackUI();
        }
        invalidateList();
    }

    @Override
    public void updateSeek(long position) {
        if (playerView() != null && store.getPlayerService() != null) {
            // The service's long position is narrowed to int for the player's progress.
            playerView().setProgress((int) position);
        }
    }

    @Override
    public void updateShuffle(boolean isShuffling) {
        if (playerView() != null) {
            playerView().setShuffler(isShuffling);
        }
    }

    @Override
    public void updateRepeat(boolean isRepeating) {
        if (playerView() != null) {
            playerView().setRepeater(isRepeating);
        }
    }

    @Override
    public void pauseUI() {
        if (playerView() != null) {
            playerView().setPausedUI();
        }
        invalidateList();
    }

    @Override
    public void resumedPlayer() {
        if (playerView() != null) {
            playerView().setPlayingUI();
        }
        invalidateList();
    }

    @Override
    public void stopUI() {
        // Unlike pauseUI, this leaves the list marks as they are.
        if (playerView() != null) {
            playerView().setPausedUI();
        }
    }

    // PlayerFragment.PlayerInterface

    @Override
    public void pausePlaying() {
        // Calls made while no service is connected are dropped.
        if (store.getPlayerService() != null) {
            store.getPlayerService().pausePlaying();
        }
    }

    @Override
    public void startNewPlaying(Track t) {
        if (store.getPlayerService() != null) {
            store.getPlayerService().justStartTrack(t);
        }
    }

    @Override
    public void resumePlaying() {
        if (store.getPlayerService() != null) {
            store.getPlayerService().resumePlaying();
        }
    }

    // The playing marks of the track lists on screen
    @Override
    public void invalidateList() {
        // Id 0 means nothing is playing, which clears the marks.
        int playing = 0;
        if (store.getPlayerService() != null && store.getPlayerService().getTrack() != null) {
            playing = store.getPlayerService().getTrack().track_id;
        }
        // Walks the whole view tree under drawerLayout, so every TrackAdapter list on screen, such
        // as the album page, is refreshed.
        markPlaying(drawerLayout, playing);
        if (store.getTopHitsFragment() != null) {
            store.getTopHitsFragment().invalidatePlayingTrack();
        }
        if (store.getMyMusicFragment() != null && store.getMyMusicFragment().getView() != null) {
            store.getMyMusicFragment().invalidateList();
        }
    }

    // Album pages and lyrics lists show their tracks through a TrackAdapter
    private void markPlaying(View v, int playing) {
        // Views other than a ListView have no adapter here, so only their children are searched.
        ListAdapter list = v instanceof ListView ? ((ListView) v).getAdapter() : null;
        // The album page's list has a header: its adapter wraps the TrackAdapter
        if (list instanceof HeaderViewListAdapter) {
            list = ((HeaderViewListAdapter) list).getWrappedAdapter();
        }
        // A track list is updated, and its rows are not descended into. Any other ViewGroup,
        // including a ListView with another adapter, is searched child by child.
        if (list instanceof TrackAdapter) {
            TrackAdapter adapter = (TrackAdapter) list;
            adapter.newPlaying(playing);
            adapter.notifyDataSetChanged();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                markPlaying(((ViewGroup) v).getChildAt(i), playing);
            }
        }
    }

    // The track options, without play
    @Override
    public void showTrackDialogFromAudioPlayer(Track t) {
        // The player already plays the track, so the play row is left out.
        showOptions(new int[]{myMusicOption(t), R.string.opt_vote, R.string.opt_lyrics, R.string.opt_go_album,
                R.string.opt_share}, t, null, null);
    }

    // A bar at the bottom while small, so the screen under it stays usable
    @Override
    public void madeSmall() {
        sizePlayerFrame(true);
    }

    @Override
    public void madeBig() {
        sizePlayerFrame(false);
    }

    private void sizePlayerFrame(boolean small) {
        View frame = findViewById(R.id.player_frame);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        // 64dp: the height of the player's small bar (smallPlayer)
        params.height = small ? (int) (64 * getResources().getDisplayMetrics().density) : ViewGroup.LayoutParams.MATCH_PARENT;
        // Bottom-aligned, so the small bar sits at the foot of the screen while the big player
        // fills it.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        frame.setLayoutParams(params);
    }

    // VideoFragment.VideoPlayerInterface

    @Override
    public Context getAppContext() {
        return this;
    }

    // The playing mark in the section's list and in the list under the player
    @Override
    public void invalidateVideoAdapter(int newPlaying) {
        // Stored so that later list adapters from showVideoList keep the mark.
        playingVideoId = newPlaying;
        if (videoAdapter != null) {
            videoAdapter.setPlayingID(newPlaying);
            videoAdapter.notifyDataSetChanged();
        }
        VideoFragment video = store.getVideoFragment();
        // The list under the player is updated only once it has an adapter.
        if (video != null && video.videoAdapter != null) {
            video.invalidateVideoList(newPlaying);
        }
    }

    @Override
    public void closeVideoPlayer() {
        VideoFragment video = store.getVideoFragment();
        // Removed only while the fragment manager still holds it. Storage's reference, the stack
        // entries, the system bars, the orientation lock and the ad frame are reset either way.
        if (video != null && getSupportFragmentManager().getFragments().contains(video)) {
            getSupportFragmentManager().beginTransaction().remove(video).commitNowAllowingStateLoss();
        }
        store.setVideoFragment(null);
        takeAwayBack();
        showSystemUI();
        requestOrientation(Configuration.ORIENTATION_UNDEFINED);
        hideAdFrame();
    }

    @Override
    public void hideSystemUI() {
        // Full screen: the status and navigation bars hide and reappear only transiently on a
        // swipe, with the layout kept stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    // The reduced video gives up its entries; back then passes it by (onBackPressed asks only a big one)
    @Override
    public void takeAwayBack() {
        // Pops every VIDEO_SINGLE entry on top, until an entry of another kind is there.
        while (store.getReadOnlyLastActionFromStack().action == StackAction.VIDEO_SINGLE) {
            store.deleteLastActionFromStack();
        }
    }

    // Made big again: makeVideoBig pushes its entry itself
    @Override
    public void setUpBack() {
    }

    @Override
    public void requestOrientation(int orientation) {
        // Only landscape and portrait lock the screen. Any other value, including
        // ORIENTATION_UNDEFINED, releases the lock.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
