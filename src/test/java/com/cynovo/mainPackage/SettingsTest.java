/*
 * Exercises the settings section, opened as drawer key 12, by clicking rows of its settingsList
 * and filling the dialogs or the profile form they open. It then checks the local store, the row
 * labels and the records the server keeps, read through Host.records. Tests that edit the account
 * first call signUp(), which creates a new server user and logs it in, so that user 1 stays as it
 * is; the other tests act as user 1. Server effects arrive later, so checks go through Host.until,
 * the local until() for server reads, or frames() for image loads.
 */
package com.cynovo.mainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.io.FileInputStream;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen's jobs, from drawer key 12, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppScreenTest {

	@Test
	public void profileEditGoesToTheServerAndTheScreenShowsItsReply() throws Exception {
		int id = signUp();
		SettingsFragment f = settings();
		row(f, SettingsFragment.ROW_PROFILO);
		View v = f.getView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.settings_profile_layout).getVisibility());
		// The address must be unique, since another account's address is refused, as
		// profileRefusedByTheServerLeavesTheStoredProfile shows.
		String mail = "mario" + System.nanoTime() + "@app.example";
		type(v, R.id.profile_nome, "Mario");
		type(v, R.id.profile_cognome, "De Rossi");
		type(v, R.id.profile_stato, "Italia");
		type(v, R.id.profile_regione, "Emilia-Romagna");
		type(v, R.id.profile_town, "Reggio Emilia");
		type(v, R.id.profile_age, "30");
		type(v, R.id.profile_sex, "M");
		type(v, R.id.profile_email, mail);
		type(v, R.id.profile_aboutme, "Ascolto & suono");
		v.findViewById(R.id.profile_salva).performClick();
		// The progress bar shows at once and hides once the reply has been handled, which is when
		// the checks can run.
		assertEquals(View.VISIBLE, v.findViewById(R.id.profile_progress).getVisibility());
		Host.until(() -> v.findViewById(R.id.profile_progress).getVisibility() == View.GONE);

		// The server joins name and surname; the form splits the name it keeps at the first space
		JSONObject info = serverUser(id).getJSONObject("userInfo");
		assertEquals("Mario De Rossi", info.getString("Name"));
		assertEquals("Reggio Emilia", info.getString("Town"));
		assertEquals(mail, info.getString("Email"));
		assertEquals("Ascolto & suono", info.getString("AboutMe"));
		// The stored name, the settings header and drawer row 0 all take the joined name from the
		// reply.
		assertEquals("Mario De Rossi", store.getUserName(act));
		assertEquals("Mario", text(v, R.id.profile_nome));
		assertEquals("De Rossi", text(v, R.id.profile_cognome));
		assertEquals("Emilia-Romagna", text(v, R.id.profile_regione));
		assertEquals("30", text(v, R.id.profile_age));
		assertEquals(mail, text(v, R.id.profile_email));
		assertEquals("Mario De Rossi", text(v, R.id.settings_name));
		assertEquals("Mario De Rossi", ((DrawerItem) drawerList().getItemAtPosition(0)).text);
	}

	@Test
	public void pickedPictureIsUploadedAndShowsInSettingsAndInTheDrawer() throws Exception {
		int id = signUp();
		SettingsFragment f = settings();
		row(f, SettingsFragment.ROW_FOTO);
		// The picker request is a chooser whose wrapped intent asks for any image content.
		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		Intent wanted = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
		assertEquals("image/*", wanted.getType());

		pickPicture(pick);
		// The new URL is the profile path, the user id and an underscore, followed by a part the
		// server chooses.
		Host.until(() -> store.getProfilePicURL(act).startsWith("https://appserver.example/web/profile/" + id + "_"));
		String url = store.getProfilePicURL(act);
		// The server keeps the path relative to its web root, which is the stored URL without its
		// site prefix.
		assertEquals(url.substring("https://appserver.example/web/".length()), serverUser(id).getJSONObject("userInfo").getString("ProfilePicUrl"));

		ImageView settingsPic = (ImageView) f.getView().findViewById(R.id.settings_pic);
		// Both the settings picture and the picture in drawer row 0 must become Glide drawables,
		// which takes layout passes and a finished load.
		frames(() -> settingsPic.getDrawable() instanceof GlideDrawable && drawerList().getChildCount() > 0
				&& ((ImageView) drawerList().getChildAt(0).findViewById(R.id.profileImageView)).getDrawable() instanceof GlideDrawable);
	}

	@Test
	public void pictureTheServerRefusesChangesNothing() throws Exception {
		SettingsFragment f = settings();
		// The picture URL before the attempt, compared at the end.
		String before = store.getProfilePicURL(act);
		// An account the server no longer has: it refuses the upload, so its reply has no URL
		store.setLoginDone(999999, store);
		row(f, SettingsFragment.ROW_FOTO);
		pickPicture(shadowOf(act).getNextStartedActivityForResult());
		// The upload is an AsyncTask: the serial executor runs this after it
		CountDownLatch uploaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(uploaded::countDown);
		assertTrue(uploaded.await(20, TimeUnit.SECONDS));
		// The task hands its result back through the main looper, so the looper must run after the
		// latch opens.
		idle();
		assertEquals(before, store.getProfilePicURL(act));
	}

	/**
	 * Registers a local JPEG behind a content URI and answers the picker request with it as
	 * RESULT_OK, which starts the app's upload.
	 */
	private void pickPicture(ShadowActivity.IntentForResult pick) {
		Uri image = Uri.parse("content://media/external/images/media/7");
		// Opens a new stream on each read; IOException is rethrown unchecked because the supplier
		// cannot throw checked exceptions.
		shadowOf(act.getContentResolver()).registerInputStreamSupplier(image, () -> {
			try {
				return new FileInputStream("stubs/server/data/artist/videos/1.jpg");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
	}

	@Test
	public void eachPreferenceDialogMarksTheValueAndTheChoiceIsKept() throws Exception {
		int id = signUp();
		SettingsFragment f = settings();
		// Labels by stored value (0, 1, 2)
		choose(id, f, SettingsFragment.ROW_CHAT, new int[]{R.id.dialog_chat_imposta_disattiva, R.id.dialog_chat_imposta_attiva},
				"chatActive", () -> store.getChatActiveSetting(act));
		choose(id, f, SettingsFragment.ROW_PRIVATE, new int[]{R.id.dialog_chat_imposta_nessuno, R.id.dialog_chat_imposta_tutti,
				R.id.dialog_chat_imposta_artista}, "chatPrivate", () -> store.getPrivateChatSetting(act));
		choose(id, f, SettingsFragment.ROW_PUSH, new int[]{R.id.dialog_chat_imposta_nessuno, R.id.dialog_chat_imposta_tutti,
				R.id.dialog_chat_imposta_artista}, "chatPush", () -> store.getChatPushSetting(act));
		choose(id, f, SettingsFragment.ROW_NEWSLETTER, new int[]{R.id.dialog_imposta_no, R.id.dialog_imposta_si},
				"newsletterOn", () -> store.getNewsletterSetting(act));
		choose(id, f, SettingsFragment.ROW_STATO, new int[]{R.id.dialog_imposta_privato, R.id.dialog_imposta_pubblico},
				"statusPublic", () -> store.getStatusPublicSetting(act));
	}

	@Test
	public void feedbackOfEachKindReachesTheServer() throws Exception {
		SettingsFragment f = settings();
		// Option ids for feedback kinds 1 to 3, so kinds[which - 1] is the option for which.
		int[] kinds = {R.id.dummy_id_2, R.id.dummy_id_3, R.id.dummy_id_8};
		for (int which = 1; which <= 3; which++) {
			row(f, SettingsFragment.ROW_SUGGERIMENTO);
			Dialog chooser = ShadowDialog.getLatestDialog();
			chooser.findViewById(kinds[which - 1]).performClick();
			idle();
			Dialog form = ShadowDialog.getLatestDialog();
			// Choosing a kind closes the chooser and opens a second dialog, the form.
			assertNotSame(chooser, form);
			assertFalse(chooser.isShowing());
			// A unique subject finds this record among all the feedback the server holds.
			String subject = "Oggetto " + which + " " + System.nanoTime();
			((EditText) form.findViewById(R.id.edit_object)).setText(subject);
			((EditText) form.findViewById(R.id.edit_message)).setText("Testo del messaggio " + which);
			form.findViewById(R.id.dummy_id_16).performClick();
			idle();
			assertFalse(form.isShowing());
			// Polls the server's feedback records until one with this subject appears; returning
			// null keeps the wait going.
			JSONObject sent = until(() -> {
				JSONArray all = Host.records("feedback");
				for (int i = 0; i < all.length(); i++) {
					if (all.getJSONObject(i).getString("object").equals(subject)) return all.getJSONObject(i);
				}
				return null;
			});
			assertEquals(String.valueOf(which), sent.getString("which"));
			// There is no signUp here, so user 1 is the sender.
			assertEquals("1", sent.getString("user_id"));
			assertEquals("Testo del messaggio " + which, sent.getString("text"));
		}
	}

	@Test
	public void deleteAccountLogsOutAndOpensTheLogin() {
		SettingsFragment f = settings();
		row(f, SettingsFragment.ROW_ELIMINA);
		ShadowDialog.getLatestDialog().findViewById(R.id.dummy_id_16).performClick();
		idle();
		// Deleting logs out: the stored user id becomes 0, the screen finishes, and the login
		// activity starts, found through its action.
		assertEquals(0, store.getUserID(act));
		assertTrue(act.isFinishing());
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals("com.sampleartist.LOGIN", next.getAction());
		assertEquals(ActivityLogin.class.getName(), act.getPackageManager().resolveActivity(next, 0).activityInfo.name);
	}

	@Test
	public void termsDialogOpensTermsAndPrivacy() {
		SettingsFragment f = settings();
		row(f, SettingsFragment.ROW_TERMINI);
		Dialog d = ShadowDialog.getLatestDialog();
		// The terms and privacy buttons each start a view intent for their page; dummy_id_15 then
		// closes the dialog.
		d.findViewById(R.id.dummy_id_88).performClick();
		assertEquals("https://www.fanportal.example/termsAgreement/", shadowOf(act).getNextStartedActivity().getDataString());
		d.findViewById(R.id.dummy_id_87).performClick();
		assertEquals("https://www.fanportal.example/privacyPolicy/", shadowOf(act).getNextStartedActivity().getDataString());
		d.findViewById(R.id.dummy_id_15).performClick();
		idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void languageListHoldsTheStringsLanguageAndPickingItShowsTheAppInIt() {
		SettingsFragment f = settings();
		// The test JVM starts in English, so the one language offered is not the current one.
		assertEquals("eng", Locale.getDefault().getISO3Language());
		row(f, SettingsFragment.ROW_LINGUA);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = find(d.getWindow().getDecorView(), ListView.class);
		// The strings are given in values/ alone, in Italian
		assertEquals(1, list.getCount());
		assertEquals("Italiano", list.getItemAtPosition(0));
		View it = list.getAdapter().getView(0, null, list);
		// Gray marks a language that is not selected and blue the current one, as shown after the
		// pick below.
		assertEquals(act.getResources().getColor(R.color.gray_text), ((TextView) it.findViewById(R.id.text1)).getCurrentTextColor());

		list.performItemClick(it, 0, 0);
		idle();
		assertFalse(d.isShowing());
		// Picking it switches both the resources' locale and the JVM default.
		assertEquals("it", act.getResources().getConfiguration().locale.getLanguage());
		assertEquals("ita", Locale.getDefault().getISO3Language());
		// The row label gains a second line with the chosen language's name.
		assertTrue(rowText(f, SettingsFragment.ROW_LINGUA).endsWith("\nItaliano"));
		row(f, SettingsFragment.ROW_LINGUA);
		list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		it = list.getAdapter().getView(0, null, list);
		assertEquals(act.getResources().getColor(R.color.blue_text), ((TextView) it.findViewById(R.id.text1)).getCurrentTextColor());
	}

	@Test
	public void profileRefusedByTheServerLeavesTheStoredProfile() throws Exception {
		// No signUp, so this edits user 1, and the refusal must leave both the app and the server
		// as they were.
		SettingsFragment f = settings();
		String name = store.getUserName(act), town = store.getProfileTown(act), mail = store.getProfileEmail(act);
		row(f, SettingsFragment.ROW_PROFILO);
		View v = f.getView();
		// Another account's email: the server answers Code400
		type(v, R.id.profile_email, "artist@app.example");
		type(v, R.id.profile_town, "Bologna");
		type(v, R.id.profile_nome, "Altro");
		v.findViewById(R.id.profile_salva).performClick();
		Host.until(() -> v.findViewById(R.id.profile_progress).getVisibility() == View.GONE);
		assertEquals(mail, store.getProfileEmail(act));
		assertEquals(town, store.getProfileTown(act));
		assertEquals(name, store.getUserName(act));
		assertEquals(mail, text(v, R.id.profile_email));
		assertEquals(town, text(v, R.id.profile_town));
		// The server also kept its old town, so no part of the form was saved.
		assertEquals(town, serverUser(1).getJSONObject("userInfo").getString("Town"));
	}

	// A new account on the server, signed in here, so that edits leave the shared demo user as it is
	private int signUp() throws Exception {
		// A form-encoded body, in which %40 is the encoded @, and nanoTime makes each address new.
		String reply = Request.post(Utils.SIGNUP_URL, "email=nuovo" + System.nanoTime() + "%40app.example&pwd=password1&name=Nuovo");
		int id = new JSONObject(reply).getInt("user_id");
		// Stores the new id as the logged-in user, so later requests go out as this user.
		store.setLoginDone(id, store);
		return id;
	}

	private SettingsFragment settings() {
		launch();
		drawer(12);
		return (SettingsFragment) section();
	}

	/**
	 * Builds the row's view through the adapter and passes row as both position and id, then idles
	 * so the dialog or page it opens exists.
	 */
	private static void row(SettingsFragment f, int row) {
		ListView list = f.settingsList;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	/**
	 * Row items are strings, and a row showing a value has that value after a newline.
	 */
	private static String rowText(SettingsFragment f, int row) {
		return (String) f.settingsList.getItemAtPosition(row);
	}

	private static void type(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// Opens a preference's dialog, checks the stored value is the one marked, picks another
	private void choose(int user, SettingsFragment f, int row, int[] labels, String key, IntSupplier setting) throws Exception {
		// Option ids indexed by value 0, 1, 2; a preference with two labels uses only the first
		// two.
		int[] options = {R.id.dummy_id_3, R.id.dummy_id_2, R.id.dummy_id_8};
		int before = setting.getAsInt();
		row(f, row);
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the label of the stored value is blue, and every other label is gray.
		for (int v = 0; v < labels.length; v++) {
			int color = act.getResources().getColor(v == before ? R.color.blue_text : R.color.gray_text);
			assertEquals(key + " " + v, color, ((TextView) d.findViewById(labels[v])).getCurrentTextColor());
		}
		// Always a value other than the stored one: 0 moves to the last label, while 1 or 2 move
		// to 0; for example, with three labels and before 0, after is 2.
		int after = before == 0 ? labels.length - 1 : 0;
		// The label text is read before the click so it can be matched against the row label
		// afterwards.
		String word = text(d.getWindow().getDecorView(), labels[after]);
		d.findViewById(options[after]).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(after, setting.getAsInt());
		assertTrue(rowText(f, row), rowText(f, row).endsWith("\n" + word));
		// Waits until the server's preferences hold the new value; the ternary gives null rather
		// than false, so until() keeps polling.
		until(() -> serverUser(user).getJSONObject("preferences").getInt(key) == after ? true : null);
	}

	/**
	 * A linear scan of the server's users for the id; an id that is not there fails the test.
	 */
	private static JSONObject serverUser(int id) throws Exception {
		JSONArray users = Host.records("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getInt("user_id") == id) return users.getJSONObject(i);
		}
		throw new AssertionError("no server user " + id);
	}

	// Host.until for a check that reads the server: the value once it is not null
	private static <T> T until(Callable<T> check) throws Exception {
		// Up to 400 rounds of idle plus 50 ms of real sleep, about 20 s; an exception from the
		// check ends the wait and fails the test.
		for (int i = 0; i < 400; i++) {
			idle();
			T found = check.call();
			if (found != null) return found;
			Thread.sleep(50);
		}
		throw new AssertionError("not reached in 20 s");
	}

	// Waits with the clock running, so that layout passes and image loads come to the views
	private static void frames(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Each round gives 50 ms of looper time, then 50 ms of real sleep for background loads, up
		// to 400 rounds.
		for (int i = 0; i < 400; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("not shown in 20 s");
	}
}
