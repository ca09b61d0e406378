/*
 * Binds an array of Message objects to chat list rows, each inflated from one layout that holds an
 * own-message block, a block for other users' messages, a side menu and an ad slot. getView reuses
 * a ChatHolder kept as the row tag, then shows exactly one block per message: a newly loaded
 * native ad, the user's own text or picture, or another user's text or picture with a slide-out
 * menu. Text arrives Base64-encoded and timestamps arrive in server format. Pictures come from a
 * local Uri or from a relative path loaded by Glide. Menu actions and friend and spam lookups go
 * through the shared Storage singleton.
 */
package com.cynovo.mainPackage;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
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
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.cynovo.robotoTextViews.RobotoLightTextView;
import com.cynovo.robotoTextViews.RobotoMediumTextView;
import com.cynovo.robotoTextViews.RobotoRegularTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.codec.binary.Base64;

public class ChatAdapter extends BaseAdapter {
	/**
	 * Backing array: its length is the row count and position indexes it directly, so it must not
	 * be null.
	 */
	Message[] items;
	Context ctx;
	/**
	 * Row layout resource inflated for new rows; getView looks up every holder id in it, covering
	 * both message blocks, the side menu and adLayout.
	 */
	int layout;
	/**
	 * Shared singleton used for the own profile picture URL, friend and spam lookups, and for
	 * sending menu actions.
	 */
	Storage store = Storage.getInstance();
	float x1,x2;
	float y1, y2;
	/**
	 * Parses timestamps in server form; the parsed time is reformatted with chatFormat as
	 * day/month hour:minute.
	 */
	SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat chatFormat = new SimpleDateFormat("dd/MM HH:mm");

	/**
	 * The Context is later cast to Activity to get a LayoutInflater, so it must be an Activity.
	 */
	public ChatAdapter(Message[] items,int layout, Context c) {
		ctx=c;
		this.layout=layout;
		this.items=items;

	}
	public int getCount() {
		return items.length;
	}
	@Override
	public Object getItem(int position) {
		return items[position];
	}
	@Override
	public long getItemId(int position) {

		// Every row reports the same id 0.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ChatHolder holder = null;

		// Only a fresh row pays for inflation and the view lookups; the stored tag lets a recycled
		// convertView skip them.
		if(row==null){
			LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
			row = inflater.inflate(layout, parent, false);
			holder = new ChatHolder();
			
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


			row.setTag(holder);
		} else{
			holder = (ChatHolder) row.getTag();
		}
		// Each branch below sets the visibility of every block it relies on, because a recycled
		// row keeps whatever the previous message left visible.
		final Message actual = items[position];
		// Final copies so the anonymous click listeners below can capture these views.
		final RelativeLayout notMineFinal, sideFinal;
		// An ad row hides both message layouts and the side menu. Each bind puts a new ad view in
		// adLayout in place of the one it had.
		if(actual.isAd){
			holder.mine.setVisibility(View.GONE);
			holder.notMine.setVisibility(View.GONE);
			holder.sideNotMine.setVisibility(View.GONE);
			holder.adLayout.setVisibility(View.VISIBLE);
			NativeExpressAdView adView = new NativeExpressAdView(ctx);
			DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
			// Width is converted to dp: 1080 px at density 3 gives 360 dp, so the ad is requested
			// at 348 x 150 dp, leaving 12 dp of margin.
			float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
			adView.setAdSize(new AdSize((int)(dpWidth-12), 150));
			RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			pars.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			adView.setLayoutParams(pars);
			holder.adLayout.removeAllViews();
			holder.adLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder()									
					.build();
			// The request has no extra options; loadAd fills the view asynchronously after the row
			// is returned.
			adView.loadAd(adRequest);
		}else{
			holder.adLayout.setVisibility(View.GONE);
		}
		// Own messages show no side menu, so own rows have no menu actions. Ad rows skip both this
		// branch and the next.
		if(actual.isMine() && !actual.isAd()){
			holder.sideNotMine.setVisibility(View.GONE);
			holder.mine.setVisibility(View.VISIBLE);
			holder.notMine.setVisibility(View.GONE);
			// A non-null local Uri wins over url and is set straight on the view without Glide.
			if(actual.urlUri != null) {
				Log.e("CHAT-IMG","adapter uri: "+actual.urlUri+" W: "+actual.picWidth+" H: "+actual.picHeight);
				holder.picMine.setVisibility(View.VISIBLE);
				holder.textLayoutMine.setVisibility(View.GONE);
				holder.timeMine.setVisibility(View.GONE);
				// Picture messages hide the text bubble and its time view and show the time in the
				// second time view instead.
				holder.timeMineBis.setVisibility(View.VISIBLE);
				DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
				// With picWidth 0 or less no ratio can be computed, so the view keeps the layout
				// params it already had.
				if(actual.picWidth > 0) {
					// scale the picture to 60% of the available width, keeping its aspect ratio
					int availWidth = (int) (displayMetrics.widthPixels - 55 * displayMetrics.density);
					Log.e("IMG", "aWi: " + availWidth);
					double ratio = (double)actual.picHeight/(double)actual.picWidth;
					int finalW = (int) (availWidth * 0.6);
					int finalH = (int) (availWidth * 0.6 * ratio);
					Log.e("IMG", "oW: " + actual.picWidth + " oH: " + actual.picHeight + " oR: " + ratio + "nW: " + finalW + " nH: " + finalH + " nR: " + (double) (finalH / finalW));
					RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) holder.picMine.getLayoutParams();
					pars.width = finalW;
					pars.height = finalH;
					pars.setMargins((int) (10 * displayMetrics.density), 0, 0, 0);
					holder.picMine.setLayoutParams(pars);
					holder.picMine.setAdjustViewBounds(true);
				}
				holder.picMine.setImageURI(actual.urlUri);
			}else if(actual.url.length()>5){
				holder.picMine.setVisibility(View.VISIBLE);
				holder.textLayoutMine.setVisibility(View.GONE);
				holder.timeMine.setVisibility(View.GONE);
				holder.timeMineBis.setVisibility(View.VISIBLE);
				DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
				// If picWidth is not positive, the override size stays SIZE_ORIGINAL.
				int finalW=Target.SIZE_ORIGINAL, finalH=Target.SIZE_ORIGINAL;
				if(actual.picWidth > 0) {
					int availWidth = (int) (displayMetrics.widthPixels - 55 * displayMetrics.density);
					Log.e("IMG", "aWi: " + availWidth);
					double ratio = (double)actual.picHeight/(double)actual.picWidth;
					finalW = (int) (availWidth * 0.6);
					finalH = (int) (availWidth * 0.6 * ratio);
					Log.e("IMG", "oW: " + actual.picWidth + " oH: " + actual.picHeight + " oR: " + ratio + "nW: " + finalW + " nH: " + finalH + " nR: " + (double) (finalH / finalW));
					RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) holder.picMine.getLayoutParams();
					pars.width = finalW;
					pars.height = finalH;
					pars.setMargins((int) (10 * displayMetrics.density), 0, 0, 0);
					holder.picMine.setLayoutParams(pars);
					holder.picMine.setAdjustViewBounds(true);
				}
				// The relative url is appended to a fixed artist media path. override asks Glide
				// for the computed size, or the source size when none was computed, and centerCrop
				// fills that box.
				Glide.with(ctx).load("https://media.example/web/artist/"+actual.url).override(finalW, finalH).centerCrop().into(holder.picMine);
				Log.e("CHAT","https://media.example/web/artist/"+actual.url);
			}else {
				holder.picMine.setVisibility(View.GONE);
				holder.textLayoutMine.setVisibility(View.VISIBLE);
				holder.timeMine.setVisibility(View.VISIBLE);
				holder.timeMineBis.setVisibility(View.GONE);
				try {
					// Text is decoded from Base64 and turned into a String with the platform
					// default charset. Any exception leaves the bubble empty instead of keeping
					// the text of a recycled row.
					byte[] valueDecoded = Base64.decodeBase64(actual.text.getBytes());
					String text = new String(valueDecoded);
					Log.e("CHAT", "Adapter " + text);
					holder.textMine.setText(text);
				}catch(Exception ee){
					holder.textMine.setText("");
				}
			}
			// Both time views get the same value, so whichever one is visible is correct. A
			// timestamp that does not match serverFormat shows the sent-now string instead.
			try {
				holder.timeMine.setText(chatFormat.format(serverFormat.parse(actual.timeStamp)));
				holder.timeMineBis.setText(chatFormat.format(serverFormat.parse(actual.timeStamp)));
			}catch(ParseException pe){
				holder.timeMine.setText(ctx.getResources().getString(R.string.sent_now));
				holder.timeMineBis.setText(ctx.getResources().getString(R.string.sent_now));
			}
			// The artist badge is set in both directions because recycled rows keep the last
			// state.
			if(actual.fromArtist){
				holder.fromArtistMine.setVisibility(View.VISIBLE);
			}else{
				holder.fromArtistMine.setVisibility(View.GONE);
			}
			// Own rows always show the user's own profile picture from Storage, with Glide caching
			// both source and resized images on disk.
			Glide.with(ctx).load(store.getProfilePicURL(ctx)).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.profilePicMine);
		}else if(!actual.isAd()){
			holder.mine.setVisibility(View.GONE);
			holder.notMine.setVisibility(View.VISIBLE);
			notMineFinal = holder.notMine;
			sideFinal = holder.sideNotMine;
			sideFinal.setVisibility(View.GONE);
			//NOT MINE, a tap slides the side menu in or out
			holder.notMine.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An x below -10 px means the menu sits off screen to the left, so this tap
					// opens it. Opening places the menu at -200 dp and slides it to 0 while the
					// message slides right by 200 dp, both over 500 ms; at density 3 that is 600
					// px.
					if(sideFinal.getX()<-10){
						sideFinal.setVisibility(View.VISIBLE);
						Log.e("SIDE",String.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200,ctx.getResources().getDisplayMetrics())));
						sideFinal.setX(-1f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200,ctx.getResources().getDisplayMetrics()));
						notMineFinal.animate().x(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200,ctx.getResources().getDisplayMetrics())).setDuration(500);			
						sideFinal.animate().x(0).setDuration(500);
						notMineFinal.requestLayout();
						sideFinal.requestLayout();
					}else{
						// Closing reverses both slides. The menu stays VISIBLE but ends off screen
						// at -200 dp, which the next tap detects.
						notMineFinal.animate().x(0).setDuration(500);		
						sideFinal.animate().x(-1f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200,ctx.getResources().getDisplayMetrics())).setDuration(500);
						notMineFinal.requestLayout();
					}
				}
			});
			
			//only if this user is in contact with me, otherwise add
			final ImageView makeFriendFinal = holder.makeFriend;
			// Friend state is read once per bind. Friends get the red delete icon and a remove
			// action; others get the add icon and an add action. A tap only flips the icon, and
			// the listener keeps its action until the row is bound again.
			if(store.isFriend(actual.sender, ctx)){
				holder.makeFriend.setImageDrawable(ctx.getResources().getDrawable(R.drawable.delete_red));
				holder.makeFriend.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sends the removal, switches to the add icon and closes the menu with the
						// same 500 ms slides as the tap handler.
						store.sendDeleteFriend(actual.sender,ctx);
						makeFriendFinal.setImageDrawable(ctx.getResources().getDrawable(R.drawable.add_black));
						notMineFinal.animate().x(0).setDuration(500);		
						sideFinal.animate().x(-1f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200,ctx.getResources().getDisplayMetrics())).setDuration(500);
						notMineFinal.requestLayout();
						
					}
				});
			}else{
				holder.makeFriend.setImageDrawable(ctx.getResources().getDrawable(R.drawable.add_black));
				holder.makeFriend.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						store.sendMakeFriend(actual.sender,ctx);
						makeFriendFinal.setImageDrawable(ctx.getResources().getDrawable(R.drawable.delete_red));
						notMineFinal.animate().x(0).setDuration(500);		
						sideFinal.animate().x(-1f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200,ctx.getResources().getDisplayMetrics())).setDuration(500);
						notMineFinal.requestLayout();
					}
				});
			}
			final ImageView finalSpam = holder.sendSpam;
			// A message that is already reported only gets the red icon and no listener; a recycled
			// row loses the icon and listener of its earlier bind.
			if(!store.isSpammed(actual.message_id,ctx)) {
				finalSpam.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_spam));
				holder.sendSpam.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sends the report for this message id, closes the menu and turns the icon
						// red; the listener stays in place until the next bind.
						store.sendSpamReport(actual.message_id, 0, ctx);
						notMineFinal.animate().x(0).setDuration(500);
						sideFinal.animate().x(-1f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, ctx.getResources().getDisplayMetrics())).setDuration(500);
						notMineFinal.requestLayout();
						finalSpam.setImageDrawable(ctx.getResources().getDrawable(R.drawable.spam_red));
					}
				});
			}else{
				finalSpam.setImageDrawable(ctx.getResources().getDrawable(R.drawable.spam_red));
				holder.sendSpam.setOnClickListener(null);
			}
			holder.infoUser.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens a dialog for the sender, built from the message's sender name and
					// picture url and tied to the chat fragment held by Storage.
					UserInfoDialog uid = new UserInfoDialog(store.getChatFragment(),actual.sender,actual.senderName,actual.profilePicUrl);
					uid.showDialog(ctx);
					
				}
			});
			holder.sendPrivate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final PrivateChat finale;
					try {
						// Only a sender found as a friend can be messaged privately; otherwise the
						// tap does nothing. An existing thread is reused. If that lookup throws or
						// returns null, a new PrivateChat is built from the friend record.
						if (store.getFriendById(actual.sender, ctx) != null) {
							PrivateChat chat = null;
							try {
								chat = store.getPrivateChatByThread(actual.sender, ctx);
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("CHAT", "exception: " + e.toString());
							}
							if (chat == null) {
								chat = new PrivateChat(store.getFriendById(actual.sender, ctx), 0, "");
							}
							finale = chat;
							// The reload is posted to the main activity's UI thread and is skipped
							// when Storage holds no activity or no chat fragment.
							if(store.getMainActivity()!=null && store.getChatFragment()!=null){
								store.getMainActivity().runOnUiThread(new Runnable() {
									public void run() {
										store.getChatFragment().reloadPrivateSingle(finale);
									}
								});
							}
						}
					}catch(Exception e){
						// Any exception, including one from the friend lookup, is logged and the
						// tap is dropped.
						e.printStackTrace();
						Log.e("CHATS","Exception @ sendPrivate "+e.toString());
					}
				}
			});
			// Unlike own pictures, a local Uri here is shown without resizing the view.
			if(actual.urlUri != null) {
				holder.picNotMine.setVisibility(View.VISIBLE);
				holder.textLayoutNotMine.setVisibility(View.GONE);
				holder.picNotMine.setImageURI(actual.urlUri);
			}else if(actual.url.length()>5){
				holder.picNotMine.setVisibility(View.VISIBLE);
				holder.textLayoutNotMine.setVisibility(View.GONE);
				// Same sizing as for own pictures; the worked numbers above apply, and the params
				// go to picNotMine.
				int finalW=Target.SIZE_ORIGINAL, finalH=Target.SIZE_ORIGINAL;
				if(actual.picWidth > 0) {
					DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
					int availWidth = (int) (displayMetrics.widthPixels - 55 * displayMetrics.density);
					Log.e("IMG", "aWi: " + availWidth);
					double ratio = (double)actual.picHeight/(double)actual.picWidth;
					finalW = (int) (availWidth * 0.6);
					finalH = (int) (availWidth * 0.6 * ratio);
					Log.e("IMG", "oW: " + actual.picWidth + " oH: " + actual.picHeight + " oR: " + ratio + "nW: " + finalW + " nH: " + finalH + " nR: " + (double) (finalH / finalW));
					RelativeLayout.LayoutParams pars = (RelativeLayout.LayoutParams) holder.picNotMine.getLayoutParams();
					pars.width = finalW;
					pars.height = finalH;
					pars.setMargins((int) (10 * displayMetrics.density), 0, 0, 0);
					holder.picNotMine.setLayoutParams(pars);
					holder.picNotMine.setAdjustViewBounds(true);
				}
				Glide.with(ctx).load("https://media.example/web/artist/"+actual.url).override(finalW, finalH).centerCrop().into(holder.picNotMine);
			}else {
				holder.picNotMine.setVisibility(View.GONE);
				holder.textLayoutNotMine.setVisibility(View.VISIBLE);
				// The author name is set only for text messages; a null senderName clears the
				// field so no name from an earlier bind remains.
				if(actual.senderName!=null) {
					holder.authorNotMine.setText(actual.senderName);
				}else{
					holder.authorNotMine.setText("");
				}
				try {
					byte[] valueDecoded = Base64.decodeBase64(actual.text.getBytes());
					String text = new String(valueDecoded);
					Log.e("CHAT", "Adapter " + text);
					holder.textNotMine.setText(text);
				}catch(Exception ee){
					holder.textNotMine.setText("");
				}
			}
			// Other users' messages have a single time view, set for text and pictures alike.
			try {
				holder.timeNotMine.setText(chatFormat.format(serverFormat.parse(actual.timeStamp)));
			}catch(ParseException pe){
				holder.timeNotMine.setText(ctx.getResources().getString(R.string.sent_now));
			}
			if(actual.fromArtist){
				holder.fromArtistNotMine.setVisibility(View.VISIBLE);
			}else{
				holder.fromArtistNotMine.setVisibility(View.GONE);
			}

			// A profilePicUrl containing "http" is loaded as given; anything else is treated as a
			// path appended to the fixed media base. profilePicUrl must not be null.
			if(actual.profilePicUrl.contains("http")) {
				Glide.with(ctx).load(actual.profilePicUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.profilePicNotMine);
			}else{
				Glide.with(ctx).load("https://media.example/web/" + actual.profilePicUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.profilePicNotMine );
			}
		}
		return row;
	}


}
