package com.talrania.miscfeature;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PPPWebViewActivity extends Activity {
    
	private WebView _webView;
	/**
	 * When true, back presses are ignored and a load error closes the activity.
	 */
	private boolean _disableBackButton;
	
	private static String Unity3dMsgHandlerGameObject = PPPMiscPlugin.Unity3dMsgHandlerGameObject;
	private static final String TAG = "PPP-WebViewActivity";
	
	///////////////////////
	//CLASS: WebViewClient
	///////////////////////
	private class PPPWebViewClient extends WebViewClient {
				
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl ) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			_spinner.dismiss();
			if( _disableBackButton ) {
				Log.i(TAG, "received error with the back button disabled. Closing web view: " + description );
				finish();
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {
		            if( url != null && url.startsWith("close://") ) {
		            	Log.d(TAG,"found close:// link. getting out of here and dismissing web view");
		            	//we've been asked to dismiss ourselves
		            	finish();
		            	return true;
		            }
		            else if( url != null && url.startsWith("http://")) {
		            	//send it off to the system to handle
		            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		            	view.getContext().startActivity(intent);
		            	return true;
		            }
            return false;
		}
			
		@Override
		public void onPageStarted( WebView view, String url, Bitmap icon) {
			super.onPageStarted(view, url, icon);
			_spinner.show();
		}

		@Override
		public void onPageFinished( WebView view, String url ) {
			super.onPageFinished(view, url);
			_spinner.dismiss();
		}
	}
	
	/**
	 * Public and static, so any Context can get a WebView with these same settings.
	 */
	public static WebView createWebView(Context context) {
		WebView view = new WebView(context);
		view.setWebChromeClient(new WebChromeClient());

		view.getSettings().setLoadWithOverviewMode(true);
		view.getSettings().setUseWideViewPort(true);
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setPluginsEnabled(true);
		view.getSettings().setAllowFileAccess(true);
		view.getSettings().setGeolocationEnabled(true);
		view.getSettings().setSupportZoom(true);
		view.getSettings().setSaveFormData(true);
		view.getSettings().setSavePassword(false);
		
		view.getSettings().setAppCacheEnabled(true);
		view.getSettings().setDatabaseEnabled(true);
		
		view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		return view;
	}		
		
	/**
	 * The spoofed user agent is applied after createWebView, so it overrides that view's default
	 * agent.
	 */
	private void setUpWebView(boolean spoofUserAgent) {
		_webView = createWebView(this);
		_webView.setWebViewClient( new PPPWebViewClient() );
		
        if(spoofUserAgent)
        {
        	//present a mobile browser user agent
            _webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
        }

		setContentView(_webView);
	}
	
    @Override
    public void onBackPressed() {
    	if( _disableBackButton ) {
    		//the back button is ignored while disabled
    	}else {
    		super.onBackPressed();    			
    	}
    }
	
	/**
	 * Created in onCreate before any page load, because the client's callbacks show and dismiss
	 * it.
	 */
	private ProgressDialog _spinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_spinner = new ProgressDialog( this );
		_spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		_spinner.setMessage("Loading...");
	
		_disableBackButton = getIntent().getExtras().getBoolean("disableBackButton", false);
		
        Boolean disableTitle =  getIntent().getExtras().getBoolean("disableTitle", false);
        
        if(disableTitle)
        {
        	Log.i(TAG,"disabling title in web view window");
        	// Must run before setContentView, which setUpWebView calls on the next steps.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
            
        }
		
		
		String url = getIntent().getExtras().getString("url");
		
		setUpWebView(url.toLowerCase().contains("twitter"));
		
		_webView.loadUrl(url);
	}
}
