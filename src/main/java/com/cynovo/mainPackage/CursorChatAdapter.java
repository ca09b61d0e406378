/*
 * Turns each row of a chat-message cursor into one inflated chat item view, choosing between an
 * ad, a message sent by the current user, or a message from someone else. newView inflates the
 * same layout for every row, and bindView reads the row into a Message and then switches the
 * matching parts of that view on or off. Message bodies are either a local picture given by Uri, a
 * remote picture or video frame loaded with Glide from a fixed media host prefix, or
 * Base64-encoded text. Others' messages get a slide-out side menu whose buttons call into the
 * shared Storage singleton for friend, spam, info and private-chat actions. The constructor's
 * global flag only decides which channel number spam reports use.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.codec.binary.Base64;

/**
 * A row view may be reused for a different kind of message, so bindView resets the visibility of
 * the bubbles, pictures, play icons, progress ring and side menu on each bind rather than relying
 * on what the view showed before.
 */
public class CursorChatAdapter extends CursorAdapter {

    /**
     * Set from the constructor and read only by the spam listener. True sends reports with channel
     * 0 and false with channel 1.
     */
    private boolean global = true;

    private LayoutInflater cursorInflater;
    /**
     * getCursor returns this field rather than the superclass's current cursor, so it keeps
     * returning the constructor's cursor even if the superclass is given another one.
     */
    private Cursor cursor;
    /**
     * Shared singleton. It reports running uploads, friendship and spam state, sends hide, spam
     * and friend requests, and gives access to the chat fragment and main activity.
     */
    Storage store = Storage.getInstance();

    /**
     * Parses the TimeStamp column in year-month-day hour:minute:second form. chatFormat then
     * rewrites the parsed date as day/month hour:minute for the bubble.
     */
    SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat chatFormat = new SimpleDateFormat("dd/MM HH:mm");


    /**
     * flags is handed unchanged to CursorAdapter. The inflater taken from the context here is the
     * one newView uses for every row.
     */
    public CursorChatAdapter(Context context, Cursor cursor, boolean globalConst, int flags) {
        super(context, cursor, flags);
        this.cursor = cursor;
        this.global = globalConst;

        cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public void bindView(View row, final Context context, Cursor cursor) {
        // The holder is filled by findViewById on every bind and is not kept on the row, so each
        // bind starts from fresh lookups.
        final ChatHolder holder = new ChatHolder();

        holder.textLayoutMine = (RelativeLayout) row.findViewById(R.id.textLayoutMine);
        holder.textLayoutNotMine = (RelativeLayout) row.findViewById(R.id.textLayoutNotMine);
        holder.mine = (RelativeLayout) row.findViewById(R.id.textMine);
        holder.notMine = (RelativeLayout) row.findViewById(R.id.textNotMine);
        holder.textMine = (RobotoRegularTextView) row.findViewById(R.id.textMessageMine);
        holder.textNotMine = (RobotoRegularTextView) row.findViewById(R.id.textMessageNotMine);
        holder.timeMine = (RobotoLightTextView) row.findViewById(R.id.timeMine);
        holder.timeMineBis = (RobotoLightTextView) row.findViewById(R.id.timeMineBis);
        holder.timeNotMine = (RobotoLightTextView) row.findViewById(R.id.timeNotMine);
        holder.profilePicMine = (ImageView) row.findViewById(R.id.profilePicMine);
        holder.profilePicNotMine = (ImageView) row.findViewById(R.id.profilePicNotMine);

        holder.picMine = (ImageView) row.findViewById(R.id.picMine);
        holder.picNotMine = (ImageView) row.findViewById(R.id.picNotMine);

        holder.sideNotMine = (RelativeLayout) row.findViewById(R.id.sideLayoutNotMine);

        holder.fromArtistMine = (ImageView) row.findViewById(R.id.isArtistMine);
        holder.fromArtistNotMine = (ImageView) row.findViewById(R.id.isArtistNotMine);
        holder.authorNotMine = (RobotoMediumTextView) row.findViewById(R.id.textAuthorNotMine);

        holder.makeFriend = (ImageView) row.findViewById(R.id.profilePicNotMine3);
        holder.sendSpam = (ImageView) row.findViewById(R.id.profilePicNotMine2);
        holder.infoUser = (ImageView) row.findViewById(R.id.profilePicNotMine4);
        holder.sendPrivate = (ImageView) row.findViewById(R.id.profilePicNotMine5);

        holder.adLayout = (RelativeLayout) row.findViewById(R.id.adLayout);

        holder.hideMine = (ImageView) row.findViewById(R.id.picHideMine);
        holder.hideNotMine = (ImageView) row.findViewById(R.id.picHideNotMine);

        holder.playVideoMine = (ImageView) row.findViewById(R.id.playPicMine);
        holder.playVideoNotMine = (ImageView) row.findViewById(R.id.playPicNotMine);

        holder.circularProgress = (CircularProgressView) row.findViewById(R.id.progress_upload);
        // The progress ring and both play icons are hidden up front so a recycled row does not
        // keep them. Only the upload and video checks further down turn them back on.
        holder.circularProgress.setVisibility(View.GONE);

        holder.playVideoMine.setVisibility(View.GONE);
        holder.playVideoNotMine.setVisibility(View.GONE);

        Message temp;
        // The first attempt also reads isAd and SenderName. If anything in it throws, the Message
        // is rebuilt from the same columns with isAd 0 and an empty sender name, so the row still
        // binds as a non-ad message.
        try {
            temp = new Message(
                    cursor.getInt(cursor.getColumnIndex("Msg_ID")),
                    cursor.getInt(cursor.getColumnIndex("Sender")),
                    cursor.getString(cursor.getColumnIndex("Testo")),
                    cursor.getString(cursor.getColumnIndex("ContentUrl")),
                    cursor.getString(cursor.getColumnIndex("ProfilePic")),
                    cursor.getString(cursor.getColumnIndex("TimeStamp")),
                    cursor.getInt(cursor.getColumnIndex("FromArtist")),
                    cursor.getInt(cursor.getColumnIndex("isAd")),
                    cursor.getString(cursor.getColumnIndex("SenderName")),
                    cursor.getInt(cursor.getColumnIndex("PicWidth")),
                    cursor.getInt(cursor.getColumnIndex("PicHeight")),
                    context);
        } catch (Exception e) {
            temp = new Message(
                    cursor.getInt(cursor.getColumnIndex("Msg_ID")),
                    cursor.getInt(cursor.getColumnIndex("Sender")),
                    cursor.getString(cursor.getColumnIndex("Testo")),
                    cursor.getString(cursor.getColumnIndex("ContentUrl")),
                    cursor.getString(cursor.getColumnIndex("ProfilePic")),
                    cursor.getString(cursor.getColumnIndex("TimeStamp")),
                    cursor.getInt(cursor.getColumnIndex("FromArtist")),
                    0,
                    "",
                    cursor.getInt(cursor.getColumnIndex("PicWidth")),
                    cursor.getInt(cursor.getColumnIndex("PicHeight")),
                    context);
        }

        // Final copy so the anonymous click listeners and the upload-polling Runnable can capture
        // it.
        final Message actual = temp;

        //DETECT URI FROM LOCAL URL
        if (actual.url.contains("content://") || actual.url.contains("/cynovo/")) {
            actual.urlUri = Uri.parse(actual.url);
            actual.url = "";
        }


        // Ad rows hide both message bubbles and the side menu and show only the ad container. Each
        // bind of an ad row puts a new NativeExpressAdView in place of the one it had.
        if (actual.isAd) {
            holder.mine.setVisibility(View.GONE);
            holder.notMine.setVisibility(View.GONE);
            holder.sideNotMine.setVisibility(View.GONE);

            holder.adLayout.setVisibility(View.VISIBLE);
            NativeExpressAdView adView = new NativeExpressAdView(context);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            // The ad width is the screen width in dp minus 12, and the height is 150 dp. For
            // example, 1080 px at density 3 gives 360 dp and an AdSize of 348 by 150.
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
            adView.setAdSize(new AdSize((int) (dpWidth - 12), 150));


            RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pars.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            adView.setLayoutParams(pars);

            // The container is emptied before adding, so a reused ad row holds only the ad view
            // created in this bind.
            holder.adLayout.removeAllViews();
            holder.adLayout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);
        } else {
            holder.adLayout.setVisibility(View.GONE);
        }


        // Own, non-ad message: the side menu and the other user's bubble are hidden and the own
        // bubble is shown.
        if (actual.isMine() && !actual.isAd()) {
            holder.sideNotMine.setVisibility(View.GONE);

            holder.mine.setVisibility(View.VISIBLE);
            holder.notMine.setVisibility(View.GONE);
            // Local picture. Text and the inline time are hidden and the time under the picture
            // (timeMineBis) is shown instead.
            if (actual.urlUri != null) {
                holder.picMine.setVisibility(View.VISIBLE);
                holder.hideMine.setVisibility(View.GONE);
                holder.textLayoutMine.setVisibility(View.GONE);
                holder.timeMine.setVisibility(View.GONE);
                holder.timeMineBis.setVisibility(View.VISIBLE);

                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                if (actual.picWidth > 0) {
                    // The width left after 55 dp is split off, and the picture takes 60% of it
                    // with its height following the stored aspect ratio. For example, 1080 px at
                    // density 3 gives 1080 - 165 = 915 px available. An 800 by 600 picture then
                    // gets eR 0.75, newW 549 and newH 411.
                    int availableWidth = (int) (displayMetrics.widthPixels - (55 * displayMetrics.density));
                    Log.e("IMG", "aWi: " + availableWidth);
                    double eR = (double) actual.picHeight / (double) actual.picWidth;
                    int newW = (int) (availableWidth * 0.6);
                    int newH = (int) ((availableWidth * 0.6) * eR);
                    double nR = newH / newW;

                    Log.e("IMG", "oW: " + actual.picWidth + " oH: " + actual.picHeight
                            + " oR: " + eR + "nW: " + newW + " nH: " + newH + " nR: " + nR);

                    RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) holder.picMine.getLayoutParams();

                    pars.width = newW;
                    pars.height = newH;
                    // 10 dp left margin, with no margin on the other sides.
                    pars.setMargins((int) (10 * displayMetrics.density), 0, 0, 0);

                    holder.picMine.setLayoutParams(pars);
                    holder.picMine.setAdjustViewBounds(true);
                }

                holder.picMine.setImageURI(actual.urlUri);

                // True while Storage holds a running upload for this Uri. The progress ring then
                // starts at 0.
                if (isVideoEntry(actual.urlUri)) {
                    holder.circularProgress.setVisibility(View.VISIBLE);
                    holder.circularProgress.setProgress(0f);

                    // poll the running upload until it reports completion
                    final Handler h = new Handler();
                    // Polls every 500 ms and reposts itself only while the percentage is below
                    // 100. If the lookup returns no upload, the call on it throws, the catch
                    // swallows the exception, and polling stops without a repost.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int percent = store.getRunningUploadServiceByPathUri(actual.urlUri).getUploadPercentage();
                                holder.circularProgress.setProgress(percent);
                                if (percent < 100) {
                                    h.postDelayed(this, 500);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }, 500);

                }


            } else {
                // A url longer than 5 characters is treated as a remote media path. Anything
                // shorter, including the blanked local case, falls through to the text branch.
                if (actual.url.length() > 5) {
                    holder.picMine.setVisibility(View.VISIBLE);
                    holder.hideMine.setVisibility(View.GONE);

                    // Tapping the picture toggles the chat fragment's delete bin. If the bin is
                    // already showing for this message it is closed, otherwise it is opened for
                    // this message. Nothing happens when there is no chat fragment.
                    holder.picMine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (store.getChatFragment() != null) {
                                if (store.getChatFragment().binVisible()) {
                                    if (store.getChatFragment().binWhich() == actual.message_id) {
                                        store.getChatFragment().disableDeleteBin();
                                    } else {
                                        store.getChatFragment().enableDeleteBin(actual.message_id);
                                    }
                                } else {
                                    store.getChatFragment().enableDeleteBin(actual.message_id);
                                }
                            }
                        }
                    });

                    holder.textLayoutMine.setVisibility(View.GONE);
                    holder.timeMine.setVisibility(View.GONE);
                    holder.timeMineBis.setVisibility(View.VISIBLE);

                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    // Stays SIZE_ORIGINAL when picWidth is unknown, so Glide loads the picture at
                    // its own size.
                    int newW = Target.SIZE_ORIGINAL;
                    int newH = Target.SIZE_ORIGINAL;
                    if (actual.picWidth > 0) {
                        int availableWidth = (int) (displayMetrics.widthPixels - (55 * displayMetrics.density));
                        Log.e("IMG", "aWi: " + availableWidth);
                        double eR = (double) actual.picHeight / (double) actual.picWidth;
                        newW = (int) (availableWidth * 0.6);
                        newH = (int) ((availableWidth * 0.6) * eR);
                        double nR = newH / newW;

                        Log.e("IMG", "oW: " + actual.picWidth + " oH: " + actual.picHeight
                                + " oR: " + eR + "nW: " + newW + " nH: " + newH + " nR: " + nR);

                        RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) holder.picMine.getLayoutParams();

                        pars.width = newW;
                        pars.height = newH;
                        pars.setMargins((int) (10 * displayMetrics.density), 0, 0, 0);

                        holder.picMine.setLayoutParams(pars);
                        holder.picMine.setAdjustViewBounds(true);
                    }

                    // The picture comes from the fixed media prefix plus url. It is resized to
                    // newW by newH, or kept at its own size when both stay SIZE_ORIGINAL, then
                    // center-cropped into the view.
                    Glide.with(context)
                            .load("https://chat-media.example/web/demoartist/" + actual.url)
                            .override(newW, newH)
                            .centerCrop()
                            .into(holder.picMine);

                    // A url containing "frame" is taken to be a video's still frame. The play icon
                    // opens the video by replacing "_framePic.jpg" with ".mp4". For example,
                    // "clip_framePic.jpg" becomes "clip.mp4" on the same prefix, and the picture's
                    // stored width and height are passed to the player.
                    if (isVideoEntry(actual.url)) {
                        holder.playVideoMine.setImageResource(R.drawable.play_icon);
                        holder.playVideoMine.setVisibility(View.VISIBLE);
                        holder.playVideoMine.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String videoUrl = "https://chat-media.example/web/demoartist/" + actual.url;
                                videoUrl = videoUrl.replace("_framePic.jpg", ".mp4");
                                Log.e("VIDEO-PLAYER", "url:" + videoUrl);
                                store.getChatFragment().showPlayerFragment(videoUrl, actual.picWidth, actual.picHeight);
                            }
                        });
                    }
                    Log.e("CHAT", "https://chat-media.example/web/demoartist/" + actual.url);
                } else {
                    holder.picMine.setVisibility(View.GONE);
                    holder.hideMine.setVisibility(View.GONE);
                    holder.textLayoutMine.setVisibility(View.VISIBLE);
                    holder.timeMine.setVisibility(View.VISIBLE);
                    holder.timeMineBis.setVisibility(View.GONE);

                    try {
                        // Text is stored Base64-encoded and is decoded with Commons Codec, then
                        // turned into a String with the platform's default charset. For example,
                        // "aGk=" shows as "hi". Any exception leaves the bubble empty instead of
                        // showing stale text from a recycled row.
                        byte[] valueDecoded = Base64.decodeBase64(actual.text.getBytes());
                        String text = new String(valueDecoded);
                        Log.e("CHAT", "Adapter " + text);
                        holder.textMine.setText(text);
                    } catch (Exception e) {
                        holder.textMine.setText("");
                    }
                }

                // Asks Storage to hide this message, using channel 0 while the fragment reports
                // global chat and 1 otherwise. Nothing is sent when there is no chat fragment.
                holder.hideMine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (store.getChatFragment() != null) {
                            if (store.getChatFragment().isGlobalChatOn()) {
                                store.sendHideChatFirebase(actual.message_id, 0, context);
                            } else {
                                store.sendHideChatFirebase(actual.message_id, 1, context);
                            }
                        }
                    }
                });
            }
            try {
                // Both own-time views get the same reformatted server time. A timestamp that
                // cannot be parsed shows the "sent now" string in both instead.
                holder.timeMine.setText(chatFormat.format(serverFormat.parse(actual.timeStamp)));
                holder.timeMineBis.setText(chatFormat.format(serverFormat.parse(actual.timeStamp)));
            } catch (ParseException e) {
                holder.timeMine.setText(context.getResources().getString(R.string.sent_now));
                holder.timeMineBis.setText(context.getResources().getString(R.string.sent_now));
            }
            if (actual.fromArtist) {
                holder.fromArtistMine.setVisibility(View.VISIBLE);
            } else {
                holder.fromArtistMine.setVisibility(View.GONE);
            }
            // The current user's picture URL comes from Storage. DiskCacheStrategy.ALL caches both
            // the downloaded original and the resized result on disk.
            Glide.with(context).load(store.getProfilePicURL(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.profilePicMine);
        } else {
            // The outer else is also reached by ad rows, so this test keeps the message set-up
            // away from them. Their layout was already arranged by the ad branch.
            if (!actual.isAd()) {
                // Artist messages get one bubble background and others a second one. The padding
                // of 15, 10, 10, 10 dp is set again after each setBackground, because setting a
                // background drawable can replace the view's padding with the drawable's own.
                if (actual.fromArtist) {
                    holder.fromArtistNotMine.setVisibility(View.VISIBLE);
                    holder.textLayoutNotMine.destroyDrawingCache();
                    holder.textLayoutNotMine.setBackground(context.getResources().getDrawable(R.drawable.bubble_not_mine));
                    holder.textLayoutNotMine.setPadding(convertDpToPixel(15, context), convertDpToPixel(10, context), convertDpToPixel(10, context), convertDpToPixel(10, context));
                    holder.textLayoutNotMine.buildDrawingCache();
                } else {
                    holder.fromArtistNotMine.setVisibility(View.GONE);
                    holder.textLayoutNotMine.destroyDrawingCache();
                    holder.textLayoutNotMine.setBackground(context.getResources().getDrawable(R.drawable.bubble_not_mine_2));
                    holder.textLayoutNotMine.setPadding(convertDpToPixel(15, context), convertDpToPixel(10, context), convertDpToPixel(10, context), convertDpToPixel(10, context));
                    holder.textLayoutNotMine.buildDrawingCache();
                }

                holder.mine.setVisibility(View.GONE);
                holder.notMine.setVisibility(View.VISIBLE);

                final RelativeLayout notMineFinal = holder.notMine;
                final RelativeLayout sideFinal = holder.sideNotMine;

                // Each bind closes the side menu. It is hidden, the bubble snaps back to x 0, and
                // the menu moves 200 dp left with zero-duration animations, so a recycled row
                // whose menu was open starts closed.
                sideFinal.setVisibility(View.GONE);
                notMineFinal.animate().x(0).setDuration(0);
                sideFinal.animate().x(-1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics())).setDuration(0);

                notMineFinal.requestLayout();

                // The menu counts as closed when its x is below -10, since the closed spot is -200
                // dp. Opening makes it visible, places it at -200 dp, and over 500 ms slides the
                // bubble 200 dp right and the menu to 0. Closing slides both back, but the menu
                // stays VISIBLE, so the next tap again goes only by position.
                holder.profilePicNotMine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sideFinal.getX() < -10) {
                            sideFinal.setVisibility(View.VISIBLE);
                            Log.e("SIDE", String.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics())));
                            sideFinal.setX(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics()) * -1);
                            notMineFinal.animate().x(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics())).setDuration(500);
                            sideFinal.animate().x(0).setDuration(500);
                            notMineFinal.requestLayout();

                            sideFinal.requestLayout();

                        } else {
                            notMineFinal.animate().x(0).setDuration(500);
                            sideFinal.animate().x(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics()) * -1).setDuration(500);
                            notMineFinal.requestLayout();
                        }
                    }
                });


                final ImageView makeFriendFinal = holder.makeFriend;
                // The icon shows the current friendship as stored in Storage. A tap sends the
                // delete or add request, switches the icon to the opposite action right away, and
                // slides the menu shut.
                if (store.isFriend(actual.sender, context)) {
                    holder.makeFriend.setImageDrawable(context.getResources().getDrawable(R.drawable.delete_red));

                    holder.makeFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            store.sendDeleteFriend(actual.sender, context);
                            makeFriendFinal.setImageDrawable(context.getResources().getDrawable(R.drawable.add_black));
                            notMineFinal.animate().x(0).setDuration(500);
                            sideFinal.animate().x(-1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics())).setDuration(500);
                            notMineFinal.requestLayout();



                        }
                    });
                } else {
                    holder.makeFriend.setImageDrawable(context.getResources().getDrawable(R.drawable.add_black));

                    holder.makeFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            store.sendMakeFriend(actual.sender, context);
                            makeFriendFinal.setImageDrawable(context.getResources().getDrawable(R.drawable.delete_red));
                            notMineFinal.animate().x(0).setDuration(500);
                            sideFinal.animate().x(-1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics())).setDuration(500);
                            notMineFinal.requestLayout();
                        }
                    });
                }

                final ImageView finalSpam = holder.sendSpam;
                // A message already reported only gets the red icon and no listener, so it cannot
                // be reported twice from this row; a recycled row loses the icon and listener of
                // the message it showed before.
                if (!store.isSpammed(actual.message_id, context)) {
                    finalSpam.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_spam));
                    holder.sendSpam.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The adapter's global flag picks the report channel: 0 for global, 1
                            // otherwise. Unlike the hide buttons, which ask the fragment, this
                            // uses the value fixed at construction.
                            if (global) {
                                store.sendSpamReport(actual.message_id, 0, context);
                            } else {
                                store.sendSpamReport(actual.message_id, 1, context);
                            }

                            notMineFinal.animate().x(0).setDuration(500);
                            sideFinal.animate().x(-1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics())).setDuration(500);
                            notMineFinal.requestLayout();

                            finalSpam.setImageDrawable(context.getResources().getDrawable(R.drawable.spam_red));
                        }
                    });
                } else {
                    finalSpam.setImageDrawable(context.getResources().getDrawable(R.drawable.spam_red));
                    holder.sendSpam.setOnClickListener(null);
                }

                // Opens a dialog built from the sender's id, name and profile picture path, with
                // the chat fragment passed along.
                holder.infoUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserInfoDialog dia = new UserInfoDialog(store.getChatFragment(), actual.sender, actual.senderName, actual.profilePicUrl);
                        dia.showDialog(context);
                    }
                });

                // Acts only when the sender is found among the user's friends. An existing private
                // thread is reused, otherwise a new PrivateChat is made for that friend with 0 and
                // an empty string. The fragment reload runs through runOnUiThread, and only when
                // both the main activity and chat fragment exist. Any exception is logged and the
                // tap does nothing else.
                holder.sendPrivate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            if(store.getFriendById(actual.sender, context) != null) {
                                PrivateChat chat = null;
                                try {
                                    chat = store.getPrivateChatByThread(actual.sender, context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("CHAT", "exception: " + e.toString());
                                }
                                if (chat == null) {
                                    chat = new PrivateChat(store.getFriendById(actual.sender, context), 0, "");
                                }
                                final PrivateChat finale = chat;
                                if (store.getMainActivity() != null && store.getChatFragment() != null) {
                                    store.getMainActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            store.getChatFragment().reloadPrivateSingle(finale);
                                        }
                                    });
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            Log.e("CHATS", "Exception @ sendPrivate "+ e.toString());
                        }
                    }
                });

                // Same hide request as for own messages, with the channel again taken from the
                // fragment's current global-chat state.
                holder.hideNotMine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (store.getChatFragment() != null) {
                            if (store.getChatFragment().isGlobalChatOn()) {
                                store.sendHideChatFirebase(actual.message_id, 0, context);
                            } else {
                                store.sendHideChatFirebase(actual.message_id, 1, context);
                            }
                        }
                    }
                });

                // Same delete-bin toggle as on own pictures, keyed by this message's id.
                holder.picNotMine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (store.getChatFragment() != null) {
                            if (store.getChatFragment().binVisible()) {
                                if (store.getChatFragment().binWhich() == actual.message_id) {
                                    store.getChatFragment().disableDeleteBin();
                                } else {
                                    store.getChatFragment().enableDeleteBin(actual.message_id);
                                }
                            } else {
                                store.getChatFragment().enableDeleteBin(actual.message_id);
                            }
                        }
                    }
                });

                // Another user's local picture is shown straight from its Uri, with no resizing,
                // upload progress or video check.
                if (actual.urlUri != null) {

                    holder.picNotMine.setVisibility(View.VISIBLE);
                    holder.hideNotMine.setVisibility(View.GONE);
                    holder.textLayoutNotMine.setVisibility(View.GONE);

                    holder.picNotMine.setImageURI(actual.urlUri);
                } else {
                    if (actual.url.length() > 5) {
                        holder.picNotMine.setVisibility(View.VISIBLE);
                        holder.hideNotMine.setVisibility(View.GONE);
                        holder.textLayoutNotMine.setVisibility(View.GONE);

                        // Same 60%-of-available-width sizing as own pictures. Without a known
                        // picWidth, Glide keeps the picture's own size.
                        int newW = Target.SIZE_ORIGINAL;
                        int newH = Target.SIZE_ORIGINAL;
                        DisplayMetrics displayMetrics;
                        if (actual.picWidth > 0) {
                            displayMetrics = context.getResources().getDisplayMetrics();
                            int availableWidth = (int) (displayMetrics.widthPixels - (55 * displayMetrics.density));
                            Log.e("IMG", "aWi: " + availableWidth);
                            double eR = (double) actual.picHeight / (double) actual.picWidth;
                            newW = (int) (availableWidth * 0.6);
                            newH = (int) ((availableWidth * 0.6) * eR);
                            double nR = newH / newW;

                            Log.e("IMG", "oW: " + actual.picWidth + " oH: " + actual.picHeight
                                    + " oR: " + eR + "nW: " + newW + " nH: " + newH + " nR: " + nR);

                            RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) holder.picNotMine.getLayoutParams();

                            pars.width = newW;
                            pars.height = newH;
                            pars.setMargins((int) (10 * displayMetrics.density), 0, 0, 0);

                            holder.picNotMine.setLayoutParams(pars);
                            holder.picNotMine.setAdjustViewBounds(true);
                        }

                        Glide.with(context)
                                .load("https://chat-media.example/web/demoartist/" + actual.url)
                                .override(newW, newH)
                                .centerCrop()
                                .into(holder.picNotMine);

                        if (isVideoEntry(actual.url)) {
                            holder.playVideoNotMine.setImageResource(R.drawable.play_icon);
                            holder.playVideoNotMine.setVisibility(View.VISIBLE);
                            holder.playVideoNotMine.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String videoUrl = "https://chat-media.example/web/demoartist/" + actual.url;
                                    videoUrl = videoUrl.replace("_framePic.jpg", ".mp4");
                                    Log.e("VIDEO-PLAYER", "url:" + videoUrl);
                                    store.getChatFragment().showPlayerFragment(videoUrl, actual.picWidth, actual.picHeight);
                                }
                            });
                        }

                    } else {
                        holder.picNotMine.setVisibility(View.GONE);
                        holder.hideNotMine.setVisibility(View.GONE);
                        holder.textLayoutNotMine.setVisibility(View.VISIBLE);

                        // The author name is filled only for text messages, and a null name shows
                        // as empty rather than as leftover text.
                        if (actual.senderName != null) {
                            holder.authorNotMine.setText(actual.senderName);
                        } else {
                            holder.authorNotMine.setText("");
                        }

                        try {
                            byte[] valueDecoded = Base64.decodeBase64(actual.text.getBytes());
                            String text = new String(valueDecoded);
                            Log.e("CHAT", "Adapter " + text);
                            holder.textNotMine.setText(text);
                        } catch (Exception e) {
                            holder.textNotMine.setText("");
                        }
                    }
                }
                try {
                    // An unparseable timestamp shows the "sent now" string, just as on own
                    // messages.
                    holder.timeNotMine.setText(chatFormat.format(serverFormat.parse(actual.timeStamp)));
                } catch (ParseException e) {
                    holder.timeNotMine.setText(context.getResources().getString(R.string.sent_now));
                }

                // A profile picture path containing "http" is loaded as a full URL. Anything else
                // is treated as relative and appended to the media host prefix, so "pics/a.jpg"
                // loads from that prefix plus "pics/a.jpg".
                if (actual.profilePicUrl.contains("http")) {
                    Glide.with(context).load(actual.profilePicUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.profilePicNotMine);
                } else {
                    Glide.with(context).load("https://chat-media.example/web/" + actual.profilePicUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.profilePicNotMine);
                }
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Every kind of row uses this one layout, and bindView hides whichever parts do not apply.
        // attachToRoot is false because the list attaches the row itself.
        return cursorInflater.inflate(R.layout.chat_message_item, parent, false);
    }

    /**
     * Scales by densityDpi / 160 and truncates to an int. For example, 15 dp is 45 px at 480 dpi
     * and 22 px at 240 dpi, where 22.5 is cut down.
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * Returns true only while Storage reports a running upload for this Uri. It does not look at
     * the file itself, so any Uri with an upload in progress counts.
     */
    public boolean isVideoEntry(Uri imageUri) {
        Log.e("UPLOAD-VIDEO", "testing uri: " + imageUri);
        return store.getRunningUploadServiceByPathUri(imageUri) != null;
    }

    /**
     * A plain, case-sensitive substring test. "clip_framePic.jpg" gives true and "photo.jpg" gives
     * false, and a null url would throw.
     */
    public boolean isVideoEntry(String frameUrl) {
        return frameUrl.contains("frame");
    }
}
