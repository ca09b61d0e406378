/*
 * Lists private conversations, one row per PrivateChat, with the friend's name and photo, a
 * preview of the last message and a badge for pending messages. Friend details are fetched from
 * Storage by userID on each bind instead of being read from the PrivateChat. Rows reuse a
 * MainPrivateHolder kept in the view tag.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

import org.apache.commons.codec.binary.Base64;

public class PrivateChatMainAdapter extends BaseAdapter {

    Context ctx;
    PrivateChat[] items;
    int layout;
    Storage store = Storage.getInstance();
    public PrivateChatMainAdapter(PrivateChat[] items, int layout, Context c){
        ctx = c;
        this.layout = layout;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        MainPrivateHolder holder = null;

        // With no view to recycle, the row is inflated and its child views are cached in a holder
        // set as the tag.
        if (row == null)
        {
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            row = inflater.inflate(layout, parent, false);

            holder = new MainPrivateHolder();
            holder.profilePic = (ImageView) row.findViewById(R.id.senderProfilePic);
            holder.name = (RobotoRegularTextView) row.findViewById(R.id.senderName);
            holder.lastText = (RobotoRegularTextView) row.findViewById(R.id.senderLastText);
            holder.pendingsText = (RobotoRegularTextView) row.findViewById(R.id.senderPendingsItem);
            holder.pendingsLayout = (RelativeLayout) row.findViewById(R.id.badgeLayout);

            row.setTag(holder);

        }
        else
        {
            holder = (MainPrivateHolder) row.getTag();
        }

        holder.name.setText(store.getFriendById(items[position].friend.userID,ctx).name);

        Log.e("CHATS","HOldr: "+items[position].lastText);


        try
        {
            // lastText arrives Base64-encoded and is decoded into a String with the platform
            // default charset.
            String testo = new String(Base64.decodeBase64(items[position].lastText.getBytes()));

            // An empty decoded text means a media message: a lastUrl containing frame is labelled
            // as video, and any other lastUrl as image.
            if(testo.equals("") && !items[position].lastUrl.contains("frame"))
                testo = ctx.getResources().getString(R.string.immagine_text);

            if(testo.equals("") && items[position].lastUrl.contains("frame"))
                testo = ctx.getResources().getString(R.string.video_text);

            holder.lastText.setText(testo);
        }

        catch(Exception e)
        {
            // A null lastText or lastUrl lands here, so the preview falls back to the combined
            // image/video label.
            holder.lastText.setText(ctx.getResources().getString(R.string.immagine_text)+"/"+ctx.getResources().getString(R.string.video_text));
        }


        // The badge shows the pending count only when it is above zero; otherwise the badge is
        // hidden, which also clears it on recycled rows.
        if(items[position].pending>0) {
            holder.pendingsText.setText(String.valueOf(items[position].pending));
            holder.pendingsLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.pendingsLayout.setVisibility(View.GONE);
        }

        // A profilePic containing http is loaded as a full URL; anything else is loaded as a path
        // under the backend's web folder. Both cache on disk and show a silhouette placeholder.
        if(store.getFriendById(items[position].friend.userID, ctx).profilePic.contains("http"))
            Glide.with(ctx).load(store.getFriendById(items[position].friend.userID, ctx).profilePic).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.silh).into(holder.profilePic);
        else
            Glide.with(ctx).load("https://app-backend.example/web/"+store.getFriendById(items[position].friend.userID, ctx).profilePic).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.silh).into(holder.profilePic);


        return row;
    }
}
