/*
 * Shows a rating dialog for one track, album or video and lets the user cast, view or delete a 1–5
 * vote. The constructor stores the item references; showDialog builds the Dialog, fills the header
 * from whichever item is non-null, sets voteType and releaseID, and then calls loadData. loadData
 * reads the average and any existing vote from the shared Storage singleton using those two keys,
 * and arms either a delete action or the five vote icons. A vote click saves the vote and
 * schedules closerRunnable; dismissDialog cancels that callback, notifies MainActivity and closes
 * the dialog, so it needs showDialog to have run first.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class VoteDialog {

    //STORAGE
    Storage store = Storage.getInstance();

    //VOTE
    RobotoMediumTextView chiudi, intro;

    RelativeLayout closeLayout;
    /**
     * Set true when the dialog is built and false when it is cancelled.
     */
    boolean isUp = false;
    /**
     * Chosen in showDialog from which item is non-null; paired with releaseID it is the key for
     * every Storage call in this class.
     */
    int voteType;  // a Vote kind
    /**
     * Stays 0 until showDialog copies the id of the chosen item.
     */
    int releaseID = 0;
    /**
     * Posts closerRunnable on the thread that created this object, which is the thread that builds
     * the dialog.
     */
    final Handler handler = new Handler();

    //UI CONTROLS
    Dialog dialog;
    RobotoLightTextView titleText, artistText;
    RobotoRegularTextView kindText, voteAverage;
    ImageView cover, checker, vote1, vote2, vote3, vote4, vote5, stars;

    //EXTRAS
    boolean stillClose = true;
    /**
     * Runs 500 ms after a vote click and closes the dialog only while stillClose is true; the
     * delete-vote click sets it false, and each new vote sets it back to true.
     */
    Runnable closerRunnable = new Runnable() {
        @Override
        public void run() {
            if(stillClose)
                dismissDialog();
        }
    };

    //REFERENCES
    String toVoteKind; //LS INDICA SE SI DEVE VOTARE UN ALBUM, UNA TRACCIA O UN VIDEO
    Track t;
    Album a;
    Video v;
    Context ctx;


    /**
     * The same activity is kept twice: as a Context for resources and Glide, and as MainActivity
     * for the dismiss callback. Callers are expected to pass exactly one non-null item among t, a
     * and v.
     */
    public VoteDialog(MainActivity ctx,String toVote,Track t,Album a,Video v) {
        this.toVoteKind = toVote;
        this.t = t;
        this.a = a;
        this.v = v;
        this.ctx = ctx;
        this.mainAct = ctx;
    }

    /**
     * Builds a fresh Dialog on every call, so any view fields from an earlier showing are
     * replaced.
     */
    public void showDialog(Context activity){
        isUp = true;
        dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // Back-press or an outside touch cancels the dialog, and this routes the cancel through
        // dismissDialog so the pending close is removed and MainActivity is told.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isUp = false;
                dismissDialog();
            }
        });


        // The content view must be set before the findViewById calls below, or they return
        // nothing.
        dialog.setContentView(R.layout.vota_dialog);

        cover = (ImageView) dialog.findViewById(R.id.dummy_id_3);
        titleText = (RobotoLightTextView) dialog.findViewById(R.id.vote_titler);
        artistText = (RobotoLightTextView) dialog.findViewById(R.id.vote_artist);
        kindText = (RobotoRegularTextView) dialog.findViewById(R.id.rated_classification);

        checker = (ImageView) dialog.findViewById(R.id.vote_check);
        vote1 = (ImageView) dialog.findViewById(R.id.vote_1);
        vote2 = (ImageView) dialog.findViewById(R.id.vote_2);
        vote3 = (ImageView) dialog.findViewById(R.id.vote_3);
        vote4 = (ImageView) dialog.findViewById(R.id.vote_4);
        vote5 = (ImageView) dialog.findViewById(R.id.vote_5);
        stars = (ImageView) dialog.findViewById(R.id.star_item);

        chiudi = (RobotoMediumTextView) dialog.findViewById(R.id.close_text);
        intro = (RobotoMediumTextView) dialog.findViewById(R.id.dummy_id_1);
        closeLayout = (RelativeLayout) dialog.findViewById(R.id.dummy_id_578);
        voteAverage = (RobotoRegularTextView) dialog.findViewById(R.id.vote_text);


        // The three checks run in order and each one overwrites voteType and releaseID, so if
        // several items are set, video wins over album and album wins over track. If none is set,
        // releaseID stays 0 and voteType keeps its default of 0.
        if(t!=null) {
            loadTrack(t);
            voteType = Vote.TRACK;
            releaseID = t.track_id;
        }

        if(a!=null) {
            loadAlbum(a);
            voteType = Vote.ALBUM;
            releaseID = a.album_id;
        }

        if(v!=null) {
            loadVideo(v);
            voteType = Vote.VIDEO;
            releaseID = v.video_id;
        }

        // Logs the resolved kind and id.
        Log.e("VOTE","KIND: "+voteType+" ID: "+releaseID);
        // Must run after voteType and releaseID are resolved, because every Storage lookup in
        // loadData uses them.
        loadData();
        dialog.show();
    }
    /**
     * Every icon is reset to its off image first, so running this again after a delete clears the
     * vote that was highlighted. The closeLayout listener is also replaced on each run to match
     * the current voted or not-voted state.
     */
    private void loadData(){

        vote1.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_1_off));
        vote2.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_2_off));
        vote3.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_3_off));
        vote4.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_4_off));
        vote5.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_5_off));

        //AVERAGE
        if(store.getAverage(voteType,releaseID)!=null) {
            voteAverage.setText(store.getAverage(voteType,releaseID) + "/5.0");
            // A "#" pattern with CEILING rounding turns the average into a whole number, rounding
            // it up. For example, 3.2 formats as "4" and selects star_4, while 3.0 stays 3. The
            // text above still shows the unrounded value.
            DecimalFormat df = new DecimalFormat("#");
            df.setRoundingMode(RoundingMode.CEILING);

            switch (Integer.parseInt(df.format(store.getAverage(voteType,releaseID)))) {
                case 0:
                    stars.setImageDrawable(ctx.getResources().getDrawable(R.drawable.star_0));
                    break;
                case 1:
                    stars.setImageDrawable(ctx.getResources().getDrawable(R.drawable.star_1));
                    break;
                case 2:
                    stars.setImageDrawable(ctx.getResources().getDrawable(R.drawable.star_2));
                    break;
                case 3:
                    stars.setImageDrawable(ctx.getResources().getDrawable(R.drawable.star_3));
                    break;
                case 4:
                    stars.setImageDrawable(ctx.getResources().getDrawable(R.drawable.star_4));
                    break;
                case 5:
                    stars.setImageDrawable(ctx.getResources().getDrawable(R.drawable.star_5));
                    break;
                // Any rounded value outside 0 to 5 falls back to the empty star image.
                default:
                    stars.setImageDrawable(ctx.getResources().getDrawable(R.drawable.star_0));
                    break;
            }

        } else {
            voteAverage.setText("--/5.0");
            stars.setImageDrawable(ctx.getResources().getDrawable(R.drawable.star_0));
        }
        //END AVERAGE DATA


        if (store.isVoted(voteType,releaseID)) { //IF-HAS-VOTED AREA

            // The user has already voted, so the close label becomes the delete action and the
            // check mark turns yellow.
            chiudi.setText(ctx.getResources().getString(R.string.delete_vote));
            intro.setText(ctx.getResources().getString(R.string.my_vote));

            checker.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_check_yellow));
            // Clears stillClose, deletes the stored vote by passing its current value, and then
            // reruns loadData. That run takes the not-voted branch, turns every icon off and
            // attaches the vote listeners.
            closeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   stillClose = false;
                    store.deleteVote(ctx,releaseID, voteType, store.getVote(voteType,releaseID));
                    loadData();

                }
            });


            // Only the icon matching the saved vote is lit. A value outside 1 to 5 leaves every
            // icon off.
            switch (store.getVote(voteType,releaseID)) {
                case 1:
                    vote1.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_1_on));
                    break;
                case 2:
                    vote2.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_2_on));
                    break;
                case 3:
                    vote3.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_3_on));
                    break;
                case 4:
                    vote4.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_4_on));
                    break;
                case 5:
                    vote5.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_5_on));
                    break;
            }

        } else {  //NOT-VOTED-YET AREA

            // Not voted yet: the close label only dismisses, and the check mark is gray.
            chiudi.setText(ctx.getResources().getString(R.string.close_text));
            intro.setText(ctx.getResources().getString(R.string.vote_base));

            checker.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_check_gray));
            closeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });


            // The vote icons get click listeners only on this path. If the dialog opens in the
            // voted state, they stay without listeners until a delete reruns loadData.
            loadVoterSmiles();
        }

    }
    /**
     * The five listeners differ only in the vote value, from 1 to 5, and in which icon they light.
     * Each one sends and saves the vote, switches the labels to the voted state and schedules the
     * close. loadData is not rerun, so closeLayout keeps the close-only listener from the
     * not-voted branch.
     */
    private void loadVoterSmiles(){

        vote1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.sendAndSaveVote(ctx, new Vote(1, voteType, releaseID));
                vote1.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_1_on));
                intro.setText(ctx.getResources().getString(R.string.my_vote));
                stillClose = true;
                checker.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_check_yellow));
                chiudi.setText(ctx.getResources().getString(R.string.delete_vote));
                // The dialog closes half a second after the vote unless it is dismissed first;
                // dismissDialog removes this pending callback.
                handler.postDelayed(closerRunnable,500);

            }
        });

        vote2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.sendAndSaveVote(ctx, new Vote(2, voteType, releaseID));
                vote2.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_2_on));
                intro.setText(ctx.getResources().getString(R.string.my_vote));
                stillClose = true;
                checker.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_check_yellow));
                chiudi.setText(ctx.getResources().getString(R.string.delete_vote));
                handler.postDelayed(closerRunnable,500);

            }
        });

        vote3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.sendAndSaveVote(ctx, new Vote(3, voteType, releaseID));
                vote3.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_3_on));
                intro.setText(ctx.getResources().getString(R.string.my_vote));
                stillClose = true;
                checker.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_check_yellow));
                chiudi.setText(ctx.getResources().getString(R.string.delete_vote));
                handler.postDelayed(closerRunnable,500);

            }
        });

        vote4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.sendAndSaveVote(ctx, new Vote(4, voteType, releaseID));
                vote4.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_4_on));
                intro.setText(ctx.getResources().getString(R.string.my_vote));
                stillClose = true;
                checker.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_check_yellow));
                chiudi.setText(ctx.getResources().getString(R.string.delete_vote));
                handler.postDelayed(closerRunnable,500);
            }
        });

        vote5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.sendAndSaveVote(ctx, new Vote(5, voteType, releaseID));
                vote5.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_5_on));
                intro.setText(ctx.getResources().getString(R.string.my_vote));
                stillClose = true;
                checker.setImageDrawable(ctx.getResources().getDrawable(R.drawable.vote_check_yellow));
                chiudi.setText(ctx.getResources().getString(R.string.delete_vote));
                handler.postDelayed(closerRunnable,500);


            }
        });

    }

    /**
     * The cover comes from the track's album, looked up in Storage by album_id, so that album must
     * be present there. res_local chooses between a bundled drawable and a remote image loaded by
     * Glide with a placeholder.
     */
    private void loadTrack(Track t){
        kindText.setText(toVoteKind);
        titleText.setText(t.title);
        artistText.setText(t.artist);
        Album a = store.getAlbumMapValue(t.album_id);
        if(a.res_local)
            cover.setImageResource(a.res_cover);
        else
            Glide.with(ctx).load(a.remote).placeholder(R.drawable.placeholder_cover).into(cover);

        // Marking the text views selected is what lets a TextView run marquee scrolling for long
        // titles and artists.
        titleText.setSelected(true);
        artistText.setSelected(true);
    }

    /**
     * Video covers always load through Glide from cover_path, using the video-specific
     * placeholder.
     */
    private void loadVideo(Video v){
        kindText.setText(toVoteKind);
        titleText.setText(v.title);
        artistText.setText(v.artist);


        Glide.with(ctx).load(v.cover_path).placeholder(R.drawable.video_cover_placeholder).into(cover);


        titleText.setSelected(true);
        artistText.setSelected(true);

    }

    /**
     * Uses the same local-or-remote cover rule as loadTrack, but reads it from the album directly.
     */
    private void loadAlbum(Album a){
        kindText.setText(toVoteKind);
        titleText.setText(a.title);
        artistText.setText(a.artist);
        if(a.res_local)
            cover.setImageResource(a.res_cover);
        else
            Glide.with(ctx).load(a.remote).placeholder(R.drawable.placeholder_cover).into(cover);

        titleText.setSelected(true);
        artistText.setSelected(true);
    }




    /**
     * The pending close is removed first, so it cannot fire again after this dismissal.
     * MainActivity is then notified and the dialog closed; dialog must already exist from
     * showDialog.
     */
    public void dismissDialog(){
        handler.removeCallbacks(closerRunnable);
        mainAct.dismissedVoteDialog();
        dialog.dismiss();
    }


    /**
     * Holds the same object as ctx, typed as MainActivity so dismissDialog can call
     * dismissedVoteDialog.
     */
    MainActivity mainAct;



}
