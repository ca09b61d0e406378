package com.cynovo.mainPackage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.ads.interactivemedia.ImaPlayer;

/**
 * The app's main screen: it hosts the sections, the audio and video players and the chat.
 */
public class MainActivity extends AppCompatActivity implements AudioPlayerService.PlayerInterface,
        PlayerFragment.PlayerInterface, VideoFragment.VideoPlayerInterface {

    Storage store = Storage.getInstance();

    public ImaPlayer imaPlayer;
    public boolean imaRecreated = false;
    public boolean isInterstitialUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store.setMainActivity(this);
        // Each start refreshes the catalogue and the ranks (SynchDB and SynchRanksAverages)
        startService(new Intent(this, SynchDBService.class));
    }

    @Override
    protected void onDestroy() {
        if (store.getMainActivity() == this) {
            store.setMainActivity(null);
        }
        super.onDestroy();
    }

    // Player

    public void bindPlayer() {
    }

    public void unboundPlayer() {
    }

    public void buildNewAlbumPlayer(Track t) {
    }

    public void buildNewMyMusicPlayer(Track t) {
    }

    public void manageTrackItemClick(Track t) {
    }

    public void showRadioPlayer() {
    }

    // Drawer and sections

    public void openDrawer() {
    }

    public void setUpDrawer() {
    }

    public void gotoSingleAlbum(Album a) {
    }

    public void loadLyrics(Album a, Track t) {
    }

    public void removeLyricsFrament() {
    }

    public void loadTopHitsFragment(int kind, int order) {
    }

    public void removeTopHits() {
    }

    public void openSingleVideo(Video v) {
    }

    public void showSingleVideo(int videoId) {
    }

    public void showSingleNews(int newsId) {
    }

    public void showSingleTour(int tourId) {
    }

    public void setSearchAdapter(SearchAdapter adapter) {
    }

    public void reloadSearches() {
    }

    public void setSearchVideoAdapter(SearchVideoAdapter adapter) {
    }

    public void reloadVideoSearches() {
    }

    // Option dialogs

    public void showAlbumDialog(Album a) {
    }

    public void showAlbumDialogSearch(Album a) {
    }

    public void showTrackDialog(Track t) {
    }

    public void showTrackDialogSearch(Track t) {
    }

    public void showVideoDialog(Video v) {
    }

    public void dismissedVoteDialog() {
    }

    public void showFullFirstStartDialog() {
    }

    // Messages

    public void openAdFromUrl(String url) {
        if (url != null && !url.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void privateDisabled() {
    }

    public void showGeneralToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void showToast(int stringRes) {
        Toast.makeText(this, getString(stringRes), Toast.LENGTH_LONG).show();
    }

    public void goLogin() {
    }

    // Ads

    public boolean isInterstitialReady() {
        return false;
    }

    public void createImaPlayer(String vastTag) {
    }

    public void showVideoAd() {
    }

    public void hideAdFrame() {
    }

    // AudioPlayerService.PlayerInterface

    @Override
    public void updateTrackUI() {
    }

    @Override
    public void updateSeek(long position) {
    }

    @Override
    public void updateShuffle(boolean isShuffling) {
    }

    @Override
    public void updateRepeat(boolean isRepeating) {
    }

    @Override
    public void pauseUI() {
    }

    @Override
    public void resumedPlayer() {
    }

    @Override
    public void stopUI() {
    }

    // PlayerFragment.PlayerInterface

    @Override
    public void pausePlaying() {
    }

    @Override
    public void startNewPlaying(Track t) {
    }

    @Override
    public void resumePlaying() {
    }

    @Override
    public void invalidateList() {
    }

    @Override
    public void showTrackDialogFromAudioPlayer(Track t) {
    }

    @Override
    public void madeSmall() {
    }

    @Override
    public void madeBig() {
    }

    // VideoFragment.VideoPlayerInterface

    @Override
    public Context getAppContext() {
        return this;
    }

    @Override
    public void invalidateVideoAdapter(int newPlaying) {
    }

    @Override
    public void closeVideoPlayer() {
    }

    @Override
    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void showSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    @Override
    public void takeAwayBack() {
    }

    @Override
    public void setUpBack() {
    }

    @Override
    public void requestOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
