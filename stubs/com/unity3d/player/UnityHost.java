package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.talrania.miscfeature.PPPMiscPlugin;
import com.talrania.miscfeature.PPPProxyActivity;
import com.talrania.miscfeature.PPPWebViewActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in host for a Unity game (Unity is not rebuilt): under Robolectric it plays the game's and
 * the user's part, one step a line from standard input (README lists the line forms).
 * Started by: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	private final List<Activity> _opened = new ArrayList<Activity>();
	private ShadowActivity.IntentForResult _pending = null;

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(UnityHost.class);
		if (!result.wasSuccessful()) {
			System.out.println(result.getFailures().get(0).getTrace());
			System.exit(1);
		}
		System.exit(0);
	}

	@Test
	public void play() throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().isEmpty()) continue;
			try {
				step(line.trim().split("\\|", -1));
			}
			catch (Exception ex) {
				System.out.println("failed: " + line + ": " + ex);
			}
			shadowOf(Looper.getMainLooper()).idle();
			launchStarted();
		}
	}

	private void step(String[] f) throws Exception {
		switch (f[0]) {
			case "tap": tap(f[1]); break;
			case "back": back(); break;
			case "result": result(f.length > 1 ? new File(f[1]) : null); break;
			case "link": link(f[1]); break;
			case "battery":
				Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(f[1]))
					.putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(f[2]))
					.putExtra(BatteryManager.EXTRA_PLUGGED, Integer.parseInt(f[3]))
					.putExtra(BatteryManager.EXTRA_STATUS, Integer.parseInt(f[4]))
					.putExtra(BatteryManager.EXTRA_BATTERY_LOW, Boolean.parseBoolean(f[5]));
				RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
				break;
			case "look": look(); break;
			case "show":
				File file = new File(f[1]);
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f[1], bounds);
				System.out.println(f[1] + ": " + file.length() + " bytes" + (bounds.outWidth > 0 ? ", " + bounds.outWidth + " x " + bounds.outHeight : ""));
				break;
			default: call(f);
		}
	}

	/** Calls the plug-in's public method of that name and parameter count, as Unity does. */
	private void call(String[] f) throws Exception {
		for (Method m : PPPMiscPlugin.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(f[0]) || types.length != f.length - 1 || m.getDeclaringClass() != PPPMiscPlugin.class) continue;
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String arg = f[i + 1];
				args[i] = types[i] == int.class ? (Object) Integer.parseInt(arg) : types[i] == boolean.class ? (Object) Boolean.parseBoolean(arg) : arg;
			}
			Object value = m.invoke(PPPMiscPlugin.instance(), args);
			if (m.getReturnType() != void.class) System.out.println(f[0] + " = " + value);
			return;
		}
		System.out.println("unknown step or no such method with " + (f.length - 1) + " arguments: " + f[0]);
	}

	private Dialog showingDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private Activity top(Class<?> type) {
		for (int i = _opened.size() - 1; i >= 0; i--) {
			Activity a = _opened.get(i);
			if (!a.isFinishing() && type.isInstance(a)) return a;
		}
		return null;
	}

	private void tap(String label) {
		Dialog dialog = showingDialog();
		if (dialog instanceof AlertDialog) {
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
					button.performClick();
					return;
				}
			}
		}
		System.out.println("no button labelled " + label + " is showing");
	}

	private void back() {
		Dialog dialog = showingDialog();
		Activity top = top(Activity.class);
		if (dialog != null) dialog.onBackPressed();
		else if (top != null) top.onBackPressed();
		else System.out.println("nothing to go back from");
	}

	/** The other app answers the proxy's pending request; no file means the user cancelled. */
	private void result(File file) throws Exception {
		Activity proxy = top(PPPProxyActivity.class);
		if (proxy == null || _pending == null) {
			System.out.println("no request is waiting for an answer");
			return;
		}
		Intent request = _pending.intent;
		_pending = null;
		if (file == null) {
			shadowOf(proxy).receiveResult(request, Activity.RESULT_CANCELED, null);
		}
		else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
			Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			File target = new File(output.getPath());
			target.getParentFile().mkdirs();
			Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			shadowOf(proxy).receiveResult(request, Activity.RESULT_OK, null);
		}
		else {
			shadowOf(proxy).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		}
	}

	private WebView findWebView(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	private WebView pageShowing() {
		Activity web = top(PPPWebViewActivity.class);
		return findWebView((web != null ? web : UnityPlayer.currentActivity).getWindow().getDecorView());
	}

	private void link(String url) {
		WebView view = pageShowing();
		if (view == null) {
			System.out.println("no page is showing");
		}
		else if (!view.getWebViewClient().shouldOverrideUrlLoading(view, url)) {
			view.loadUrl(url);
		}
	}

	private void look() {
		for (Activity a : _opened) {
			if (a.isFinishing()) continue;
			String line = "activity " + a.getClass().getSimpleName();
			if (a instanceof PPPWebViewActivity) {
				line += ": " + shadowOf(findWebView(a.getWindow().getDecorView())).getLastLoadedUrl() + ", title bar " + (a.getActionBar() != null ? "shown" : "hidden");
			}
			System.out.println(line);
		}
		Dialog dialog = showingDialog();
		if (dialog instanceof AlertDialog) {
			String line = "dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage();
			for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) line += " [" + button.getText() + "]";
			}
			System.out.println(line);
		}
		WebView inline = findWebView(UnityPlayer.currentActivity.getWindow().getDecorView());
		if (inline != null) {
			ViewGroup.MarginLayoutParams frame = (ViewGroup.MarginLayoutParams) inline.getLayoutParams();
			System.out.println("inline web view: " + shadowOf(inline).getLastLoadedUrl() + " at " + frame.leftMargin + "," + frame.topMargin + " size " + frame.width + "x" + frame.height + " px");
		}
	}

	/** Launches, as Android would, what was started for this package; prints any other intent. */
	private void launchStarted() {
		ShadowActivity game = shadowOf(UnityPlayer.currentActivity);
		List<Intent> forResults = new ArrayList<Intent>();
		ShadowActivity.IntentForResult forResult;
		while ((forResult = game.getNextStartedActivityForResult()) != null) {
			if (forResult.requestCode < 0) continue;
			_pending = forResult;
			forResults.add(forResult.intent);
			System.out.println("asked for a result: " + describe(forResult.intent));
		}
		Intent intent;
		while ((intent = game.getNextStartedActivity()) != null) {
			String target = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
			if (forResults.contains(intent)) {
				continue;
			}
			else if (target.startsWith(RuntimeEnvironment.getApplication().getPackageName())) {
				try {
					_opened.add(Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup().get());
					System.out.println("opened " + target);
					launchStarted();
				}
				catch (ClassNotFoundException ex) {
					System.out.println("no such activity: " + target);
				}
			}
			else {
				System.out.println("started " + describe(intent));
			}
		}
	}

	private String describe(Intent intent) {
		String text = intent.getAction() + ", data " + intent.getData() + ", type " + intent.getType() + ", text " + intent.getStringExtra(Intent.EXTRA_TEXT);
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		return inner == null ? text : text + ", title " + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + ", around (" + describe(inner) + ")";
	}
}
