/*
 * Covers the camera, album and video jobs: a prompt makes the plug-in start PPPProxyActivity, the
 * test launches it with that intent, reads the request the proxy started for a result, and plays
 * the other app's answer with receiveResult. Each test then checks the single message Unity got
 * and, for pictures, the pixel size of the file it names. setUp gives every test a fresh game
 * activity and an empty message list.
 */
package com.talrania.miscfeature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The camera, album and video jobs: the plug-in opens PPPProxyActivity, which asks another app. */
@RunWith(RobolectricTestRunner.class)
public class PPPProxyActivityTest {
	/**
	 * The game object name and dot that the UnityPlayer stub puts in front of every message.
	 */
	private static final String TO_UNITY = "PPP_PluginObject_MiscFeatureEventManager.";
	private Activity _game;

	@Before
	public void setUp() {
		_game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = _game;
		// The list is static in the stub, and sentPath expects exactly one message, so it has to
		// start empty.
		UnityPlayer.messages.clear();
	}

	/** Launches the proxy the plug-in started and returns the request it made of the other app. */
	private PPPProxyActivity openProxy() {
		// Each call pops one intent the game started, so every prompt needs its own openProxy.
		return Robolectric.buildActivity(PPPProxyActivity.class, shadowOf(_game).getNextStartedActivity()).setup().get();
	}

	private File picture(int width, int height) throws Exception {
		File file = File.createTempFile("picture", ".png");
		FileOutputStream out = new FileOutputStream(file);
		// A blank ARGB_8888 bitmap of the given size is enough, since only the dimensions are
		// checked.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The path in the only message Unity got, which must be the given event. */
	private String sentPath(String event) {
		assertEquals(1, UnityPlayer.messages.size());
		// Removing the message lets a later sentPath in the same test again find exactly one.
		String message = UnityPlayer.messages.remove(0);
		assertTrue(message, message.startsWith(TO_UNITY + event + "("));
		// The prefix "event(" and the final ")" are cut away; for example
		// "...photoChooserCancelled()" gives "".
		return message.substring((TO_UNITY + event + "(").length(), message.length() - 1);
	}

	private String size(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the bounds are decoded, so the size is read without loading the pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		return bounds.outWidth + "x" + bounds.outHeight;
	}

	@Test
	public void photoTakenReachesUnityAtTheAskedSize() throws Exception {
		// Direction 0 and aspect 0 (see the resize cases) mean an exact resize, so the 30x30 shot
		// is expected at 200x100.
		PPPMiscPlugin.instance().promptToTakePhoto(200, 100, 0, 0);
		PPPProxyActivity proxy = openProxy();
		Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The fake camera writes into the file named by EXTRA_OUTPUT, creating its folders first
		// as a camera app would.
		new File(output.getPath()).getParentFile().mkdirs();
		Files.copy(picture(30, 30).toPath(), new File(output.getPath()).toPath());

		// No data intent comes back; the shot exists only at the output path.
		shadowOf(proxy).receiveResult(request, Activity.RESULT_OK, null);

		String path = sentPath("photoChooserSucceeded");
		assertTrue(path.startsWith(_game.getCacheDir().getAbsolutePath()));
		assertEquals("200x100", size(path));
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void photoIsKeptWhenTheMediaStoreCannotCopyIt() throws Exception {
		// a file where the media store keeps its pictures makes its copy fail
		Environment.getExternalStorageDirectory().mkdirs();
		// A plain file named Pictures takes the place where the picture folder would go, so the
		// folder cannot be created there.
		new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).createNewFile();
		PPPMiscPlugin.instance().promptToTakePhoto(20, 20, 0, 0);
		PPPProxyActivity proxy = openProxy();
		Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(picture(30, 30).toPath(), new File(output.getPath()).toPath());

		shadowOf(proxy).receiveResult(request, Activity.RESULT_OK, null);

		// The picture still has to reach Unity, resized, even when that copy fails.
		assertEquals("20x20", size(sentPath("photoChooserSucceeded")));
	}

	@Test
	public void pictureFromAlbumReachesUnity() throws Exception {
		PPPMiscPlugin.instance().promptForPictureFromAlbum(64, 64, 0, 0);
		PPPProxyActivity proxy = openProxy();
		Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, request.getAction());

		// The album answers with a file URI in the result's data; 20x10 becomes exactly 64x64 with
		// aspect 0.
		shadowOf(proxy).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(20, 10))));

		assertEquals("64x64", size(sentPath("albumChooserSucceeded")));
	}

	@Test
	public void cancelledCameraAndMissingAlbumFileEndCancelled() {
		PPPMiscPlugin.instance().promptToTakePhoto(64, 64, 0, 0);
		PPPProxyActivity proxy = openProxy();
		shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled camera sends the cancelled event with an empty parameter.
		assertEquals("", sentPath("photoChooserCancelled"));

		PPPMiscPlugin.instance().promptForPictureFromAlbum(64, 64, 0, 0);
		proxy = openProxy();
		// An OK result that points at a file that does not exist also ends in the cancelled event.
		shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(_game.getCacheDir(), "missing.png"))));
		assertEquals("", sentPath("albumChooserCancelled"));
	}

	@Test
	public void resizeFollowsDirectionAndAspect() throws Exception {
		// The source is 40x20, so the width is twice the height.
		String source = picture(40, 20).getAbsolutePath();
		// width, height, direction (EnlargeOrReduce, ReduceOnly, EnlargeOnly), aspect (Custom, KeepAspectRatio), expected
		Object[][] cases = {
			{ 10, 10, 0, 0, "10x10" },
			{ 100, 100, 0, 1, "100x50" },
			{ 10, 10, 1, 1, "10x5" },
			{ 100, 100, 1, 1, "40x20" },
			{ 10, 10, 2, 0, "40x20" },
			{ 100, 100, 2, 0, "100x100" },
		};
		for (Object[] c : cases) {
			PPPMiscPlugin.instance().promptForPictureFromAlbum((Integer) c[0], (Integer) c[1], (Integer) c[2], (Integer) c[3]);
			// The chosen path is passed in directly, so no proxy is launched; the prompt only sets
			// the size and mode for this choice.
			PPPMiscPlugin.instance().photoAlbumItemChosen(source);
			assertEquals(c[4], size(sentPath("albumChooserSucceeded")));
		}
	}

	@Test
	public void videoIsCopiedToTheCacheUnderA3gpName() throws Exception {
		File clip = File.createTempFile("clip", ".mp4");
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		PPPMiscPlugin.instance().promptToTakeVideo("clip.mp4");
		PPPProxyActivity proxy = openProxy();
		Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.getAction());

		shadowOf(proxy).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));

		// The copy takes the given name's base name with .3gp in place of .mp4.
		File copy = new File(_game.getCacheDir(), "clip.3gp");
		assertEquals(copy.getAbsolutePath(), sentPath("videoRecordingSucceeded"));
		// The contents must come over byte for byte.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));

		PPPMiscPlugin.instance().promptToTakeVideo("clip");
		proxy = openProxy();
		// A name with no extension maps to the same clip.3gp, and the proxy carries that
		// destination in its "path" extra.
		assertEquals(copy.getAbsolutePath(), proxy.getIntent().getStringExtra("path"));
		shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("", sentPath("videoRecordingCancelled"));

		PPPMiscPlugin.instance().promptToTakeVideo("clip.jpeg");
		// A .jpeg name is also mapped to .3gp.
		assertEquals(copy.getAbsolutePath(), openProxy().getIntent().getStringExtra("path"));
	}
}
