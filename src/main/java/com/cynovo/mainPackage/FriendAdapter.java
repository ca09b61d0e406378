/*
 * Binds an array of Friend objects to list rows, reusing inflated rows through a FriendHolder
 * stored in each row's tag. Each row shows the friend's name, town, an online/offline icon and a
 * profile picture loaded with Glide. Tapping the picture slides a side action panel in or out by
 * 152dp. The panel's buttons call Storage to add or remove the friend, open a UserInfoDialog, or
 * hand a PrivateChat to the chat fragment on the UI thread. ctx must be an Activity, because row
 * inflation casts it to one.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

public class FriendAdapter extends BaseAdapter {
    /**
     * Shared Storage singleton, used for friend lookups and friend requests.
     */
    Storage store = Storage.getInstance();
    Friend[] items;
    Context ctx;
    /**
     * Layout resource inflated for each new row; it must contain every view id looked up in
     * getView.
     */
    int layout;

    public FriendAdapter(Friend[] items, int layout, Context c) {
        this.ctx = c;
        this.layout = layout;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int pos) {
        return items[pos];
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(final int pos, View currView, ViewGroup parent) {
        View row = currView;
        FriendHolder holder = null;

        // Views are found only once, when a row is first inflated; a recycled row reuses the
        // holder from its tag. Because of this, all content and listeners below are rebound on
        // every call.
        if (row == null) {
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            row = inflater.inflate(layout, parent, false);

            holder = new FriendHolder();

            holder.profilePic = (ImageView) row.findViewById(R.id.friendPic);
            holder.status = (ImageView) row.findViewById(R.id.friendStatus);
            holder.name = (RobotoRegularTextView) row.findViewById(R.id.friendName);
            holder.town = (RobotoRegularTextView) row.findViewById(R.id.friendTown);

            holder.baseItem = (RelativeLayout) row.findViewById(R.id.baseItem);
            holder.sideItem = (RelativeLayout) row.findViewById(R.id.sideLayoutNotMine);

            holder.makeFriend = (ImageView) row.findViewById(R.id.profilePicNotMine3);
            holder.sendSpam = (ImageView) row.findViewById(R.id.profilePicNotMine2);
            holder.infoUser = (ImageView) row.findViewById(R.id.profilePicNotMine4);
            holder.sendPrivate = (ImageView) row.findViewById(R.id.profilePicNotMine5);

            row.setTag(holder);
        } else {
            holder = (FriendHolder) row.getTag();
        }

        holder.name.setText(items[pos].name);
        holder.town.setText(items[pos].town);
        // A TextView only scrolls marquee text while it is selected, if its layout sets that
        // ellipsize mode.
        holder.name.setSelected(true);

        // A status of 0 shows the offline icon; any other value, for example 1, shows the online
        // icon.
        if (items[pos].status == 0)
            holder.status.setImageDrawable(ctx.getResources().getDrawable(R.drawable.offline_friend));
        else
            holder.status.setImageDrawable(ctx.getResources().getDrawable(R.drawable.online_friend));

        // A value containing "http" anywhere is loaded as it is. Any other value is treated as a
        // relative path and prefixed with the server's web base. DiskCacheStrategy.ALL keeps both
        // the fetched data and the decoded result on disk.
        if (items[pos].profilePic.contains("http")) {
            Log.e("FRIEND", "1 -> ID: " + items[pos].userID + " url: " + items[pos].profilePic);
            Glide.with(ctx).load(items[pos].profilePic).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.profilePic);
        } else {
            Log.e("FRIEND", "2 -> ID: " + items[pos].userID + " url: " + items[pos].profilePic);
            Glide.with(ctx).load("https://social-app.example/web/" + items[pos].profilePic).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.profilePic);
        }

        // Final copies let the anonymous listeners reach this row's views as they are at bind
        // time.
        final RelativeLayout baseFinal = holder.baseItem;
        final RelativeLayout sideFinal = holder.sideItem;

        holder.profilePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The panel's x position decides the toggle. An x below -10 px counts as hidden
                // (parked at -152dp), so the panel is opened; any other x closes it. Example: at
                // density 2.0, 152dp is 304 px, so a hidden panel sits at x = -304.
                if (sideFinal.getX() < -10) {
                    sideFinal.setVisibility(View.VISIBLE);
                    Log.e("SIDE", String.valueOf(TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 152, ctx.getResources()
                                    .getDisplayMetrics())));
                    float dimens = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 152, ctx.getResources()
                                    .getDisplayMetrics());
                    // The panel is first placed at -152dp and then animated to 0. Meanwhile the
                    // base row moves right by the same 152dp, so the panel appears to push the row
                    // aside over 500 ms.
                    dimens = -1 * dimens;
                    sideFinal.setX(dimens);

                    baseFinal.animate()
                            .x(TypedValue
                                    .applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP,
                                            152,
                                            ctx.getResources()
                                                    .getDisplayMetrics())).setDuration(500);

                    sideFinal.animate().x(0).setDuration(500);

                    baseFinal.requestLayout();
                    sideFinal.requestLayout();
                } else {
                    // Closing reverses the open: the base row returns to 0 and the panel returns
                    // to -152dp. The panel stays VISIBLE and is only moved off to the left.
                    baseFinal.animate().x(0).setDuration(500);
                    sideFinal
                            .animate()
                            .x(-1 * TypedValue
                                    .applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP,
                                            152,
                                            ctx.getResources()
                                                    .getDisplayMetrics())).setDuration(500);

                    baseFinal.requestLayout();
                }
            }
        });

        final Friend actual = items[pos];
        final ImageView makeFriendFinal = holder.makeFriend;

        // The listener is chosen here at bind time from isFriend. A tap changes only the icon; the
        // listener set here stays until the next getView for this row.
        if (store.isFriend(actual.userID, ctx)) {
            holder.makeFriend.setImageDrawable(ctx.getResources().getDrawable(R.drawable.delete_red));

            holder.makeFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // After the request, the icon flips to the add drawable and the panel closes
                    // with the same 500 ms slide used by the toggle.
                    store.sendDeleteFriend(actual.userID, ctx);
                    makeFriendFinal.setImageDrawable(ctx.getResources().getDrawable(R.drawable.add_black));
                    baseFinal.animate().x(0).setDuration(500);
                    sideFinal.animate().x(-1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 152, ctx.getResources().getDisplayMetrics()))
                            .setDuration(500);
                    sideFinal.requestLayout();
                }
            });
        } else {
            holder.makeFriend.setImageDrawable(ctx.getResources().getDrawable(R.drawable.add_black));

            holder.makeFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Mirrors the delete branch: the request is sent, the icon flips to
                    // delete_red, and the panel slides shut.
                    store.sendMakeFriend(actual.userID, ctx);
                    makeFriendFinal.setImageDrawable(ctx.getResources().getDrawable(R.drawable.delete_red));
                    baseFinal.animate().x(0).setDuration(500);
                    sideFinal.animate().x(-1 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 152, ctx.getResources().getDisplayMetrics()))
                            .setDuration(500);
                    baseFinal.requestLayout();
                }
            });
        }

        holder.infoUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens user info for this row's friend, passing the chat fragment held by Storage
                // as the dialog's owner.
                new UserInfoDialog(store.getChatFragment(), actual.userID, actual.name, actual.profilePic).showDialog(ctx);
            }
        });

        holder.sendPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // A private chat opens only for a user that Storage finds among friends;
                    // otherwise the tap does nothing.
                    Friend theFriend = store.getFriendById(actual.userID, ctx);
                    if (theFriend != null) {
                        PrivateChat chat = null;

                        // A failed thread lookup is logged and handled like a missing thread, so
                        // chat stays null.
                        try {
                            chat = store.getPrivateChatByThread(actual.userID, ctx);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("CHAT", "exception: " + e.toString());
                        }

                        // When no existing thread is found, a fresh PrivateChat is built for the
                        // friend.
                        if (chat == null) {
                            chat = new PrivateChat(store.getFriendById(actual.userID, ctx), 0, "");
                        }

                        final PrivateChat finale = chat;

                        // Both the main activity and the chat fragment must exist. The reload is
                        // posted to the UI thread, which the fragment's views require.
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
                    // The outer catch logs any failure, so no exception leaves the click listener.
                    e.printStackTrace();
                    Log.e("CHATS", "Exception @ sendPrivate " + e.toString());
                }
            }
        });

        return row;
    }
}
