/*
 * Shows a profile popup for one chat user with their name, picture and an about text. For friends
 * it also offers a button that opens the private chat with them. showDialog builds the dialog,
 * starts GetUserInfoAsynch with this instance, and wires the close button and the cancel action to
 * dismissDialog. setAboutHim writes to the text view that showDialog looks up, so it works only
 * after showDialog. isUp is true from showDialog until dismissDialog.
 */
package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.meg7.widget.SvgImageView;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;

public class UserInfoDialog {
    Dialog dialog;
    ChatFragment chatFragment;
    Storage store = Storage.getInstance();
    boolean isUp = false;
    int user_id;
    String userName;
    String picPath;
    RobotoLightTextView aboutHim;

    public UserInfoDialog(ChatFragment frag, int user_id, String user_name, String picPath) {
        this.chatFragment = frag;
        this.userName = user_name;
        this.picPath = picPath;
        this.user_id = user_id;
    }

    public void showDialog(final Context activity) {
        isUp = true;
        dialog = new Dialog(activity);
        new GetUserInfoAsynch(user_id, this, activity).execute();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // Cancelling the dialog goes through the same dismissDialog as the close button, so isUp
        // is cleared either way.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                dismissDialog();
            }
        });
        dialog.setContentView(R.layout.user_info_dialog);
        ImageView closer = (ImageView) dialog.findViewById(R.id.closerInfo);
        ImageView privateText = (ImageView) dialog.findViewById(R.id.privateInfo);
        final SvgImageView profilePic = (SvgImageView) dialog.findViewById(R.id.profilePicInfo);
        RobotoMediumTextView userName = (RobotoMediumTextView) dialog.findViewById(R.id.nameInfo);
        aboutHim = (RobotoLightTextView) dialog.findViewById(R.id.aboutHimInfo);


        closer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismissDialog();


            }
        });
        userName.setText(this.userName);
        String url = picPath;
        if (!url.contains("http")) {
            url = "https://appserver.example/web/" + picPath;
        }
        Log.e("USER", url);
        // The image is decoded to a Bitmap, and the callback hands it to the SvgImageView through
        // setImageBitmap instead of letting Glide set the view.
        Glide.with(activity).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                profilePic.setImageBitmap(resource);
            }


        });
        // The private-chat button is shown and active only for friends. Others get a hidden button
        // with an empty click handler.
        if (store.isFriend(user_id, activity)) {
            privateText.setVisibility(View.VISIBLE);
            privateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // The popup is closed first, so the chat opens with it already gone.
                    dismissDialog();

                    try {


                        if (store.getFriendById(user_id, activity) != null) {
                            PrivateChat chat = null;
                            try {
                                // An existing chat thread for this user is preferred. A lookup
                                // error is logged and treated like no thread.
                                chat = store.getPrivateChatByThread(user_id, activity);


                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("CHAT", "exception: " + e.toString());
                            }
                            if (chat == null) {
                                // When there is no thread yet, a new PrivateChat is built around
                                // the friend record so the fragment still has a chat to show.
                                chat = new PrivateChat(store.getFriendById(user_id, activity), 0, "");
                            }
                            final PrivateChat finale = chat;
                            // Nothing opens unless Storage currently holds both the main activity
                            // and the chat fragment.
                            if (store.getMainActivity() != null && store.getChatFragment() != null) {
                                store.getMainActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        store.getChatFragment().reloadPrivateSingle(finale);


                                    }

                                });
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("CHATS", "Exception @ sendPrivate " + e.toString());

                    }
                }


            });

        } else {
            privateText.setVisibility(View.GONE);
            privateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        dialog.show();

    }


    /**
     * aboutHim is null until showDialog has run.
     */
    public void setAboutHim(String val) {
        aboutHim.setText(val);
    }

    public void dismissDialog() {
        isUp = false;
        dialog.dismiss();
    }
}
