/*
 * Drives PPPMiscPlugin.instance() the way Unity would, against a Robolectric activity that is set
 * as UnityPlayer.currentActivity, and checks two things: the Android side effects (dialogs,
 * started intents, added views) and the messages the UnityPlayer stub records. Where an assertion
 * needs work the plug-in posted to run first, the main looper is idled. The inline web view test
 * also makes its calls from a second thread, so that several calls can be queued before the UI
 * thread runs any of them.
 */
package com.talrania.miscfeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The jobs that Unity calls on PPPMiscPlugin.instance() and that answer without another app. */
@RunWith(RobolectricTestRunner.class)
public class PPPMiscPluginTest {
	/**
	 * The stub formats each message as gameObject + "." + method + "(" + param + ")", so this
	 * prefix is the game object plus the dot that every expected message starts with.
	 */
	private static final String TO_UNITY = "PPP_PluginObject_MiscFeatureEventManager.";
	private Activity _game;

	/**
	 * The message list in the stub is static and survives between tests, so it is cleared here;
	 * otherwise the whole-list equality checks would also see earlier tests' messages.
	 */
	@Before
	public void setUp() {
		_game = Robolectric.buildActivity(Activity.class).setup().get();
		// This must be set before any plug-in call, since the plug-in reaches the game through
		// UnityPlayer.currentActivity.
		UnityPlayer.currentActivity = _game;
		UnityPlayer.messages.clear();
	}

	@Test
	public void packageNameIsTheGames() {
		assertEquals("com.talrania.miscfeature", PPPMiscPlugin.instance().getPackageName());
	}

	@Test
	public void batteryGettersGiveTheLastBroadcast() {
		// The broadcast is sticky, so its extras stay available when refreshBatteryInfo runs
		// afterwards; an ordinary broadcast would already be gone by then.
		_game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200)
				.putExtra(BatteryManager.EXTRA_BATTERY_LOW, true)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		PPPMiscPlugin plugin = PPPMiscPlugin.instance();

		plugin.refreshBatteryInfo();

		// The whole list is compared, so exactly one message may be sent; its empty parameter
		// shows up as "()".
		assertEquals(Arrays.asList(TO_UNITY + "refreshBatteryInfoFinished()"), UnityPlayer.messages);
		// Level 30 on scale 200 gives 30 * 100 / 200 = 15 percent, so the scale extra has to be
		// used, not just the raw level.
		assertEquals(15f, plugin.getBatteryPercent(), 0.001f);
		assertTrue(plugin.isBatteryLow());
		assertEquals(BatteryManager.BATTERY_PLUGGED_USB, plugin.getBatteryChargingType());
		assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, plugin.getBatteryStatus());
	}

	@Test
	public void alertSendsTheClickedLabel() {
		PPPMiscPlugin.instance().showAlert("Save?", "Keep your progress", "Yes", "No");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save?", shadowOf(dialog).getTitle());
		assertEquals("Keep your progress", shadowOf(dialog).getMessage());
		// The first dialog is answered before the second one is shown, so each click belongs to
		// its own dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		PPPMiscPlugin.instance().showAlert("Save?", "Keep your progress", "Yes", "No");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The messages carry the button's label text, not which button was pressed; both clicks
		// land in order once the looper has been idled.
		assertEquals(Arrays.asList(TO_UNITY + "alertButtonClicked(Yes)", TO_UNITY + "alertButtonClicked(No)"), UnityPlayer.messages);
	}

	@Test
	public void messageBoxAnswersWithItsGuid() {
		PPPMiscPlugin plugin = PPPMiscPlugin.instance();
		// The last argument sets whether the box can be cancelled; g1 to g3 can be, g4 cannot.
		plugin.showMessageBox("g1", "Quit?", "Really", "Yes", "No", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		plugin.showMessageBox("g2", "Quit?", "Really", "Yes", "No", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		plugin.showMessageBox("g3", "Quit?", "Really", "Yes", "No", true);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		plugin.showMessageBox("g4", "Quit?", "Really", "Yes", "No", false);
		AlertDialog notCancelable = ShadowAlertDialog.getLatestAlertDialog();
		// Back on a box that cannot be cancelled must neither close it nor send anything, so only
		// three messages are expected.
		notCancelable.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(notCancelable.isShowing());
		// Positive, negative and back map to Y, N and C, and each is followed by the guid of the
		// box it came from.
		assertEquals(Arrays.asList(TO_UNITY + "msgBoxEvent(Y,g1)", TO_UNITY + "msgBoxEvent(N,g2)", TO_UNITY + "msgBoxEvent(C,g3)"), UnityPlayer.messages);
	}

	@Test
	public void shareAndOpenUrlStartOtherApps() {
		PPPMiscPlugin.instance().shareSendText("hi there");
		// getNextStartedActivity pops the intents in start order, so the later call at the URL
		// step reads the view intent and not the chooser.
		Intent chooser = shadowOf(_game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("hi there", send.getStringExtra(Intent.EXTRA_TEXT));

		PPPMiscPlugin.instance().shellOpenUrl("https://example.com/");
		Intent view = shadowOf(_game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/"), view.getData());
	}

	@Test
	public void webViewActivityFollowsItsLinkRules() {
		PPPMiscPlugin.instance().showCustomWebView("https://twitter.com/game", true, true);
		// The page is launched by hand with the intent the plug-in started, the way Android would
		// launch it.
		PPPWebViewActivity page = Robolectric.buildActivity(PPPWebViewActivity.class, shadowOf(_game).getNextStartedActivity()).setup().get();
		// The WebView is taken as the first child of the content view.
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://twitter.com/game", shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getSettings().getUserAgentString().contains("Mobile"));
		assertFalse(view.getSettings().getSavePassword());
		assertNull(page.getActionBar());

		// With these flags, back is expected to leave the page open.
		page.onBackPressed();
		assertFalse(page.isFinishing());
		// A plain http link returns true (the page handles it itself) and is handed to another app
		// as ACTION_VIEW.
		assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/a"));
		Intent outside = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("http://example.com/a"), outside.getData());
		// An https link returns false, so it loads inside the page.
		assertFalse(view.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/b"));
		assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, "close://"));
		assertTrue(page.isFinishing());

		PPPMiscPlugin.instance().showWebView("https://example.com/");
		page = Robolectric.buildActivity(PPPWebViewActivity.class, shadowOf(_game).getNextStartedActivity()).setup().get();
		view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// The page opened by showWebView must not carry this user agent fragment, unlike the
		// custom page checked above.
		assertFalse(view.getSettings().getUserAgentString().contains("Mobile Safari/530"));
		page.onBackPressed();
		// Unlike the custom page, back here finishes the page.
		assertTrue(page.isFinishing());
	}

	@Test
	public void progressDialogShowsAndHides() {
		PPPMiscPlugin.instance().showProgressDialog("Wait", "Loading data");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		assertEquals("Wait", shadowOf(dialog).getTitle());
		assertEquals("Loading data", shadowOf((AlertDialog) dialog).getMessage());

		// The same dialog object is checked after hiding, so hiding must dismiss that instance
		// rather than show or replace another.
		PPPMiscPlugin.instance().hideProgressDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void inlineWebViewIsPlacedInDensityUnits() throws InterruptedException {
		PPPMiscPlugin plugin = PPPMiscPlugin.instance();
		// With density 1.5, the arguments 10, 20, 100 and 50 become 15, 30, 150 and 75 pixels.
		plugin.inlineWebViewShow("https://example.com/in", 10, 20, 100, 50);
		ViewGroup content = _game.findViewById(android.R.id.content);
		// The layout holding the view is expected as the content view's last child.
		RelativeLayout layout = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
		WebView view = (WebView) layout.getChildAt(0);
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals("https://example.com/in", shadowOf(view).getLastLoadedUrl());
		assertEquals(Arrays.asList(15, 30, 150, 75), Arrays.asList(frame.leftMargin, frame.topMargin, frame.width, frame.height));

		plugin.inlineWebViewSetUrl("https://example.com/in2");
		plugin.inlineWebViewSetFrame(1, 2, 3, 4);
		frame = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals("https://example.com/in2", shadowOf(view).getLastLoadedUrl());
		// Here 1, 2, 3 and 4 times 1.5 give 1.5, 3, 4.5 and 6; the expected 1 and 4 show that the
		// fractions are cut off, not rounded.
		assertEquals(Arrays.asList(1, 3, 4, 6), Arrays.asList(frame.leftMargin, frame.topMargin, frame.width, frame.height));

		plugin.inlineWebViewClose();
		// Closing must detach both the layout from the content view and the view from the layout.
		assertNull(layout.getParent());
		assertNull(view.getParent());

		// Unity's calls made before the UI thread runs the earlier ones
		int views = content.getChildCount();
		// Two shows queued before either one runs must still add only one view.
		fromUnityThread(() -> {
			plugin.inlineWebViewShow("https://example.com/a", 0, 0, 10, 10);
			plugin.inlineWebViewShow("https://example.com/b", 0, 0, 10, 10);
		});
		// The count is taken relative to the number of views before these calls, since the earlier
		// close already put the content view back.
		assertEquals(views + 1, content.getChildCount());
		// A set URL and a set frame queued between two closes must not throw or add a view back,
		// so the content view ends where it started.
		fromUnityThread(() -> {
			plugin.inlineWebViewClose();
			plugin.inlineWebViewSetUrl("https://example.com/c");
			plugin.inlineWebViewSetFrame(1, 2, 3, 4);
			plugin.inlineWebViewClose();
		});
		assertEquals(views, content.getChildCount());
	}

	/**
	 * Joining first makes sure every call has been made before the looper runs what they posted;
	 * idling then runs that work in posting order.
	 */
	private void fromUnityThread(Runnable calls) throws InterruptedException {
		Thread unity = new Thread(calls);
		unity.start();
		unity.join();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
