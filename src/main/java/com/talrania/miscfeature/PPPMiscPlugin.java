/*
 * Bridges Unity script calls to Android features: photo, album and video capture, alerts and
 * message boxes, sharing, battery info, full-screen and inline web views, and a progress dialog.
 * Most calls switch to the UI thread of the activity from Unity3DUtils.getActivity. Results return
 * as UnitySendMessage calls to one fixed game object. The prompt methods store resize settings in
 * the shared image tool and start PPPProxyActivity, and the result methods read those settings
 * later, so a prompt must come before its result. The dialog and inline web view fields change
 * only inside UI-thread runnables.
 */
package com.talrania.miscfeature;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talrania.miscfeature.hardware.battery.PowerConnBatteryLevelReceiver;
import com.talrania.miscfeature.security.AppSecurity;
import com.talrania.miscfeature.utils.GDevImageTool;
import com.talrania.cmgcbilling.utils.Unity3DUtils;

import java.io.FileNotFoundException;
import java.util.UUID;

public class PPPMiscPlugin {
	/**
	 * Single shared instance, created on the first instance() call.
	 */
	private static PPPMiscPlugin _instance = null;
	private static String TAG = PPPMiscPlugin.class.getSimpleName();
	/**
	 * Name of the Unity game object that receives every callback message sent from this class.
	 */
	static String Unity3dMsgHandlerGameObject = "PPP_PluginObject_MiscFeatureEventManager";

	/**
	 * Holds the target size and resize mode; the prompt methods set it, and it is read later when
	 * a chosen image is resized.
	 */
	private GDevImageTool m_imgTool = new GDevImageTool();
	private ProgressDialog _dialog = null;
	private RelativeLayout _webViewLayout = null;
	private WebView _webView = null;
	/**
	 * Video file name inside the cache directory; promptToTakeVideo overwrites it, and its
	 * UI-thread runnable reads it.
	 */
	private String _desiredFileName = null;
	
	/**
	 * Defaults are a 512 by 512 target, enlarge-or-reduce direction and custom aspect, until a
	 * prompt call replaces them.
	 */
	public PPPMiscPlugin() { 
		m_imgTool.setDesiredWidth(512);
		m_imgTool.setDesiredHeight(512);
		m_imgTool._resizeDirection = GDevImageTool.ResizeDirection.EnlargeOrReduce;
		m_imgTool._resizeAspectType = GDevImageTool.ResizeAspectType.Custom;

		_desiredFileName = "image.jpg";
	}
	
	public static PPPMiscPlugin instance() {
		if (_instance == null) {
			_instance = new PPPMiscPlugin();
		}
		return _instance;
	}

	/**
	 * Stores the resize settings before starting the proxy, because cameraPhotoTaken resizes with
	 * whatever the tool holds when it runs.
	 */
	public void promptToTakePhoto(int width, int height, int resizeDirection, int resizeAspectType) {
		m_imgTool.setDesiredWidth(width);
		m_imgTool.setDesiredHeight(height);
		m_imgTool.setResizeDirection(resizeDirection);
		m_imgTool.setResizeAspectType(resizeAspectType);
		
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				Intent startProxy = new Intent(Unity3DUtils.getActivity(), PPPProxyActivity.class);
				// The type extra tells PPPProxyActivity which flow to run; PROXY_ALBUM and
				// PROXY_VIDEO are the other values this class sends.
				startProxy.putExtra("type", PPPProxyActivity.PROXY_CAMERA);
				Unity3DUtils.getActivity().startActivity(startProxy);
			 }
		});
	}
	
	/**
	 * A null path reports photoChooserCancelled with an empty parameter. Otherwise the image is
	 * resized into the cache directory under a random UUID name, so later photos never overwrite
	 * earlier ones, and the new path is sent with photoChooserSucceeded.
	 */
	public void cameraPhotoTaken(String newPath) {
		if (newPath == null) {
			Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "photoChooserCancelled", "");
		}
		else {
			Log.i("PPP", "going to resize the file at path: " + newPath);
			String cacheDir = Unity3DUtils.getActivity().getCacheDir().getAbsolutePath();
			String modifiedFilename = cacheDir + "/" + UUID.randomUUID().toString() + ".jpg";

			try {
				m_imgTool.resizeImageAtPath(newPath, modifiedFilename);
				Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "photoChooserSucceeded", modifiedFilename);
			}
			catch (FileNotFoundException ex) {
				Log.i("PPP", "file could not be found to resize it: " + newPath);
				Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "photoChooserCancelled", "");
			}
		}
	}


	public void promptForPictureFromAlbum(int width, int height, int resizeDirection, int resizeAspectType) {
		m_imgTool.setDesiredWidth(width);
		m_imgTool.setDesiredHeight(height);
		m_imgTool.setResizeDirection(resizeDirection);
		m_imgTool.setResizeAspectType(resizeAspectType);
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				Intent startProxy = new Intent(Unity3DUtils.getActivity(), PPPProxyActivity.class);
				startProxy.putExtra("type", PPPProxyActivity.PROXY_ALBUM);
				Unity3DUtils.getActivity().startActivity(startProxy);
			 }
		});
	}

	/**
	 * Same flow as cameraPhotoTaken, but it uses the albumChooserCancelled and
	 * albumChooserSucceeded messages.
	 */
	public void photoAlbumItemChosen(String filePath) {
		if (filePath == null) {
			Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "albumChooserCancelled", "");
		}
		else {
			Log.i("PPP", "going to resize the file at path: " + filePath);
			String cacheDir = Unity3DUtils.getActivity().getCacheDir().getAbsolutePath();
			String modifiedFilename = cacheDir + "/" + UUID.randomUUID().toString() + ".jpg";

			try {
				m_imgTool.resizeImageAtPath(filePath, modifiedFilename);
				Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "albumChooserSucceeded", modifiedFilename);
			}
			catch (FileNotFoundException ex) {
				Log.i("PPP", "file could not be found to resize it: " + filePath);
				Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "albumChooserCancelled", "");
			}
		}
	}

	/**
	 * Forces a 3gp extension before storing the name: 'clip.mp4' becomes 'clip.3gp', 'clip'
	 * becomes 'clip.3gp', and a name already ending in '3gp' is kept. The name must not be null,
	 * because endsWith is called on it directly.
	 */
	public void promptToTakeVideo(String desiredFileName) {
		// needs .3gp
		if (desiredFileName.endsWith("3gp") == false) {
			if (desiredFileName.contains(".")) {
				// Keeps everything up to and including the last dot, so only the final extension
				// is replaced: 'a.b.mp4' gives 'a.b.3gp'.
				String subString = desiredFileName.substring(0, desiredFileName.lastIndexOf('.') + 1);
				desiredFileName = subString + "3gp";
			}
			else
				desiredFileName += ".3gp";
		}
		_desiredFileName = desiredFileName;
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				Intent startProxy = new Intent(Unity3DUtils.getActivity(), PPPProxyActivity.class);
				startProxy.putExtra("type", PPPProxyActivity.PROXY_VIDEO);

				String cacheDir = Unity3DUtils.getActivity().getCacheDir().getAbsolutePath();
				// The field is read when the runnable runs, not at call time, so a second call
				// made before then changes the path the first one uses.
				String filePath = cacheDir + "/" + _desiredFileName;
				
				// The full target path is passed so the recording lands inside the app cache
				// directory.
				startProxy.putExtra("path", filePath);
				Unity3DUtils.getActivity().startActivity(startProxy);
			 }
		});
	}
	
	/**
	 * Null reports videoRecordingCancelled; any other path is forwarded unchanged with
	 * videoRecordingSucceeded.
	 */
	public void videoTaken(String newPath) {
		if (newPath == null) {
			Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "videoRecordingCancelled", "");
		}
		else {
			Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "videoRecordingSucceeded", newPath);
		}
	}
	
	/**
	 * Each button sends alertButtonClicked with its own label, so Unity tells the buttons apart by
	 * text alone; two equal labels give identical messages.
	 */
	public void showAlert(String title, String message, String button0, final String button1) {
		// prompt user with an alert
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
			        // Because the dialog is made non-cancelable below, the back key does not close
			        // it, and alertCancelled is sent only if the dialog is cancelled from code.
			        new AlertDialog.Builder(Unity3DUtils.getActivity())
			            .setTitle(title)
			            .setMessage(message)
			            .setPositiveButton(button0,
			            		new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which)
					                {
					                	Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "alertButtonClicked", button0); 
					                }
					            }
			            )
			            .setNegativeButton(button1,
			            		new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which)
					                {
					                	Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "alertButtonClicked", button1); 
					                }
					            }
			            )
			            .setOnCancelListener(
			            		new DialogInterface.OnCancelListener()
					            {
			            			public void onCancel(DialogInterface dialog) {
					                	Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "alertCancelled", ""); 
					                }
			            		}
			            )
			            .setCancelable(false)
			            .show();
			 }
		});
	}

	/**
	 * Replies with msgBoxEvent as a letter and the caller's id joined by a comma: Y for the
	 * positive button, N for the negative, C for cancel. With guidStr 'abc', a positive click
	 * sends 'Y,abc', so Unity can match each reply to its request.
	 */
	public void showMessageBox(final String guidStr, final String title, final String message, final String messageBtn0, final String messageBtn1, boolean trueCancelableFalseNot) {
	    Unity3DUtils.getActivity().runOnUiThread(new Runnable()
	    {
	         @Override
	         public void run()
	         {
	                new AlertDialog.Builder(Unity3DUtils.getActivity())
	                .setTitle(title)
	                .setMessage(message)
	                .setPositiveButton(messageBtn0,
	                               new DialogInterface.OnClickListener()
	                               {
	                                       public void onClick(DialogInterface dialog, int which)
	                                       {
	                                               Log.d(TAG, "showMessageBox - positiveClicked");
	                                               Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "msgBoxEvent", "Y," + guidStr); 
	                                       }
	                               }
	                )
	                .setNegativeButton(messageBtn1,
	                               new DialogInterface.OnClickListener()
	                               {
	                                       public void onClick(DialogInterface dialog, int which)
	                                       {
	                                               Log.d(TAG, "showMessageBox - negativeClicked");
	                                               Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "msgBoxEvent", "N," + guidStr); 
	                                       }
	                               }
	                )
	                .setOnCancelListener(
	                               new DialogInterface.OnCancelListener()
	                               {
	                                       // The back key reaches this listener only when
	                                       // trueCancelableFalseNot is true.
	                                       public void onCancel(DialogInterface dialog) {
	                                               Log.d(TAG, "showMessageBox - cancelClicked");
	                                               Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "msgBoxEvent", "C," + guidStr); 
	                                       }
	                               }
	                )
	                .setCancelable(trueCancelableFalseNot)
	                .show();
	               
	        }
	    });
	}
	
	public void shareSendText(String _text) {
		Log.d(TAG, "fn shareSendText");
		shareSend(Intent.EXTRA_TEXT, _text, "text/plain");
	}
	
	/**
	 * _type is the extra key, such as the Intent.EXTRA_TEXT that shareSendText passes, and _mime
	 * is the intent type. The intent is built on the calling thread, and only the chooser launch
	 * runs on the UI thread.
	 */
	public void shareSend(String _type, String _text, String _mime) {
		Log.d(TAG, "fn shareSend");
		
		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(_type, _text);
		sendIntent.setType(_mime);
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				// The chooser, titled 'Share to', makes the user pick a target app each time.
				Unity3DUtils.getActivity().startActivity(Intent.createChooser(sendIntent, "Share to"));
			 }
		});
	}
		
	public String getPackageName() {
		Log.d(TAG, "fn getPackageName");
		return AppSecurity.getPackageName();
	}
	
	//== battery ====================================================================================
    private float getScreenDensity() {
        // density is the dp-to-pixel scale; the inline web view methods multiply their dp
        // arguments by it.
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = Unity3DUtils.getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.density;
    }
	/**
	 * These four getters only forward to PowerConnBatteryLevelReceiver; refreshBatteryInfo is the
	 * call here that passes it new data.
	 */
	public float getBatteryPercent() { return PowerConnBatteryLevelReceiver.getBatteryPercent(); }
	public boolean isBatteryLow() { return PowerConnBatteryLevelReceiver.isBatteryLow(); }
	public int getBatteryChargingType() { return PowerConnBatteryLevelReceiver.getBatteryChargingType(); }
	public int getBatteryStatus() { return PowerConnBatteryLevelReceiver.getBatteryStatus(); }
	public void refreshBatteryInfo() {
		final Context u3dActivity = Unity3DUtils.getActivity();
		// With no Unity activity, nothing is refreshed and refreshBatteryInfoFinished is never
		// sent.
		if (u3dActivity != null) {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
			// its last intent without subscribing, so this reads the current battery state once.
			Intent batteryStatus = u3dActivity.getApplicationContext().registerReceiver(null, ifilter);
			Unity3DUtils.getActivity().runOnUiThread(new Runnable()
			{
				 @Override
				 public void run()
				 {
					PowerConnBatteryLevelReceiver.refreshBatteryInfo(u3dActivity, batteryStatus);
					// Sent only after the refresh, so Unity can read the updated values through
					// the getters.
					Unity3DUtils.UnitySendMessage(Unity3dMsgHandlerGameObject, "refreshBatteryInfoFinished", "");
				 }
			});
		}
	}
	
	//== web ========================================================================================
	public void shellOpenUrl(String url) {
		Log.d(TAG, "fn shellOpenUrl");
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				try {
			        // ACTION_VIEW lets the system pick a handler, such as a browser for http
			        // links; if none exists, ActivityNotFoundException is logged and nothing
			        // opens.
			        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        Unity3DUtils.getActivity().startActivity(intent);
			    } catch (ActivityNotFoundException e) {
			        Log.d(TAG, "Failed to create the Action View intent.");
			    } catch (Exception e) {
			        Log.d(TAG, "Failed to open url.");
			    }
			 }
		});
	}

	public void showWebView(final String urlStr) {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				// Opens the page in a separate PPPWebViewActivity, unlike the inline web view
				// below, which is laid over the current activity's content.
				Intent browser = new Intent(Unity3DUtils.getActivity(), PPPWebViewActivity.class);
		        browser.putExtra("url", urlStr);
		        Unity3DUtils.getActivity().startActivity(browser);
			 }
		});
	}

	public void showCustomWebView(final String urlStr, final boolean trueDisableTitle_falseNot, final boolean trueDisableBackBtn_falseNot) {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				Intent browser = new Intent(Unity3DUtils.getActivity(), PPPWebViewActivity.class);
				browser.putExtra("url", urlStr);
				// Both flags travel as extras; showWebView sends only the url.
				browser.putExtra("disableBackButton", trueDisableBackBtn_falseNot);
				browser.putExtra("disableTitle", trueDisableTitle_falseNot);
				Unity3DUtils.getActivity().startActivity(browser);
			 }
		});
	}

	public void showProgressDialog(final String title, final String message) {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				 // Dismisses any earlier dialog first, so _dialog always refers to the one on
				 // screen and hideProgressDialog can close it.
				 if (_dialog != null) {
					 _dialog.dismiss();
					 _dialog = null;
				 }
				 // The final true makes the dialog indeterminate: a spinner with no progress
				 // value.
				 _dialog = ProgressDialog.show(Unity3DUtils.getActivity(), title, message, true);
			 }
		});
	}

	public void hideProgressDialog() {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				 // Does nothing when no dialog is tracked, so repeated hide calls have no effect.
				 if (_dialog != null) {
					 _dialog.dismiss();
					 _dialog = null;
				 }
			 }
		});
	}

	/**
	 * Closes an existing view first. The check runs on the UI thread, after any earlier show has
	 * added its layout, so the old layout is removed before the new one is added.
	 */
	public void inlineWebViewShow(final String urlToLoad, final int x, final int y, final int width, final int height) {
		Unity3DUtils.getActivity().runOnUiThread(new Runnable()
		{
			 @Override
			 public void run()
			 {
				if (_webViewLayout != null) inlineWebViewClose();
        	    final float density = getScreenDensity();
        	    // Arguments are in dp. With density 1.5, x 10, y 20, width 300 and height 200 give
        	    // margins of 15 and 30 and a 450 by 300 pixel view; the int casts drop any
        	    // fraction.
        	    RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams((int) (width * density), (int) (height * density));
        	    lparams.leftMargin = (int) (x * density);
        	    lparams.topMargin = (int) (y * density);

        	    _webView = PPPWebViewActivity.createWebView(Unity3DUtils.getActivity());
        	    _webView.setWebViewClient(new WebViewClient());
    			// A RelativeLayout filling the content area is added, and the web view is placed
    			// inside it by the margins.
    			_webViewLayout = new RelativeLayout(Unity3DUtils.getActivity());
    			_webView.setLayoutParams(lparams);
    			_webViewLayout.addView(_webView, lparams);
    			Unity3DUtils.getActivity().addContentView(_webViewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        	    _webView.loadUrl(urlToLoad);
        	    Log.i("PPP", "webview is created and in the view hierarchy");
			 }
		});
	}

	public void inlineWebViewSetUrl(final String urlToLoad) {
		// Skips posting when no view exists. The check is repeated on the UI thread because a
		// close may run between posting and running.
		if (_webView != null) {
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					if (_webView == null) return;
					Log.i("PPP", "webview url changing to: " + urlToLoad);
					_webView.loadUrl(urlToLoad);
				 }
			});
		}
	}

	public void inlineWebViewSetFrame(final int x, final int y, final int width, final int height) {
		if (_webView != null) {
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
		        	    if (_webView == null) return;
		        	    final float density = getScreenDensity();
		        	    // Edits the existing params in place, which are RelativeLayout params
		        	    // because the view sits in _webViewLayout, then sets them back so the new
		        	    // frame takes effect.
		        	    RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) _webView.getLayoutParams();
		        	    lparams.leftMargin = (int) (x * density);
		        	    lparams.topMargin = (int) (y * density);
		        	    lparams.width = (int) (width * density);
		        	    lparams.height = (int) (height * density);
		        	    _webView.setLayoutParams(lparams);
				 }
			});
		}
	}

	/**
	 * Acts only if a layout exists; the second check inside the runnable keeps two queued closes
	 * from both running the teardown.
	 */
	public void inlineWebViewClose() {
		if (_webViewLayout != null) {
			Unity3DUtils.getActivity().runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					if (_webViewLayout == null) return;
					// The web view is detached from the layout before destroy is called on it.
					_webViewLayout.removeAllViews();
					FrameLayout owner = (FrameLayout) _webViewLayout.getParent();
					// The cast assumes the parent that addContentView gave the layout is a
					// FrameLayout; removal is skipped when the layout has no parent.
					if (owner != null) owner.removeView(_webViewLayout);
					// Clearing both fields makes the setters and the next show treat the inline
					// view as closed.
					_webViewLayout = null;
					_webView.destroy();
					_webView = null;
				 }
			});
		}
	}
}
