package com.cynovo.mainPackage;

import static com.cynovo.mainPackage.Host.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Chat videos from the chat: recorded, previewed, uploaded to the stand-in server with the ring, played over the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChatVideoTest.DeviceCamera.class, ChatVideoTest.DeviceRecorder.class})
public class ChatVideoTest extends AppScreenTest {

	static final String MEDIA = "https://chat-media.example/web/demoartist/";

	// The media framework's players, in the order the app makes them
	private final List<MediaPlayer> players = new ArrayList<>();
	private VideoCaptureActivity capture;
	private ActivityController<VideoCaptureActivity> captureScreen;

	@Before
	public void media() {
		// Every MediaPlayer the app creates is recorded in creation order, so the one playing now
		// is always the last in the list.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		// These flags are static on the shadows and outlive a test, so each test starts with a
		// free camera and a working recorder.
		DeviceCamera.busy = false;
		// Cameras from an earlier test would break the check that only the camera in use is still
		// open.
		DeviceCamera.opened.clear();
		DeviceRecorder.failPrepare = DeviceRecorder.failStop = false;
	}

	@Test
	public void composerVideoRecordsWithEitherCameraUpToThirtySeconds() throws Exception {
		openChat();
		openCapture();
		assertTrue(shadowOf(VideoCaptureActivity.mCamera).isPreviewing());
		assertEquals(90, shadowOf(VideoCaptureActivity.mCamera).getDisplayOrientation());
		Button take = (Button) capture.findViewById(R.id.buttonTake);
		assertEquals(View.VISIBLE, take.getVisibility());

		// Front and back: the one in use is let go and the other one previews
		Camera back = VideoCaptureActivity.mCamera;
		capture.findViewById(R.id.switch_camera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		cameraSurface();
		assertTrue(shadowOf(VideoCaptureActivity.mCamera).isPreviewing());
		// Only the camera in use stays open, the focus set-up's included
		for (Camera c : DeviceCamera.opened) assertEquals(c == VideoCaptureActivity.mCamera, !shadowOf(c).isReleased());

		startTake();
		MediaRecorder rec = capture.mRecorder;
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(rec).getState());
		// No switch while it records
		capture.findViewById(R.id.switch_camera).performClick();
		assertSame(rec, capture.mRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(rec).getState());
		assertSame(VideoCaptureActivity.mCamera, shadowOf(rec).getCamera());
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, shadowOf(rec).getAudioSource());
		assertEquals(30000, shadowOf(rec).getMaxDuration());
		assertEquals("Stop", take.getText().toString());
		// The timer ticks each second with the wall clock's seconds since the start
		Thread.sleep(1100);
		time(1000);
		assertTrue(text(capture.findViewById(R.id.recTime)).matches("00:00:0[1-9]"));

		// At 30 s the recorder reports its limit: the take ends as a stop would
		time(29000);
		shadowOf(rec).getInfoListener().onInfo(rec, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		idle();
		assertEquals("Tempo massimo raggiunto", ShadowToast.getTextOfLatestToast());
		assertNull(capture.mRecorder);
		assertEquals("Registra", take.getText().toString());
		// Once the take ends, no timer tick may stay queued.
		assertFalse(capture.handler.hasMessagesOrCallbacks());
		assertNotNull(store.getChatCaptureVideoPlayerFragment());
		assertEquals(View.VISIBLE, capture.findViewById(R.id.fragment_container).getVisibility());
	}

	@Test
	public void previewConfirmSendsTheTakeHomeAndBackSendsNone() throws Exception {
		openChat();
		// Back before any take: home without a video, on the chat it came from
		openCapture();
		capture.onBackPressed();
		Intent none = shadowOf(capture).getNextStartedActivity();
		assertEquals("com.tonyferreri.HOME", none.getAction());
		assertTrue(none.getBooleanExtra("fromCamera", false));
		assertFalse(none.getBooleanExtra("hasVideo", true));
		assertEquals(0, none.getIntExtra("friendID", -1));
		newIntent(none);
		assertTrue(section() instanceof ChatFragment);
		// Backing out without a take must leave nothing pending and start no upload.
		assertEquals(0, store.getGlobalPending().length);
		assertNull(nextStarted(UploadVideoChatService.class));

		openCapture();
		String path = startTake();
		// The preview plays the take, with retake and confirm
		ChatVideoPlayerFragment preview = takePreview();
		assertEquals(View.VISIBLE, capture.findViewById(R.id.fragment_container).getVisibility());
		assertEquals(View.GONE, capture.mPreview.getVisibility());
		assertEquals(View.VISIBLE, preview.getView().findViewById(R.id.previewButtonsLayout).getVisibility());
		assertTrue(preview.playerVideo.getCurrentPosition() > 0);

		Camera camera = VideoCaptureActivity.mCamera;
		preview.getView().findViewById(R.id.confirmButton).performClick();
		idle();
		assertTrue(shadowOf(camera).isReleased());
		Intent home = shadowOf(capture).getNextStartedActivity();
		assertEquals("com.tonyferreri.HOME", home.getAction());
		assertTrue(home.getBooleanExtra("fromCamera", false));
		assertTrue(home.getBooleanExtra("hasVideo", false));
		assertEquals(path, home.getStringExtra("path"));
		// 320 by 240 is the size of the frame bitmap startTake gives the clip.
		assertEquals(320, home.getIntExtra("width", 0));
		assertEquals(240, home.getIntExtra("height", 0));
		assertEquals(0, home.getIntExtra("friendID", -1));
		assertTrue(home.getStringExtra("framePath").endsWith("_frame.jpg"));
		assertTrue(new File(home.getStringExtra("framePath")).length() > 0);
	}

	@Test
	public void previewRetakeDeletesTheTakeAndShowsTheCameraAgain() throws Exception {
		openChat();
		openCapture();
		String path = startTake();
		// A portrait take, taller than wide: its preview keeps the shape
		ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
		ChatVideoPlayerFragment preview = takePreview();
		float[] m = new float[9];
		preview.textureView.getTransform(null).getValues(m);
		View back = preview.getView().findViewById(R.id.video_back);
		assertEquals(0.75, m[Matrix.MSCALE_X] * back.getWidth() / (m[Matrix.MSCALE_Y] * back.getHeight()), 0.01);
		// The preview's player is the last one created, and retake has to release it.
		MediaPlayer played = players.get(players.size() - 1);
		preview.getView().findViewById(R.id.retakeButton).performClick();
		idle();
		// The preview closed once, its player let go, the clip gone: the camera and the take controls again
		assertNull(store.getChatCaptureVideoPlayerFragment());
		assertNull(capture.getSupportFragmentManager().findFragmentByTag("video_player"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
		assertFalse(new File(path).exists());
		assertEquals(View.GONE, capture.findViewById(R.id.fragment_container).getVisibility());
		assertEquals(View.VISIBLE, capture.mPreview.getVisibility());
		assertEquals(View.VISIBLE, capture.findViewById(R.id.takeLayout).getVisibility());
		assertEquals("00:00:00", text(capture.findViewById(R.id.recTime)));
		assertEquals("Registra", text(capture.findViewById(R.id.buttonTake)));
	}

	@Test
	public void confirmedClipUploadsWithItsRingUntilTheEchoShowsIt() throws Exception {
		openChat();
		// 200 * 1024 = 204800 bytes. That is the exact size the server's copy of the mp4 must have
		// at the end.
		File clip = clip(200 * 1024), frame = frame();
		newIntent(confirmed(clip, frame));
		Message pending = store.getGlobalPending()[0];
		assertEquals(frame.getPath(), pending.urlUri.toString());
		// A pending message has a negative id until the server's echo replaces it.
		assertTrue(pending.message_id < 0);
		UploadVideoChatService service = startUpload(frame);

		// While it uploads, the pending row shows the frame with the ring
		View row = rowView(rowByUrl(frame.getPath()));
		assertEquals(View.VISIBLE, row.findViewById(R.id.picMine).getVisibility());
		assertEquals("Adesso", text(row.findViewById(R.id.timeMineBis)));
		CircularProgressView ring = (CircularProgressView) row.findViewById(R.id.progress_upload);
		assertEquals(View.VISIBLE, ring.getVisibility());
		// The upload runs off the main thread, so this waits in real time: at most 400 × 50 ms =
		// 20 s.
		for (int i = 0; i < 400 && service.getUploadPercentage() < 100; i++) Thread.sleep(50);
		assertEquals(100, service.getUploadPercentage());
		// Gives the ring's progress time to reach the service's 100 on the main looper.
		time(500);
		assertEquals(100f, ring.getProgress(), 0f);

		// Sent with the server's frame url; its echo is the video row, with play
		Host.until(() -> store.getGlobalPending().length == 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(clip.exists());
		// The echo's url is relative, "chat/<digits>_framePic.jpg". The clip sits beside it on the
		// server with ".mp4" in place of the suffix.
		deliverUntil(() -> lastUrl().endsWith("_framePic.jpg"));
		String url = lastUrl();
		assertTrue(url.matches("chat/\\d+_framePic\\.jpg"));
		// The pending row must be gone, not left standing next to the echo.
		assertEquals(-1, rowByUrl(frame.getPath()));
		row = rowView(list().getCount() - 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.playPicMine).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.progress_upload).getVisibility());
		assertEquals(200 * 1024, bytes(MEDIA + url.replace("_framePic.jpg", ".mp4")).length);
	}

	@Test
	public void videoMessagePlaysOverTheChatPausesSeeksTurnsAndCloses() throws Exception {
		openChat();
		// nanoTime makes the name unique, so a row left by an earlier run can't match.
		String frame = "chat/v" + System.nanoTime() + "_framePic.jpg", video = MEDIA + frame.replace("_framePic.jpg", ".mp4");
		Host.addMedia(10000, video);
		post(2, "sendGlobalMessage", "text", "", "url", frame);
		deliverUntil(() -> rowByUrl(frame) >= 0);
		play(frame);
		ChatVideoPlayerFragment player = player();
		assertEquals(View.VISIBLE, act.findViewById(R.id.chat_player_container).getVisibility());
		assertEquals(View.GONE, player.getView().findViewById(R.id.previewButtonsLayout).getVisibility());
		assertEquals(View.VISIBLE, player.getView().findViewById(R.id.videoCloser).getVisibility());
		playerSurface(player);
		time(1000);
		assertTrue(player.playerVideo.getCurrentPosition() > 0);

		// Pause and play again
		tap(player, R.id.play_pause_video);
		assertFalse(player.playerVideo.getPlayWhenReady());
		long at = player.playerVideo.getCurrentPosition();
		time(1000);
		assertEquals(at, player.playerVideo.getCurrentPosition());
		tap(player, R.id.play_pause_video);
		assertTrue(player.playerVideo.getPlayWhenReady());

		// Seeks only within what is buffered
		buffered(50);
		drag(player, 3000);
		assertEquals(3000, player.playerVideo.getCurrentPosition(), 200);
		drag(player, 8000);
		assertTrue(player.playerVideo.getCurrentPosition() < 5000);

		// The orientation toggle turns the screen, then lets the sensor rule again
		tap(player, R.id.video_resize);
		// Landscape is forced first, and 1.5 s later it is handed back to the sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		time(1500);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.getRequestedOrientation());

		// Close: the chat again, the player let go
		tap(player, R.id.videoCloser);
		assertNull(player());
		// Closing must also drop the queued progress updates, or they would run against a fragment
		// that is gone.
		assertFalse(player.handlerProgressVideo.hasMessagesOrCallbacks());
		assertEquals(View.GONE, act.findViewById(R.id.chat_player_container).getVisibility());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
		// Back closes it too, and stays in the chat
		play(frame);
		assertNotNull(player());
		back();
		assertNull(player());
		assertTrue(section() instanceof ChatFragment);
		// The system recreates the screen after its process died, with the player shown: the chat comes back
		play(frame);
		// The state is saved with the player showing, then the activity is destroyed and built
		// again from that state. Only the chat is expected back.
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		act = (controller = Robolectric.buildActivity(MainActivity.class, act.getIntent()).setup(state)).get();
		time(1000);
		assertTrue(section() instanceof ChatFragment);
		// Another section takes the chat's place: its video goes with it
		play(frame);
		// Leaving the chat for another section must take its player down.
		drawer(9);
		assertNull(player());
	}

	@Test
	public void uploadWithNoConnectionDropsThePendingClipAndSaysSo() throws Exception {
		openChat();
		File clip = clip(1024), frame = frame();
		newIntent(confirmed(clip, frame));
		assertEquals(1, store.getGlobalPending().length);
		// Kept so the finally block can put it back; otherwise every later connection in this JVM
		// would fail.
		ProxySelector direct = ProxySelector.getDefault();
		// No way to the server: every connection goes through a proxy that isn't there
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		UploadVideoChatService service;
		try {
			service = startUpload(frame);
			Host.until(() -> store.getGlobalPending().length == 0);
		} finally {
			ProxySelector.setDefault(direct);
		}
		assertEquals("Video non caricato: connessione debole", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(-1, rowByUrl(frame.getPath()));
		assertFalse(clip.exists());
		assertFalse(frame.exists());

		// The system restarts the service after its process died, with no intent: it stops
		service = Robolectric.buildService(UploadVideoChatService.class).create().get();
		service.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void aBusyCameraOrARecorderThatFailsLeavesTheScreenReady() throws Exception {
		openChat();
		openCapture();
		Button take = (Button) capture.findViewById(R.id.buttonTake);
		// The front camera is held by another app: said, and no take can start
		DeviceCamera.busy = true;
		capture.findViewById(R.id.switch_camera).performClick();
		assertEquals("Fotocamera non disponibile", ShadowToast.getTextOfLatestToast());
		// With no camera, the take control is hidden so no take can start.
		assertEquals(View.GONE, take.getVisibility());
		DeviceCamera.busy = false;
		capture.findViewById(R.id.switch_camera).performClick();
		cameraSurface();
		assertEquals(View.VISIBLE, take.getVisibility());

		// The recorder can't prepare: no take
		DeviceRecorder.failPrepare = true;
		take.performClick();
		assertNull(capture.mRecorder);
		assertEquals("Registra", take.getText().toString());
		// A failed prepare must not leave the screen orientation locked.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, capture.getRequestedOrientation());

		// Stopped before any data: the empty clip goes, and a new take can start
		DeviceRecorder.failPrepare = false;
		DeviceRecorder.failStop = true;
		// Here the recorder starts, but its stop throws.
		String path = startTake();
		take.performClick();
		assertNull(capture.mRecorder);
		assertNull(store.getChatCaptureVideoPlayerFragment());
		assertFalse(new File(path).exists());
		assertEquals("Registra", take.getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, capture.getRequestedOrientation());
	}

	@Test
	public void leavingTheCaptureEndsTheTakeAndLetsTheCameraGoUntilItsBack() throws Exception {
		openChat();
		openCapture();
		String path = startTake();
		time(2000);
		Camera camera = VideoCaptureActivity.mCamera;
		// Stopping the screen in the middle of a take ends it as a stop would: the camera is
		// released and the preview appears.
		captureScreen.pause().stop();
		assertTrue(shadowOf(camera).isReleased());
		assertNotNull(store.getChatCaptureVideoPlayerFragment());
		assertEquals("Registra", text(capture.findViewById(R.id.buttonTake)));

		// Coming back opens a new camera object, not the released one.
		captureScreen.restart().resume();
		time(50);
		assertNotSame(camera, VideoCaptureActivity.mCamera);
		assertFalse(shadowOf(VideoCaptureActivity.mCamera).isReleased());
	}

	// ---- the chat and the capture screen ----

	private void openChat() throws Exception {
		launch();
		post(1, "sendFirebaseIDToServer", "token", token());
		// What was queued for this device before is dropped
		get("https://appserver.example/push/queue?token=" + token());
		drawer(7);
		assertTrue(section() instanceof ChatFragment);
	}

	/** The composer's video control; the system starts the capture screen, which opens the camera. */
	private void openCapture() {
		act.findViewById(R.id.chat_video).performClick();
		Intent start = shadowOf(act).getNextStartedActivity();
		assertEquals(VideoCaptureActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(0, start.getIntExtra("friendID", -1));
		captureScreen = Robolectric.buildActivity(VideoCaptureActivity.class, start);
		capture = captureScreen.setup().get();
		// Lets the camera opening queued during setup run before its surface shows up.
		time(50);
		cameraSurface();
	}

	/** The compositor's part: the camera preview's surface is created. */
	private void cameraSurface() {
		ShadowSurfaceView view = Shadow.extract(capture.mPreview);
		// The callbacks are copied because one may add or remove callbacks while the list is
		// walked.
		for (SurfaceHolder.Callback callback : new ArrayList<>(view.getFakeSurfaceHolder().getCallbacks()))
			callback.surfaceCreated(capture.mPreview.getHolder());
	}

	/**
	 * Starts a take. The device's part: the recorder writes the clip, and the media framework knows its frames and
	 * length. The shadow answers exact times only: its first frame is read at 1, and no frame stands at the random time
	 * the capture screen picks within the length.
	 */
	private String startTake() throws IOException {
		capture.findViewById(R.id.buttonTake).performClick();
		String path = shadowOf(capture.mRecorder).getOutputPath();
		// The recorder shadow writes nothing, so the file is created here with some bytes.
		Files.write(new File(path).toPath(), new byte[4096]);
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
		ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
		// Metadata is looked up by the uri string, while frames are looked up by plain path.
		ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(new File(path)).toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		Host.addMedia(3000, path);
		return path;
	}

	/** The take stopped after 2 s: its preview, played for 1 s. */
	private ChatVideoPlayerFragment takePreview() {
		time(2000);
		capture.findViewById(R.id.buttonTake).performClick();
		idle();
		ChatVideoPlayerFragment preview = store.getChatCaptureVideoPlayerFragment();
		playerSurface(preview);
		time(1000);
		return preview;
	}

	private File clip(int size) throws IOException {
		// Names from nanoTime keep each test's files apart in the shared directory.
		File f = new File(new File(store.getFilesDir(), "cynovo"), System.nanoTime() + ".mp4");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	private File frame() throws IOException {
		File f = new File(new File(store.getFilesDir(), "cynovo"), System.nanoTime() + "_frame.jpg");
		try (OutputStream out = new FileOutputStream(f)) {
			// A real JPEG, so the frame file is not empty when the app reads or uploads it.
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, out);
		}
		return f;
	}

	/** What the capture screen sends home for a confirmed clip. */
	private static Intent confirmed(File clip, File frame) {
		return new Intent("com.tonyferreri.HOME").putExtra("fromCamera", true).putExtra("hasVideo", true).putExtra("path", clip.getPath())
				.putExtra("width", 320).putExtra("height", 240).putExtra("framePath", frame.getPath()).putExtra("friendID", 0);
	}

	/** The system starts the upload service MainActivity asked for. */
	private UploadVideoChatService startUpload(File frame) {
		Intent start = nextStarted(UploadVideoChatService.class);
		assertEquals(Uri.parse(frame.getPath()), start.getParcelableExtra("framePathUri"));
		return Robolectric.buildService(UploadVideoChatService.class, start).create().startCommand(0, 1).get();
	}

	private Intent nextStarted(Class<?> service) {
		// Reading the list of started services consumes it. Services of other classes are skipped
		// and lost.
		for (Intent i = shadowOf(act).getNextStartedService(); i != null; i = shadowOf(act).getNextStartedService())
			if (i.getComponent().getClassName().equals(service.getName())) return i;
		return null;
	}

	// ---- the player ----

	private void play(String frame) {
		rowView(rowByUrl(frame)).findViewById(R.id.playPicNotMine).performClick();
		idle();
		assertNotNull(player());
	}

	private ChatVideoPlayerFragment player() {
		return (ChatVideoPlayerFragment) act.getSupportFragmentManager().findFragmentByTag("chat_video_player");
	}

	/** The compositor's part: the player's TextureView gets its surface, and the video starts on it. */
	private static void playerSurface(ChatVideoPlayerFragment player) {
		// Reports a 320 by 240 surface, the same size as the test frames.
		player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		idle();
	}

	private static void tap(ChatVideoPlayerFragment player, int id) {
		player.getView().findViewById(id).performClick();
		idle();
	}

	/** The media framework reports how much of the playing video is buffered. */
	private void buffered(int percent) {
		Host.buffered(players.get(players.size() - 1), percent);
	}

	/** The user's finger moves the bar (max 10000). */
	private static void drag(ChatVideoPlayerFragment player, int progress) {
		SeekBar bar = (SeekBar) player.getView().findViewById(R.id.progressVideo);
		bar.setProgress(progress);
		// setProgress alone does not report a user change, so the listener is called with fromUser
		// true, as a finger would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		idle();
	}

	private static void time(long ms) {
		// Runs every main-looper task due within ms and moves the looper's clock forward by that
		// much.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// ---- the chat's rows ----

	private ListView list() {
		return (ListView) act.findViewById(R.id.chat_list);
	}

	private View rowView(int pos) {
		// A new row is built from the adapter's current cursor, not taken from the screen, so it
		// shows the data as it is now.
		return list().getAdapter().getView(pos, null, list());
	}

	private String column(int pos, String name) {
		Cursor c = ((CursorChatAdapter) list().getAdapter()).getCursor();
		c.moveToPosition(pos);
		return c.getString(c.getColumnIndex(name));
	}

	private int rowByUrl(String url) {
		for (int i = 0; i < list().getCount(); i++) if (url.equals(column(i, "ContentUrl"))) return i;
		return -1;
	}

	private String lastUrl() {
		// Returns "" when there are no rows, so an endsWith check stays false and delivery keeps
		// waiting.
		return list().getCount() == 0 ? "" : column(list().getCount() - 1, "ContentUrl");
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	// ---- the device ----

	/** The device's camera: another app may hold it; each one opened is kept to see that it is let go. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static boolean busy;
		static final List<Camera> opened = new ArrayList<>();

		@Implementation
		protected static Camera open() {
			// Every camera opened is recorded so the test can later check that it was released.
			opened.add(ShadowCamera.open());
			return opened.get(opened.size() - 1);
		}

		@Implementation
		protected static Camera open(int id) {
			if (busy) throw new RuntimeException("Fail to connect to camera service");
			opened.add(ShadowCamera.open(id));
			return opened.get(opened.size() - 1);
		}
	}

	/** The device's recorder, which may fail to prepare, or to stop a take that has no data yet. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		static boolean failPrepare, failStop;

		@Implementation
		@Override
		protected void prepare() {
			if (failPrepare) throw new IllegalStateException("prepare failed");
			super.prepare();
		}

		@Implementation
		@Override
		protected void stop() {
			if (failStop) throw new RuntimeException("stop failed");
			super.stop();
		}
	}

	// ---- the server and the push service, as the host ----

	private static byte[] bytes(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}
}
