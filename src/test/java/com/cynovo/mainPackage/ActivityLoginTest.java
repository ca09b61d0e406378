/*
 * Drives ActivityLogin under Robolectric against the server that Host starts, and checks each way
 * in: skipping, email sign-up and login, offline login, password recovery, and Google and Facebook
 * sign-in replies fed back as activity results. Each test clears the DBHelper singleton before and
 * after, launches the activity, types into its fields and clicks, then idles the main looper.
 * Results are read from the next started activity (the HOME action), from toasts, from Storage,
 * and from the records the server keeps. Background replies are awaited with Host.until rather
 * than a single idle.
 */
package com.cynovo.mainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

	private Storage store;
	private ActivityLogin act;

	@Before
	public void setUp() throws Exception {
		// Clearing the singleton makes DBHelper.getInstance build a new helper for this test, not
		// hand back the one from the previous test.
		DBHelper.instance = null;
		Host.startServer();
		store = Storage.getInstance();
	}

	@After
	public void tearDown() {
		DBHelper.instance = null;
	}

	private ActivityLogin launch() {
		// setup() takes the activity through create, start and resume, so by the time this returns
		// the activity has already chosen between the saved-user path and the sign-up screen.
		act = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		return act;
	}

	private void type(int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	private void click(int id) {
		act.findViewById(id).performClick();
		// A click can post work to the main looper, and idling runs that work before the caller
		// asserts anything.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Ticks (or not) and accepts the terms dialog. */
	private void acceptTerms(boolean tick) {
		// This relies on the terms dialog being the most recently shown dialog. Any dialog opened
		// after it would be used instead.
		Dialog terms = ShadowDialog.getLatestDialog();
		((CheckBox) terms.findViewById(R.id.check_accept)).setChecked(tick);
		terms.findViewById(R.id.dummy_id_16).performClick();
	}

	/** The sign-in screen the app started for a result (the stand-ins' service), taken off both lists. */
	private Intent signInScreen() {
		// A start-for-result is also recorded as a plain started activity. That entry is taken off
		// first, so that a later nextStarted does not return the sign-in intent.
		nextStarted();
		return shadowOf(act).getNextStartedActivityForResult().intent;
	}

	private Intent nextStarted() {
		return shadowOf(act).getNextStartedActivity();
	}

	/** The next started activity is HOME, and the manifest gives it to MainActivity. */
	private Intent assertWentHome() throws Exception {
		// HOME can start after background work finishes, so this polls until it appears. Peek
		// leaves the intent in the list for nextStarted to take.
		Host.until(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent home = nextStarted();
		assertEquals("com.exampleartist.HOME", home.getAction());
		// Resolving the implicit intent through the package manager checks the manifest's intent
		// filter, not just the action string.
		assertEquals(MainActivity.class.getName(), act.getPackageManager().resolveActivity(home, 0).activityInfo.name);
		return home;
	}

	private void untilToast() throws Exception {
		Host.until(() -> ShadowToast.getLatestToast() != null);
	}

	/**
	 * Scans the server's users list in order and returns the first match, or null when no record
	 * has that email.
	 */
	private static JSONObject serverUser(String email) throws Exception {
		JSONArray users = Host.records("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("email").equals(email)) return users.getJSONObject(i);
		return null;
	}

	private static String unique(String name) {
		// The nanoTime suffix gives each call a new address, because users signed up by earlier
		// tests stay on the server.
		return name + System.nanoTime() + "@mail.example";
	}

	private long rows(String table) {
		// Counts the rows of a table in the app's own database, through the same DBHelper the app
		// uses.
		return DatabaseUtils.queryNumEntries(DBHelper.getInstance(store).getReadableDatabase(), table);
	}

	@Test
	public void startShowsSignupAndSwitchesToLogin() {
		launch();
		assertEquals(View.VISIBLE, act.findViewById(R.id.signup_layout).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.login_layout).getVisibility());
		click(R.id.login_text);
		assertEquals(View.GONE, act.findViewById(R.id.signup_layout).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.login_layout).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.dummy_policy).getVisibility());
		click(R.id.signup_screen);
		assertEquals(View.VISIBLE, act.findViewById(R.id.signup_layout).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.dummy_policy).getVisibility());
		// Switching between the two forms starts no activity; the whole exchange stays inside this
		// screen.
		assertNull(nextStarted());
	}

	@Test
	public void savedUserGoesStraightHome() throws Exception {
		// User id 1 is saved before launch, so the activity has to skip both forms and go straight
		// to HOME.
		store.setLoginDone(1, store);
		launch();
		assertWentHome();
	}

	@Test
	public void skipButtonGoesHomeWithoutAccount() throws Exception {
		launch();
		click(R.id.button_login);
		// Skipping still leaves user id 1 stored, the same id the saved-user and login tests see.
		assertEquals(1, store.getUserID(act));
		assertWentHome();
	}

	@Test
	public void signUpWithEmailSavesUserAndGoesHomeThroughSync() throws Exception {
		launch();
		String email = unique("anna");
		type(R.id.edit_name, "Anna Rossi");
		type(R.id.edit_email, email);
		type(R.id.edit_pwd, "password8");
		click(R.id.signup_button);
		acceptTerms(false);
		// With the box unticked, pressing accept leaves the dialog showing and sends nothing.
		assertTrue("unticked terms keep the dialog", ShadowDialog.getLatestDialog().isShowing());
		acceptTerms(true);
		assertWentHome();
		JSONObject user = serverUser(email);
		// The id stored on the device must equal the user_id the server assigned to this email.
		assertEquals(user.getInt("user_id"), store.getUserID(act));
		assertEquals("Anna Rossi", store.getUserName(act));
		assertEquals(email, store.getProfileEmail(act));
	}

	@Test
	public void signUpRulesShortPasswordBadEmailAndRegisteredEmail() throws Exception {
		launch();
		type(R.id.edit_name, "Anna");
		type(R.id.edit_email, unique("anna"));
		// Seven characters fails the length check that "12345678" (eight) passes. This check runs
		// before the terms dialog, so no dialog exists yet.
		type(R.id.edit_pwd, "1234567");
		click(R.id.signup_button);
		assertEquals(act.getString(R.string.too_short_pwd), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		type(R.id.edit_pwd, "12345678");
		// The email format is checked only after the terms are accepted, unlike the password
		// length, so the toast is read after acceptTerms.
		type(R.id.edit_email, "anna.mail.example");
		click(R.id.signup_button);
		acceptTerms(true);
		assertEquals(act.getString(R.string.email_wrong_format), ShadowToast.getTextOfLatestToast());

		// The earlier toast is cleared so that untilToast waits for the server's reply instead of
		// returning at once.
		ShadowToast.reset();
		// This address belongs to the demo account that the login tests use, so the server refuses
		// it; the refusal arrives asynchronously.
		type(R.id.edit_email, "demo@app.example");
		click(R.id.signup_button);
		acceptTerms(true);
		untilToast();
		assertEquals(act.getString(R.string.email_already_registered), ShadowToast.getTextOfLatestToast());
		// A stored user id of 0 means nobody is signed in.
		assertEquals(0, store.getUserID(act));
	}

	@Test
	public void loginSyncsFromServerThenSendsTokenAndGoesHome() throws Exception {
		// The artist wrote to the user: private chat, the sync's last step with a progress text
		Host.postTo("https://appserver.example/web/apis/sendPrivateMessage.php", "user_id", 2, "receiver", 1, "text", "Ciao", "url", "");
		launch();
		click(R.id.login_text);
		type(R.id.edit_email_login, "demo@app.example");
		type(R.id.edit_pwd_login, "password1");
		click(R.id.login_button);
		Intent home = assertWentHome();
		assertEquals(1, store.getUserID(act));
		// The same progress dialog stays as the latest dialog; after the sync it is dismissed but
		// keeps its last message.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertFalse(progress.isShowing());
		// The last progress text is the private-chat step. With n PrivateChat rows it ends at
		// (n-1)*100/n percent, so 4 rows give 3*100/4 = 75%.
		long chats = rows("PrivateChat");
		assertEquals(act.getString(R.string.synch_base) + " " + act.getString(R.string.synch_private_chat) + " " + (chats - 1) * 100 / chats + "%",
				shadowOf(progress).getMessage().toString());
		// get_db.php: the catalogue, the server's startup popup and the user's profile
		assertEquals(5, rows("Tracks"));
		// This is the popup button text from the online sync; the offline test expects the bundled
		// text instead.
		assertEquals("Ascolta ora", store.getFirstStartDialogClickText(act));
		String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
		// The token is sent in the background after HOME, so the test polls until the server lists
		// it among the demo user's tokens.
		Host.until(() -> {
			try {
				return serverUser("demo@app.example").getJSONArray("tokens").toString().contains(token);
			} catch (Exception e) {
				// The lambda cannot throw checked JSON exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		});
		// HOME starts the sync service, whose SynchRanksAverages fills the top lists from get_ranks_update.php
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		// Robolectric records service starts but does not run them, so the sync service is built
		// and started by hand with the recorded intent.
		Intent sync = shadowOf(main).getNextStartedService();
		assertEquals(SynchDBService.class.getName(), sync.getComponent().getClassName());
		Robolectric.buildService(SynchDBService.class, sync).create().startCommand(0, 1);
		// The ranks sync is done once get_ranks_update.php has filled 5 Listened_Tracks rows.
		Host.until(() -> rows("Listened_Tracks") == 5);
	}

	@Test
	public void offlineLoginLoadsBundledDataThenGoesHome() throws Exception {
		launch();
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself as offline before login is pressed, so it
		// loads bundled data instead of syncing.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.login_text);
		type(R.id.edit_email_login, "demo@app.example");
		type(R.id.edit_pwd_login, "password1");
		click(R.id.login_button);
		assertWentHome();
		// The bundled data gives the same 5 tracks, 7 Averages rows and a different popup button
		// text than the online sync.
		assertEquals(5, rows("Tracks"));
		assertEquals(7, rows("Averages"));
		assertEquals("Vai all'Album", store.getFirstStartDialogClickText(act));
	}

	@Test
	public void wrongLoginShowsWrongLogin() throws Exception {
		launch();
		click(R.id.login_text);
		type(R.id.edit_email_login, "demo@app.example");
		type(R.id.edit_pwd_login, "not-the-password");
		click(R.id.login_button);
		untilToast();
		assertEquals(act.getString(R.string.wrong_login), ShadowToast.getTextOfLatestToast());
		// A refused login leaves no user stored.
		assertEquals(0, store.getUserID(act));
	}

	@Test
	public void recoveryStartsForKnownEmailAndFailsForUnknown() throws Exception {
		String email = unique("reset");
		// The account is created directly on the server first, so recovery has a known email to
		// start from.
		Request.post("https://app.example/web/apis/v2/add_user.php", "name=Reset&pwd=password8&accepted=1&artist_ref=sampleartist&email=" + email);
		launch();
		click(R.id.login_text);
		CheckBox forgot = act.findViewById(R.id.check_forgot);
		// With the forgot box ticked, the login button asks for recovery instead and needs no
		// password.
		forgot.setChecked(true);
		type(R.id.edit_email_login, email);
		click(R.id.login_button);
		untilToast();
		assertEquals(act.getString(R.string.recover_started), ShadowToast.getTextOfLatestToast());
		// A started recovery unticks the box again, and the server records it under recoveries.
		assertFalse(forgot.isChecked());
		assertTrue(Host.records("recoveries").toString().contains(email));

		ShadowToast.reset();
		forgot.setChecked(true);
		// A fresh unique address that the server has never seen makes recovery fail.
		type(R.id.edit_email_login, unique("nobody"));
		click(R.id.login_button);
		untilToast();
		assertEquals(act.getString(R.string.recover_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void googleSignInSignsUpAndGoesHome() throws Exception {
		launch();
		click(R.id.sigup_go);
		// The sign-in screen opens only after the terms dialog is accepted.
		acceptTerms(true);
		Intent signIn = signInScreen();
		assertEquals("com.google.android.gms.auth.api.signin.SIGN_IN", signIn.getAction());
		String email = unique("gina");
		// The reply carries email, display name and photo URL as extras; the photo URL becomes the
		// stored profile picture.
		shadowOf(act).receiveResult(signIn, Activity.RESULT_OK, new Intent()
				.putExtra("email", email).putExtra("displayName", "Gina Verdi").putExtra("photoUrl", "https://media.example/gina.jpg"));
		assertWentHome();
		JSONObject user = serverUser(email);
		assertEquals("GOOGLE", user.getString("provider"));
		assertEquals(user.getInt("user_id"), store.getUserID(act));
		assertEquals("https://media.example/gina.jpg", store.getProfilePicURL(act));
	}

	@Test
	public void googleSignInFailureShowsError() {
		launch();
		click(R.id.sigup_go);
		acceptTerms(true);
		// A cancelled result with no data shows internal_error and saves no user.
		shadowOf(act).receiveResult(signInScreen(), Activity.RESULT_CANCELED, null);
		assertEquals(act.getString(R.string.internal_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, store.getUserID(act));
	}

	@Test
	public void facebookSignInSignsUpAndGoesHome() throws Exception {
		launch();
		click(R.id.sigup_fb);
		acceptTerms(true);
		Intent login = signInScreen();
		assertEquals("com.facebook.login.LOGIN", login.getAction());
		String email = unique("franco");
		shadowOf(act).receiveResult(login, Activity.RESULT_OK, new Intent()
				.putExtra("id", "4242").putExtra("name", "Franco Neri").putExtra("email", email));
		assertWentHome();
		assertEquals("FACEBOOK", serverUser(email).getString("provider"));
		assertEquals("Franco Neri", store.getUserName(act));
		// The profile picture URL is built from the id extra "4242".
		assertEquals("https://graph.facebook.com/4242/picture?type=large", store.getProfilePicURL(act));
	}

	@Test
	public void facebookReplyWithoutEmailOrNameSaysWhichIsMissing() throws Exception {
		launch();
		click(R.id.sigup_fb);
		acceptTerms(true);
		shadowOf(act).receiveResult(signInScreen(), Activity.RESULT_OK, new Intent().putExtra("id", "77").putExtra("name", "Senza Email"));
		// The reply's handling is posted, so the looper is idled before the toast is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.internal_error_noemail), ShadowToast.getTextOfLatestToast());
		// A second attempt in the same activity shows the terms dialog again before the sign-in
		// screen.
		click(R.id.sigup_fb);
		acceptTerms(true);
		shadowOf(act).receiveResult(signInScreen(), Activity.RESULT_OK, new Intent().putExtra("id", "78").putExtra("email", unique("nonome")));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(act.getString(R.string.internal_error_noname), ShadowToast.getTextOfLatestToast());
		assertEquals(0, store.getUserID(act));
	}

	@Test
	public void termsAndPrivacyLinksOpenInScreenAndDialog() {
		launch();
		click(R.id.terms_text_toclick);
		// Links on the main screen open view intents on one host; the two links inside the terms
		// dialog open pages on another host.
		assertEquals("https://www.appmaker.example/termsAgreement/", nextStarted().getDataString());
		click(R.id.policy_text_toclick);
		Intent policy = nextStarted();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals("https://www.appmaker.example/privacyPolicy/", policy.getDataString());
		click(R.id.sigup_go);
		Dialog terms = ShadowDialog.getLatestDialog();
		// Inside the terms dialog, dummy_id_87 opens the privacy page and dummy_id_88 the terms
		// page.
		terms.findViewById(R.id.dummy_id_87).performClick();
		assertEquals("https://www.fanportal.example/privacyPolicy/", nextStarted().getDataString());
		terms.findViewById(R.id.dummy_id_88).performClick();
		assertEquals("https://www.fanportal.example/termsAgreement/", nextStarted().getDataString());
	}
}
