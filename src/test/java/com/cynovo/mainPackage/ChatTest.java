/*
 * Exercises ChatFragment through MainActivity's chat section. Each message is posted to the server
 * as some user, queued there as a push for this device's token, and handed to the app's messaging
 * service by deliverUntil until the screen or the database shows it. Rows are found by reading the
 * chat list adapter's cursor (the Testo, ContentUrl and Msg_ID columns), and counts come from raw
 * SQL on the app's database. Texts carry a nanoTime suffix because the server keeps earlier tests'
 * messages. openChat, befriend and unfriend launch the activity and register the device only when
 * no activity exists yet.
 */
package com.cynovo.mainPackage;

import static com.cynovo.mainPackage.Host.get;
import static com.cynovo.mainPackage.Host.postTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat's jobs from the chat screen, each message going through the stand-in server and back as its push. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppScreenTest {

	/**
	 * User id of the artist's account; user 1 is the signed-in user that AppScreenTest saves.
	 */
	static final int ARTIST = 2;
	// What the gallery's picker hands back
	static final String GALLERY = "content://com.android.providers.media.documents/document/image%3A";

	@Test
	public void publicChatShowsStoredAndOthersMessagesAndIsOffWhenDisabled() throws Exception {
		openChat();
		assertTrue(chat().isGlobalChatOn());
		assertEquals(StackAction.CHAT_PUBLIC, top().action);
		// Someone's new message: its push while the chat shows reloads it
		int count = list().getCount();
		String before = b64("prima " + System.nanoTime());
		post(ARTIST, "sendGlobalMessage", "text", before, "url", "");
		// Testo holds the Base64 text, so rows are looked up by the encoded form and compared with
		// decode for display.
		deliverUntil(() -> row(before) >= 0);
		assertEquals(count + 1, list().getCount());
		View r = rowView(row(before));
		assertEquals(View.VISIBLE, r.findViewById(R.id.textNotMine).getVisibility());
		assertEquals(decode(before), text(r, R.id.textMessageNotMine));
		assertEquals("Sample Artist", text(r, R.id.textAuthorNotMine));
		assertEquals(View.VISIBLE, r.findViewById(R.id.isArtistNotMine).getVisibility());
		// Another user's row shows its time as two-digit day/month and hour:minute.
		assertTrue(text(r, R.id.timeNotMine).matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		// No notification is raised while the chat itself is on screen.
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

		// Pictures whose size the server doesn't know, someone's and mine, load at their own size
		String theirs = "chat/ignota" + System.nanoTime() + ".jpg", mine = "chat/mia" + System.nanoTime() + ".jpg";
		// Both pushes declare picture width and height 0, and the picture views must still be made
		// visible.
		push(ARTIST, "", theirs, 0);
		push(1, "", mine, 0);
		// An ad row shows one ad however often its view is bound again
		String ad = b64("pubblicita " + System.nanoTime());
		push(ARTIST, ad, "", 1);
		deliverUntil(() -> rowByUrl(theirs) >= 0 && rowByUrl(mine) >= 0 && row(ad) >= 0);
		assertEquals(View.VISIBLE, rowView(rowByUrl(theirs)).findViewById(R.id.picNotMine).getVisibility());
		assertEquals(View.VISIBLE, rowView(rowByUrl(mine)).findViewById(R.id.picMine).getVisibility());
		View adRow = rowView(row(ad));
		// Binding the ad row's own view a second time must still leave one child in adLayout.
		list().getAdapter().getView(row(ad), adRow, list());
		assertEquals(1, ((ViewGroup) adRow.findViewById(R.id.adLayout)).getChildCount());

		// Switched off in the settings: the section says so and nothing new is stored
		setPref("chat_active", 0);
		drawer(1);
		openChat();
		assertEquals(View.VISIBLE, act.findViewById(R.id.chat_disabled).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.chat_composer).getVisibility());
		String off = b64("spenta " + System.nanoTime());
		post(ARTIST, "sendGlobalMessage", "text", off, "url", "");
		// The server queued its push before answering
		assertTrue(Host.deliverPushes(token(), SonarFirebaseMessagingServer.class) > 0);
		assertEquals(0, rows("FullChat WHERE Testo=?", off));
	}

	@Test
	public void sendTextShowsPendingUntilEchoPublicAndPrivate() throws Exception {
		// The artist is made a friend first, so the private conversation later in this test can be
		// opened.
		befriend(ARTIST);
		openChat();
		String typed = "Ciao a tutti " + System.nanoTime();
		send(typed);
		int pos = row(b64(typed));
		assertTrue(pos >= 0);
		View r = rowView(pos);
		assertEquals(decode(b64(typed)), text(r, R.id.textMessageMine));
		// An own message still waiting for its echo shows the "Adesso" time label instead of a
		// timestamp.
		assertEquals("Adesso", text(r, R.id.timeMine));
		// Sending clears the text field.
		assertEquals("", ((EditText) act.findViewById(R.id.chat_text)).getText().toString());
		// The echo (push 25) replaces it with the stored message
		deliverUntil(() -> rows("FullChat WHERE Testo=?", b64(typed)) == 1);
		// The echo removes the pending copy, so the list holds the text exactly once, now with the
		// server's timestamp.
		assertEquals(0, store.getGlobalPending().length);
		assertEquals(1, count(b64(typed)));
		assertNotEquals("Adesso", text(rowView(row(b64(typed))), R.id.timeMine));

		// In a conversation the message goes to that friend
		openConversation(ARTIST);
		String priv = "Solo per te " + System.nanoTime();
		send(priv);
		// Private pending messages are kept per friend id, apart from the public ones.
		assertEquals(1, store.getPrivatePending(ARTIST).length);
		assertEquals("Adesso", text(rowView(row(b64(priv))), R.id.timeMine));
		deliverUntil(() -> rows("PrivateChat WHERE Testo=? AND Thread=?", b64(priv), ARTIST) == 1);
		assertEquals(0, store.getPrivatePending(ARTIST).length);
		assertEquals(1, count(b64(priv)));
		// The conversation's list holds only that thread, so the public message is not there.
		assertEquals(-1, row(b64(typed)));
	}

	@Test
	public void sendImagePickedFromGalleryUploadsThenShowsEcho() throws Exception {
		openChat();
		act.findViewById(R.id.chat_pick_image).performClick();
		Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri uri = Uri.parse(GALLERY + System.nanoTime());
		byte[] picked = png(40, 30);
		// Robolectric's content resolver hands back the PNG bytes for this Uri when the app opens
		// it.
		shadowOf(act.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picked));
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// Uploaded first, then pending with the local picture
		Host.until(() -> store.getGlobalPending().length == 1);
		Message pending = store.getGlobalPending()[0];
		assertTrue(pending.url.startsWith("chat/"));
		assertEquals(uri, pending.urlUri);
		int pos = rowByUrl(uri.toString());
		assertTrue(pos >= 0);
		assertEquals("Adesso", text(rowView(pos), R.id.timeMineBis));
		assertEquals(View.VISIBLE, rowView(pos).findViewById(R.id.picMine).getVisibility());
		String url = pending.url;
		deliverUntil(() -> store.getGlobalPending().length == 0);
		// After the echo, the row with the local Uri is gone and a row with the server path shows
		// the picture.
		assertEquals(-1, rowByUrl(uri.toString()));
		pos = rowByUrl(url);
		assertTrue(pos >= 0);
		assertEquals(View.VISIBLE, rowView(pos).findViewById(R.id.picMine).getVisibility());

		// An account the server no longer has: the upload is refused, and nothing is queued or sent
		store.setLoginDone(999999, store);
		act.findViewById(R.id.chat_pick_image).performClick();
		pick = shadowOf(act).getNextStartedActivityForResult().intent;
		Uri refused = Uri.parse(GALLERY + System.nanoTime());
		shadowOf(act.getContentResolver()).registerInputStreamSupplier(refused, () -> new ByteArrayInputStream(picked));
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(refused));
		// The upload is an AsyncTask: the serial executor runs this after it
		CountDownLatch uploaded = new CountDownLatch(1);
		// The default AsyncTask executor runs tasks one at a time in order, so this countdown runs
		// only after the upload queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(uploaded::countDown);
		assertTrue(uploaded.await(20, TimeUnit.SECONDS));
		idle();
		assertEquals(0, store.getGlobalPending().length);
		assertEquals(-1, rowByUrl(refused.toString()));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void pictureRowsTakeThreeFifthsOfTheScreenLessTheMargin() throws Exception {
		openChat();
		String mine = "chat/mia" + System.nanoTime() + ".jpg", theirs = "chat/sua" + System.nanoTime() + ".jpg";
		post(1, "sendGlobalMessage", "text", "", "url", mine);
		post(ARTIST, "sendGlobalMessage", "text", "", "url", theirs);
		deliverUntil(() -> rowByUrl(mine) >= 0 && rowByUrl(theirs) >= 0);
		// 640 px at density 2, less 55 dp (110 px), times 0.6: 318 px, the server's square pictures as high
		assertEquals(640, act.getResources().getDisplayMetrics().widthPixels);
		View[] pics = {rowView(rowByUrl(mine)).findViewById(R.id.picMine), rowView(rowByUrl(theirs)).findViewById(R.id.picNotMine)};
		for (View pic : pics) {
			assertEquals(View.VISIBLE, pic.getVisibility());
			// Both own and others' pictures get the same square size, height equal to width.
			assertEquals(318, pic.getLayoutParams().width);
			assertEquals(318, pic.getLayoutParams().height);
		}
	}

	@Test
	public void sideMenuAddsAndRemovesFriendReportsSpamShowsInfoAndOpensPrivate() throws Exception {
		// The artist is removed as a friend first, so the side menu's friend button adds rather
		// than removes.
		unfriend(ARTIST);
		String said = b64("menu " + System.nanoTime());
		openChat();
		post(ARTIST, "sendGlobalMessage", "text", said, "url", "");
		deliverUntil(() -> row(said) >= 0);
		View r = rowView(row(said));
		r.findViewById(R.id.profilePicNotMine).performClick();
		// Tapping the sender's picture opens the row's side panel.
		assertEquals(View.VISIBLE, r.findViewById(R.id.sideLayoutNotMine).getVisibility());
		// Add: push 27 brings the friend
		r.findViewById(R.id.profilePicNotMine3).performClick();
		deliverUntil(() -> store.isFriend(ARTIST, store));
		// Remove, from the rebound row: push 38
		rowView(row(said)).findViewById(R.id.profilePicNotMine3).performClick();
		deliverUntil(() -> !store.isFriend(ARTIST, store));
		// Spam report
		int msgId = msgId(row(said));
		rowView(row(said)).findViewById(R.id.profilePicNotMine2).performClick();
		assertTrue(store.isSpammed(msgId, store));
		// The report reaches the server in the background; its msg_id is matched there as a JSON
		// string.
		Host.until(() -> records("spam").contains("\"msg_id\":\"" + msgId + "\""));
		// Recycled rows: a reported message's view shows another's plain icon, and takes no report for it once reported
		String next = b64("dopo " + System.nanoTime());
		post(ARTIST, "sendGlobalMessage", "text", next, "url", "");
		deliverUntil(() -> row(next) >= 0);
		// Binds the next message into the reported message's view, as list recycling would; the
		// spam icon must go back to plain ic_spam.
		View reused = list().getAdapter().getView(row(next), rowView(row(said)), list());
		assertTrue(shows(reused, R.id.profilePicNotMine2, R.drawable.ic_spam));
		// Binding the reported message back into that view and tapping its spam button must not
		// report the other message.
		list().getAdapter().getView(row(said), reused, list()).findViewById(R.id.profilePicNotMine2).performClick();
		assertFalse(store.isSpammed(msgId(row(next)), store));
		// Info: the dialog with the server's about text
		postProfile(ARTIST, "aboutme", "Canto da sempre");
		rowView(row(said)).findViewById(R.id.profilePicNotMine4).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Sample Artist", ((TextView) info.findViewById(R.id.nameInfo)).getText().toString());
		// The private section of the info dialog is hidden because the artist is not a friend at
		// this point.
		assertEquals(View.GONE, info.findViewById(R.id.privateInfo).getVisibility());
		// The about text loads from the server after the dialog opens, so it is polled for.
		Host.until(() -> "Canto da sempre".equals(((TextView) info.findViewById(R.id.aboutHimInfo)).getText().toString()));
		info.findViewById(R.id.closerInfo).performClick();
		// Private chat, once a friend
		befriend(ARTIST);
		// The list is reloaded so the row's panel reflects the new friendship before the private
		// chat button is used.
		reloadShown();
		rowView(row(said)).findViewById(R.id.profilePicNotMine5).performClick();
		idle();
		assertTrue(chat().isPrivateSingleOn());
		assertEquals(ARTIST, chat().isPrivateWithOn());
		// Opening the private chat pushes CHAT_PRIVATE with the friend's id as its value onto the
		// stack.
		assertEquals(StackAction.CHAT_PRIVATE, top().action);
		assertEquals(String.valueOf(ARTIST), top().value);
	}

	@Test
	public void friendsListShowsStatusAndTownAndFollowsPushes() throws Exception {
		// The artist's device is active (online)
		post(ARTIST, "getUserInfo", "user", ARTIST);
		befriend(ARTIST);
		openChat();
		act.findViewById(R.id.chat_tab_friends).performClick();
		idle();
		assertTrue(chat().isFriendsOn());
		assertEquals(StackAction.CHAT_FRIENDS, top().action);
		// The friends tab hides the message composer.
		assertEquals(View.GONE, act.findViewById(R.id.chat_composer).getVisibility());
		int pos = friendRow(ARTIST);
		View r = rowView(pos);
		assertEquals("Sample Artist", text(r, R.id.friendName));
		assertEquals("Milano", text(r, R.id.friendTown));
		assertTrue(shows(r, R.id.friendStatus, R.drawable.online_friend));
		// Push 24: the friend goes offline, then comes back with the next request
		get("https://appserver.example/admin/offline?user=" + ARTIST);
		// status 0 is offline here; the helper returns -1 when the user is no longer a friend.
		deliverUntil(() -> status(ARTIST) == 0);
		r = rowView(friendRow(ARTIST));
		assertTrue(shows(r, R.id.friendStatus, R.drawable.offline_friend));
		// The slide panel: info and private chat
		r.findViewById(R.id.friendPic).performClick();
		assertEquals(View.VISIBLE, r.findViewById(R.id.sideLayoutNotMine).getVisibility());
		r.findViewById(R.id.profilePicNotMine4).performClick();
		// For a friend, the info dialog shows its private section.
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.privateInfo).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();
		// Remove: push 38 takes the row away
		r.findViewById(R.id.profilePicNotMine3).performClick();
		// The removal push takes away both the list row and the stored friend.
		deliverUntil(() -> friendRow(ARTIST) < 0 && status(ARTIST) < 0);
		befriend(ARTIST);
		assertTrue(friendRow(ARTIST) >= 0);
		rowView(friendRow(ARTIST)).findViewById(R.id.profilePicNotMine5).performClick();
		idle();
		assertEquals(ARTIST, chat().isPrivateWithOn());
		// Back: to the friends, then the public chat
		back();
		assertTrue(chat().isFriendsOn());
		back();
		assertTrue(chat().isGlobalChatOn());
	}

	@Test
	public void privateChatsListBadgesConversationAndRefusal() throws Exception {
		// A second user who is not the artist, so messages from two senders can be told apart.
		int other = otherUser();
		befriend(ARTIST);
		befriend(other);
		openChat();
		// A message in the public tab: the tab's badge
		String one = b64("privato " + System.nanoTime());
		post(ARTIST, "sendPrivateMessage", "receiver", 1, "text", one, "url", "");
		deliverUntil(() -> rows("PrivateChat WHERE Testo=?", one) == 1);
		// A private message that arrives while the public tab shows raises the private tab's badge
		// to 1.
		assertEquals("1", text(act.findViewById(R.id.chat_tabs), R.id.chat_private_badge));
		assertEquals(View.VISIBLE, act.findViewById(R.id.chat_private_badge).getVisibility());
		// The list of conversations with its unread count
		act.findViewById(R.id.chat_tab_private).performClick();
		idle();
		assertTrue(chat().isPrivateMainOn());
		assertEquals(StackAction.CHAT_PRIVATE, top().action);
		int pos = conversation(ARTIST);
		View r = rowView(pos);
		assertEquals("Sample Artist", text(r, R.id.senderName));
		assertEquals(decode(one), text(r, R.id.senderLastText));
		// The conversation row shows its unread count; a second message raises it to 2.
		assertEquals("1", text(r, R.id.senderPendingsItem));
		// A new one while the list shows: it counts there
		String two = b64("ancora " + System.nanoTime());
		post(ARTIST, "sendPrivateMessage", "receiver", 1, "text", two, "url", "");
		deliverUntil(() -> rows("PrivateChat WHERE Testo=?", two) == 1);
		assertEquals("2", text(rowView(conversation(ARTIST)), R.id.senderPendingsItem));
		// Opening it reads it
		list().performItemClick(null, conversation(ARTIST), 0);
		idle();
		assertTrue(chat().isPrivateSingleOn());
		assertEquals(ARTIST, chat().isPrivateWithOn());
		assertEquals(View.GONE, act.findViewById(R.id.chat_private_badge).getVisibility());
		assertEquals("Sample Artist", ((TextView) act.findViewById(R.id.chat_with)).getText().toString());
		// The open conversation replaces the conversations adapter with a message list.
		assertFalse(list().getAdapter() instanceof PrivateChatMainAdapter);
		// Messages are listed oldest first, so the second message sits below the first.
		assertTrue(row(one) >= 0 && row(two) > row(one));
		assertEquals(decode(two), text(rowView(row(two)), R.id.textMessageNotMine));
		// While open, its own message shows at once; another friend's adds to the badge
		String three = b64("in diretta " + System.nanoTime());
		post(ARTIST, "sendPrivateMessage", "receiver", 1, "text", three, "url", "");
		deliverUntil(() -> row(three) >= 0);
		// No pending count is stored for the sender of the open conversation.
		assertEquals(0, rows("PrivatePending WHERE Sender=?", ARTIST));
		String four = b64("da un altro " + System.nanoTime());
		post(other, "sendPrivateMessage", "receiver", 1, "text", four, "url", "");
		deliverUntil(() -> rows("PrivatePending WHERE Sender=?", other) == 1);
		assertEquals("1", text(act.findViewById(R.id.chat_tabs), R.id.chat_private_badge));
		// The other friend's message is counted on the badge but not shown in this conversation.
		assertEquals(-1, row(four));
		// Back: the list again
		back();
		assertTrue(chat().isPrivateMainOn());
		// After going back, the other friend's unread message shows as 1 on their row.
		assertEquals("1", text(rowView(conversation(other)), R.id.senderPendingsItem));
		// The friend refuses private messages: push 54
		post(ARTIST, "sendPrivateDisabled", "receiver", 1);
		deliverUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(act.getString(R.string.private_disabled), ShadowToast.getTextOfLatestToast());
		// The notification of the other friend's message opens that conversation
		drawer(1);
		// The notification's intent reaches the running activity as a new intent. Its thread extra
		// picks the conversation, and opening it clears that sender's pending count.
		newIntent(new Intent("com.artistapp.PRIVATE_CHAT").putExtra("private_chat", true).putExtra("thread", other));
		assertEquals(other, chat().isPrivateWithOn());
		assertTrue(row(four) >= 0);
		assertEquals(0, rows("PrivatePending WHERE Sender=?", other));
	}

	@Test
	public void deleteBinHidesMessageAndModerationDeletes() throws Exception {
		openChat();
		String pic = "chat/bin" + System.nanoTime() + ".jpg";
		post(ARTIST, "sendGlobalMessage", "text", "", "url", pic);
		deliverUntil(() -> rowByUrl(pic) >= 0);
		// The message id is read from the cursor before the row is hidden, since afterwards it is
		// gone from the list.
		int msgId = msgId(rowByUrl(pic));
		View image = rowView(rowByUrl(pic)).findViewById(R.id.picNotMine);
		assertEquals(View.VISIBLE, image.getVisibility());
		// A tap on the picture arms the bin, a second one disarms it, back closes it
		image.performClick();
		assertTrue(chat().binVisible());
		assertEquals(msgId, chat().binWhich());
		image.performClick();
		assertFalse(chat().binVisible());
		image.performClick();
		back();
		assertFalse(chat().binVisible());
		assertTrue(chat().isGlobalChatOn());
		image.performClick();
		act.findViewById(R.id.chat_bin).performClick();
		idle();
		assertFalse(chat().binVisible());
		assertEquals(-1, rowByUrl(pic));
		// Deleting from the bin hides the message locally with Class 0 for public, and sends the
		// id to the server's upstream records.
		assertEquals(1, rows("HiddenChat WHERE Msg_ID=? AND Class=0", msgId));
		Host.until(() -> records("upstream").contains("\"msg_id\":\"" + msgId + "\""));

		// Moderation: push 58 deletes a public message, 59 a private one
		String gone = b64("moderato " + System.nanoTime());
		post(ARTIST, "sendGlobalMessage", "text", gone, "url", "");
		deliverUntil(() -> row(gone) >= 0);
		int goneId = msgId(row(gone));
		get("https://appserver.example/push/send?token=" + token() + "&action=58&Line_ID=" + goneId);
		// Push 58 removes the stored row; the shown list changes only after reloadShown reads the
		// database again.
		deliverUntil(() -> rows("FullChat WHERE Msg_ID=?", goneId) == 0);
		reloadShown();
		assertEquals(-1, row(gone));
		befriend(ARTIST);
		String privGone = b64("moderato privato " + System.nanoTime());
		post(ARTIST, "sendPrivateMessage", "receiver", 1, "text", privGone, "url", "");
		deliverUntil(() -> rows("PrivateChat WHERE Testo=?", privGone) == 1);
		openConversation(ARTIST);
		assertTrue(row(privGone) >= 0);
		// The private message's id is read while its row is still in the open conversation.
		int privId = msgId(row(privGone));
		get("https://appserver.example/push/send?token=" + token() + "&action=59&Line_ID=" + privId);
		deliverUntil(() -> rows("PrivateChat WHERE Msg_ID=?", privId) == 0);
		reloadShown();
		assertEquals(-1, row(privGone));
	}

	@Test
	public void searchByNameAndByDateFilterTheChat() throws Exception {
		openChat();
		String mine = "mio " + System.nanoTime();
		send(mine);
		// An old message is pushed directly with a fixed timestamp for the date filter; its msg_id
		// falls between 900000 and 989999.
		String old = b64("vecchio " + System.nanoTime());
		get("https://appserver.example/push/send?token=" + token() + "&action=25&msg_id=" + (900000 + System.nanoTime() % 90000)
				+ "&text=" + URLEncoder.encode(old, "UTF-8") + "&url=&timeStamp=" + URLEncoder.encode("2020-03-07 14:05:00", "UTF-8")
				+ "&sender=" + ARTIST + "&fromArtist=1&profilePic=&senderName=" + URLEncoder.encode("Sample Artist", "UTF-8")
				+ "&picHeight=0&picWidth=0&isAd=0");
		String said = b64("cerca " + System.nanoTime());
		post(ARTIST, "sendGlobalMessage", "text", said, "url", "");
		// The wait also covers the own message's echo, so no pending row is left to confuse the
		// filters.
		deliverUntil(() -> row(said) >= 0 && row(old) >= 0 && store.getGlobalPending().length == 0);

		// By name: the stored searches, then the matching senders
		filterDialog(R.id.dummy_id_15);
		assertEquals(View.VISIBLE, act.findViewById(R.id.chat_search_panel).getVisibility());
		ListView results = (ListView) act.findViewById(R.id.chat_search_list);
		EditText field = (EditText) act.findViewById(R.id.chat_search_field);
		// "zzzz" matches no sender, so the empty-results view appears.
		field.setText("zzzz");
		Host.until(() -> act.findViewById(R.id.chat_search_empty).getVisibility() == View.VISIBLE);
		field.setText("sample");
		// Results arrive asynchronously; the first one must be the artist's name.
		Host.until(() -> results.getAdapter() != null && results.getCount() > 0 && "Sample Artist".equals(results.getItemAtPosition(0)));
		results.performItemClick(null, 0, 0);
		idle();
		assertEquals(View.GONE, act.findViewById(R.id.chat_search_panel).getVisibility());
		assertEquals("Sample Artist", ((TextView) act.findViewById(R.id.chat_filter_text)).getText().toString());
		assertTrue(row(said) >= 0);
		assertEquals(-1, row(b64(mine)));
		// While filtered, every row in the cursor has the chosen SenderName.
		for (int i = 0; i < list().getCount(); i++) assertEquals("Sample Artist", column(i, "SenderName"));
		// Back clears the filter
		back();
		assertTrue(row(b64(mine)) >= 0);
		assertTrue(chat().isGlobalChatOn());
		// The name is kept; its delete icon forgets it
		filterDialog(R.id.dummy_id_15);
		// The chosen name is kept as one stored search and listed when the panel opens again.
		assertEquals(1, results.getCount());
		assertEquals("Sample Artist", results.getItemAtPosition(0));
		View entry = results.getAdapter().getView(0, null, results);
		assertEquals(View.VISIBLE, entry.findViewById(R.id.deleteHistory).getVisibility());
		entry.findViewById(R.id.deleteHistory).performClick();
		// The delete icon removes the name from both the list and Storage.
		assertEquals(0, results.getCount());
		assertEquals(0, store.getChatSearches(store).length);
		back();
		assertEquals(View.GONE, act.findViewById(R.id.chat_search_panel).getVisibility());

		// By date: only that day's messages
		filterDialog(R.id.dummy_id_16);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 2 is March, matching the 2020-03-07 timestamp; the bar
		// shows it as 07/03/2020.
		picker.updateDate(2020, 2, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("07/03/2020", ((TextView) act.findViewById(R.id.chat_filter_text)).getText().toString());
		assertTrue(row(old) >= 0);
		assertEquals(-1, row(said));
		act.findViewById(R.id.chat_filter_close).performClick();
		// Closing the filter shows all messages again and hides the filter bar.
		assertTrue(row(said) >= 0);
		assertEquals(View.GONE, act.findViewById(R.id.chat_filter_bar).getVisibility());
	}

	// ---- the chat rules ----

	@Test
	public void pendingIsFoundAndRemovedByTextOrUrlOnly() throws Exception {
		openChat();
		byte[] picked = png(10, 10);
		shadowOf(act.getContentResolver()).registerInputStreamSupplier(Uri.parse(GALLERY + "1"), () -> new ByteArrayInputStream(picked));
		String typed = b64("in attesa " + System.nanoTime());
		// Pending messages use negative ids, here -1001 and -1002, which pendingRows counts.
		Message text = new Message(-1001, 1, typed, "", "", "", 0, 0, "", 0, 0, store);
		Message image = new Message(-1002, 1, "", Uri.parse(GALLERY + "1"), "", "", 0, 10, 10, store);
		// The image's server path is set by hand, as if its upload had finished.
		image.url = "chat/attesa.jpg";
		store.addGlobalPending(text);
		store.addGlobalPending(image);
		idle();
		assertTrue(row(typed) >= 0);
		assertTrue(rowByUrl(GALLERY + "1") >= 0);
		// Someone else's message with the same text does not clear it; the own echo does
		echo(25, ARTIST, typed, "");
		assertEquals(2, store.getGlobalPending().length);
		echo(25, 1, typed, "");
		assertEquals(1, store.getGlobalPending().length);
		assertEquals(1, pendingRows());
		// An image by its uploaded url
		echo(25, 1, "", "chat/altra.jpg");
		assertEquals(1, store.getGlobalPending().length);
		echo(25, 1, "", "chat/attesa.jpg");
		assertEquals(0, store.getGlobalPending().length);
		assertEquals(0, pendingRows());
		// Private: within its conversation
		store.addPrivatePending(ARTIST, new Message(-1003, 1, typed, "", "", "", 0, 0, "", 0, 0, store));
		// Action 31 is the private echo; it clears only the pending entry in the ARTIST
		// conversation.
		echo(31, 1, typed, "");
		assertEquals(0, store.getPrivatePending(ARTIST).length);
	}

	@Test
	public void hiddenMessagesAreLeftOutOfTheirChatOnly() throws Exception {
		befriend(ARTIST);
		String pub = b64("nascosto " + System.nanoTime());
		String priv = b64("nascosto privato " + System.nanoTime());
		openChat();
		post(ARTIST, "sendGlobalMessage", "text", pub, "url", "");
		post(ARTIST, "sendPrivateMessage", "receiver", 1, "text", priv, "url", "");
		deliverUntil(() -> row(pub) >= 0 && rows("PrivateChat WHERE Testo=?", priv) == 1);
		int pubId = msgId(row(pub));
		// scalar returns a Long, so it is read through Number.
		int privId = ((Number) scalar("SELECT Msg_ID FROM PrivateChat WHERE Testo=?", priv)).intValue();
		// A private hide does not touch the public chat, nor a public hide the private one
		exec("INSERT INTO HiddenChat (Msg_ID, Class) VALUES (?, 1)", pubId);
		exec("INSERT INTO HiddenChat (Msg_ID, Class) VALUES (?, 0)", privId);
		reloadShown();
		assertTrue(row(pub) >= 0);
		openConversation(ARTIST);
		assertTrue(row(priv) >= 0);
		exec("INSERT INTO HiddenChat (Msg_ID, Class) VALUES (?, 1)", privId);
		reloadShown();
		assertEquals(-1, row(priv));
		act.findViewById(R.id.chat_tab_public).performClick();
		exec("INSERT INTO HiddenChat (Msg_ID, Class) VALUES (?, 0)", pubId);
		reloadShown();
		assertEquals(-1, row(pub));
	}

	@Test
	public void pushSettingDecidesNotificationsWhenChatIsNotShown() throws Exception {
		int other = otherUser();
		launch();
		registerDevice();
		NotificationManager nm = notifications();
		// setting: {artist notified, other notified}
		int[][] cases = {{0, 0, 0}, {1, 1, 1}, {2, 1, 0}};
		for (int[] c : cases) {
			setPref("chat_push", c[0]);
			// Notifications are cleared before each message so the count reflects that message
			// alone.
			nm.cancelAll();
			String a = b64("artista " + c[0] + " " + System.nanoTime());
			post(ARTIST, "sendGlobalMessage", "text", a, "url", "");
			deliverUntil(() -> rows("FullChat WHERE Testo=?", a) == 1);
			assertEquals("artist, setting " + c[0], c[1], shadowOf(nm).getAllNotifications().size());
			nm.cancelAll();
			String o = b64("utente " + c[0] + " " + System.nanoTime());
			post(other, "sendGlobalMessage", "text", o, "url", "");
			deliverUntil(() -> rows("FullChat WHERE Testo=?", o) == 1);
			assertEquals("other, setting " + c[0], c[2], shadowOf(nm).getAllNotifications().size());
		}
		// The chat on screen: no notification, whatever the setting
		setPref("chat_push", 1);
		nm.cancelAll();
		// Drawer key 7 is the chat section, which openChat also checks opens a ChatFragment.
		drawer(7);
		String shown = b64("visibile " + System.nanoTime());
		post(other, "sendGlobalMessage", "text", shown, "url", "");
		deliverUntil(() -> row(shown) >= 0);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	// ---- helpers ----

	private void openChat() throws Exception {
		// The first helper call launches MainActivity and registers the device; later calls reuse
		// the running activity.
		if (act == null) {
			launch();
			registerDevice();
		}
		drawer(7);
		assertTrue(section() instanceof ChatFragment);
	}

	private ChatFragment chat() {
		return (ChatFragment) section();
	}

	private ListView list() {
		return (ListView) act.findViewById(R.id.chat_list);
	}

	private void send(String typed) {
		((EditText) act.findViewById(R.id.chat_text)).setText(typed);
		act.findViewById(R.id.chat_send).performClick();
		idle();
	}

	private void openConversation(int friend) {
		if (!chat().isPrivateMainOn()) {
			act.findViewById(R.id.chat_tab_private).performClick();
			idle();
		}
		// Uses the stored conversation with this friend if there is one, or else a new PrivateChat
		// built from the stored friend with 0 and an empty text.
		chat().reloadPrivateSingle(store.getPrivateChatByThread(friend, store) != null
				? store.getPrivateChatByThread(friend, store) : new PrivateChat(store.getFriendById(friend, store), 0, ""));
		idle();
		assertEquals(friend, chat().isPrivateWithOn());
	}

	// What the open tab shows, read again from the database
	private void reloadShown() {
		ChatFragment c = chat();
		// Only the tab that is showing is reloaded; the conversations list is the fallback when no
		// other tab is on.
		if (c.isGlobalChatOn()) c.reloadGlobalChat();
		else if (c.isPrivateSingleOn()) c.reloadPrivateSingle(null);
		else if (c.isFriendsOn()) c.reloadFriends();
		else c.reloadPrivateMain();
		idle();
	}

	private void filterDialog(int choice) {
		act.findViewById(R.id.chat_filter).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		idle();
	}

	/**
	 * Each call binds a new view from the adapter rather than fetching the one on screen, so
	 * clicks act on a view bound to the current cursor.
	 */
	private View rowView(int pos) {
		return list().getAdapter().getView(pos, null, list());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String column(int pos, String name) {
		// Only works while a CursorChatAdapter is set; find checks this before calling here.
		Cursor c = ((CursorChatAdapter) list().getAdapter()).getCursor();
		c.moveToPosition(pos);
		return c.getString(c.getColumnIndex(name));
	}

	private int msgId(int pos) {
		return Integer.parseInt(column(pos, "Msg_ID"));
	}

	// The row of a message by its Base64 text, or -1
	private int row(String testo) {
		return find("Testo", testo);
	}

	private int rowByUrl(String url) {
		return find("ContentUrl", url);
	}

	private int find(String column, String value) {
		ListAdapter a = list().getAdapter();
		// The friends and conversations tabs use other adapters, and for them the lookup gives -1.
		if (!(a instanceof CursorChatAdapter)) return -1;
		for (int i = 0; i < a.getCount(); i++) {
			if (value.equals(column(i, column))) return i;
		}
		return -1;
	}

	private int count(String testo) {
		int n = 0;
		for (int i = 0; i < list().getCount(); i++) if (testo.equals(column(i, "Testo"))) n++;
		return n;
	}

	// Pending messages have negative ids
	private int pendingRows() {
		int n = 0;
		for (int i = 0; i < list().getCount(); i++) if (msgId(i) < 0) n++;
		return n;
	}

	private int friendRow(int id) {
		ListAdapter a = list().getAdapter();
		// Only valid while the friends tab's adapter, whose items are Friend objects, is set.
		for (int i = 0; i < a.getCount(); i++) if (((Friend) a.getItem(i)).userID == id) return i;
		return -1;
	}

	private int conversation(int id) {
		ListAdapter a = list().getAdapter();
		for (int i = 0; i < a.getCount(); i++) if (((PrivateChat) a.getItem(i)).friend.userID == id) return i;
		return -1;
	}

	private int status(int id) {
		Friend f = store.getFriendById(id, store);
		// -1 when the user is not a stored friend, otherwise the friend's status value.
		return f == null ? -1 : f.status;
	}

	private static String b64(String s) {
		// Standard Base64 of the UTF-8 bytes, the form the Testo column holds.
		return new String(Base64.encodeBase64(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return new String(Base64.decodeBase64(s), StandardCharsets.UTF_8);
	}

	private static byte[] png(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank w by h PNG, enough for the app to decode and display.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private NotificationManager notifications() {
		return (NotificationManager) store.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void setPref(String key, int value) {
		// commit writes synchronously, so the app reads the new value as soon as this returns.
		store.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	private int rows(String tableWhere, Object... args) {
		// The table and WHERE text are joined into the SQL, and only the args are bound.
		return ((Number) scalar("SELECT COUNT(*) FROM " + tableWhere, args)).intValue();
	}

	private Object scalar(String sql, Object... args) {
		String[] a = new String[args.length];
		// rawQuery binds only strings, so each arg is converted with String.valueOf.
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		try (Cursor c = DBHelper.getInstance(store).getReadableDatabase().rawQuery(sql, a)) {
			// Gives null when there is no row; a COUNT query always returns one.
			return c.moveToFirst() ? c.getLong(0) : null;
		}
	}

	private void exec(String sql, Object... args) {
		DBHelper.getInstance(store).getWritableDatabase().execSQL(sql, args);
	}

	// ---- the server and the push service, as the host ----

	/** This device belongs to user 1; what was queued for it before this test's sync is dropped. */
	private void registerDevice() throws Exception {
		// The token is registered for user 1, then the queue is read.
		post(1, "sendFirebaseIDToServer", "token", token());
		// Reading the queue drops the pushes queued earlier; the count it returns is ignored here.
		queued();
	}

	private int queued() throws Exception {
		return new org.json.JSONArray(get("https://appserver.example/push/queue?token=" + token())).length();
	}

	/** A public message as the push service hands it on, with no picture size. */
	private void push(int sender, String testo, String url, int isAd) throws Exception {
		get("https://appserver.example/push/send?token=" + token() + "&action=25&msg_id=" + (700000 + System.nanoTime() % 90000)
				+ "&text=" + URLEncoder.encode(testo, "UTF-8") + "&url=" + URLEncoder.encode(url, "UTF-8") + "&timeStamp=" + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "UTF-8")
				+ "&sender=" + sender + "&fromArtist=0&profilePic=&senderName=x&picHeight=0&picWidth=0&isAd=" + isAd);
	}

	/** The server's echo of a message as the push service hands it on (25 public, 31 private to the artist). */
	private void echo(int action, int sender, String testo, String url) throws Exception {
		get("https://appserver.example/push/send?token=" + token() + "&action=" + action + "&msg_id=" + (800000 + System.nanoTime() % 90000)
				+ "&text=" + URLEncoder.encode(testo, "UTF-8") + "&url=" + URLEncoder.encode(url, "UTF-8") + "&timeStamp=" + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "UTF-8")
				+ "&sender=" + sender + "&receiver=" + ARTIST + "&fromArtist=0&profilePic=&senderName=x&picHeight=10&picWidth=10&isAd=0");
		// The echo is delivered at once, so callers can assert straight after calling.
		Host.deliverPushes(token(), SonarFirebaseMessagingServer.class);
		idle();
	}

	private void befriend(int id) throws Exception {
		if (act == null) {
			launch();
			registerDevice();
		}
		// The friendship exists only once its push is delivered and Storage reports it.
		post(1, "sendMakeFriend", "friend_id", id);
		deliverUntil(() -> store.isFriend(id, store));
	}

	private void unfriend(int id) throws Exception {
		if (act == null) {
			launch();
			registerDevice();
		}
		post(1, "sendDeleteFriend", "friend_id", id);
		deliverUntil(() -> !store.isFriend(id, store));
	}

	/** A user who is not the artist, signed up once per server run. */
	private int otherUser() throws Exception {
		// The email is fixed, so the first run signs the user up; later runs get a code other than
		// 200 and log in for the id instead.
		String email = "amico.chat@app.example";
		JSONObject r = new JSONObject(postTo("https://app.example/web/apis/v2/add_user.php", "email", email, "pwd", "amico123", "name", "Amico"));
		if (r.optInt("code") != 200) {
			r = new JSONObject(postTo("https://app.example/web/apis/v2/login_user.php", "email", email, "pwd", "amico123"));
		}
		// The server returns user_id as a string.
		return Integer.parseInt(r.getString("user_id"));
	}

	private void postProfile(int user, String key, String value) throws Exception {
		// URLEncoder writes spaces as "+", which is replaced with %20 so the value keeps its
		// spaces.
		postTo("https://musicapp.example/web/apis/update_profile.php?first=1&" + key + "=" + URLEncoder.encode(value, "UTF-8").replace("+", "%20")
				+ "&user=" + user + "&artist_ref=" + store.getString(R.string.artist_ref));
	}

	private static String records(String kind) {
		try {
			// Checked exceptions are wrapped so this can run inside Host.until lambdas.
			return Host.records(kind).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
