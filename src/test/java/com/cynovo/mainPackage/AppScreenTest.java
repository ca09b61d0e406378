package com.cynovo.mainPackage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in app as the login leaves it, and the screen helpers the section tests share. */
public abstract class AppScreenTest {

	protected Storage store;
	protected ActivityController<MainActivity> controller;
	protected MainActivity act;

	@Before
	public void setUp() throws Exception {
		DBHelper.instance = null;
		Host.startServer();
		store = Storage.getInstance();
		// As the login leaves it: the user, the first sync (catalogue, startup promo) and the ranks
		store.setLoginDone(1, store);
		// The syncs run to completion here, with a 20-second limit each. Sections then open over
		// the data the login would have left.
		new SynchDB(store, true).execute().get(20, TimeUnit.SECONDS);
		new SynchRanksAverages(store).execute().get(20, TimeUnit.SECONDS);
		// My Music starts empty: the server keeps what earlier tests added, and the sync brings it back
		DBHelper.getInstance(store).getWritableDatabase().delete("MyTracks", null, null);
		idle();
	}

	@After
	public void tearDown() {
		DBHelper.instance = null;
	}

	protected static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	protected MainActivity launch(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		act = controller.get();
		return act;
	}

	protected MainActivity launch() {
		// Marking the first-start dialog as shown keeps it from covering the section under test.
		store.setFirstStartDialogShown(store);
		return launch(new Intent("com.exampleartist.HOME"));
	}

	protected void newIntent(Intent intent) {
		controller.newIntent(intent);
		idle();
	}

	/** The drawer's slide: time passes and each frame settles it further. */
	protected static void slide(DrawerLayout drawerLayout) {
		// 20 frames of 50 ms is one second of simulated time, enough for the drawer to finish
		// sliding.
		for (int i = 0; i < 20; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			drawerLayout.computeScroll();
		}
	}

	protected ListView drawerList() {
		return (ListView) act.findViewById(R.id.drawer_list);
	}

	protected void drawer(int key) {
		ListView list = drawerList();
		for (int i = 0; i < list.getCount(); i++) {
			if (((DrawerItem) list.getItemAtPosition(i)).functionKey == key) {
				// Matches on the row's function key, not its position, so reordering the drawer
				// doesn't break tests. Fails if no row has the key.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no drawer row " + key);
	}

	protected Fragment section() {
		return act.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected StackItem top() {
		return store.getReadOnlyLastActionFromStack();
	}

	protected void back() {
		act.onBackPressed();
		idle();
	}

	/** The list of the option dialog on screen. */
	protected ListView options() {
		View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ListView list = find(content, ListView.class);
		assertNotNull(list);
		return list;
	}

	protected void pick(String label) {
		ListView list = options();
		for (int i = 0; i < list.getCount(); i++) {
			if (label.equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		fail("no option " + label);
	}

	/**
	 * Depth-first, returning the first match in child order, or null when none matches.
	 */
	protected static <T extends View> T find(View v, Class<T> kind) {
		if (kind.isInstance(v)) return kind.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), kind);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Whether the ImageView id in v shows the drawable. */
	protected boolean shows(View v, int id, int drawable) {
		android.graphics.drawable.Drawable d = ((android.widget.ImageView) v.findViewById(id)).getDrawable();
		// Two loads of the same resource share one constant state, so equal states mean the same
		// image. An ImageView with no drawable throws here.
		return d.getConstantState().equals(act.getResources().getDrawable(drawable).getConstantState());
	}

	/** The system's part in binding (Robolectric binds no service itself): MainActivity's bindService reaches this audio service. */
	protected ServiceController<AudioPlayerService> audioService() {
		ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
		// Maps the component to the service's binder, so the bindService call in MainActivity
		// receives this instance.
		shadowOf(store).setComponentNameAndServiceForBindService(new ComponentName(store, AudioPlayerService.class), service.get().onBind(null));
		return service;
	}

	// ---- the push service and the other devices, as the host ----

	protected static String token() {
		return FirebaseInstanceId.getInstance().getToken();
	}

	/** Delivers this device's pushes until the condition holds. */
	protected void deliverUntil(BooleanSupplier condition) throws Exception {
		Host.until(() -> {
			try {
				Host.deliverPushes(token(), SonarFirebaseMessagingServer.class);
			} catch (Exception e) {
				// The checked exception is wrapped because the supplier lambda can't throw it.
				throw new AssertionError(e);
			}
			idle();
			return condition.getAsBoolean();
		});
	}

	/** Another device's (or this one's) call to the app server, as the given user. */
	protected String post(int user, String endpoint, Object... fields) throws Exception {
		// Prepends the user: post(2, "x", "text", "a") sends "user_id", 2, "text", "a".
		Object[] all = new Object[fields.length + 2];
		all[0] = "user_id";
		all[1] = user;
		System.arraycopy(fields, 0, all, 2, fields.length);
		return Host.postTo("https://appserver.example/web/apis/" + endpoint + ".php?artist_ref=" + store.getString(R.string.artist_ref), all);
	}
}
