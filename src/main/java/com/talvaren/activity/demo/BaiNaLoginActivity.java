/*
 * Hosts a full-screen WebView that loads the page address passed in the launching Intent's url
 * extra, under a black title bar showing the page title and a close button. DJWebViewClient keeps
 * a progress dialog up while pages load and routes every navigation. A bnconnect address ends the
 * login, an address starting with open is rewritten to http and handed to an external viewer, and
 * anything else loads in place. Every exit sets RESULT_OK with an Intent of extras and finishes:
 * the close button, the back key with no history, a load error and the login callback. The caller
 * can tell these outcomes apart only by those extras.
 */
package com.talvaren.activity.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvaren.util.Config;
import com.talvaren.util.FileUtil;
import com.talvaren.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.cocos2dx.shenqi.R;

public class BaiNaLoginActivity extends Activity{
	
	public static final String MEMBER_LOGIN_URL = "login.jsp";	
	public static final String MEMBER_REGISTER_URL = "register.jsp";	

	/**
	 * Shared by the WebView so it fills the width and the remaining height of the vertical
	 * mContent below the title bar.
	 */
	private static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	private LinearLayout mContent;
	private WebView webView;
	private WebViewClient webViewClient;

	private RelativeLayout dialogTitle;
	private String url;
	private Intent intent;

	private TextView titleView;
	/**
	 * Set in onDestroy and checked by DJWebViewClient so that a progress dialog is never shown
	 * once the activity is being torn down.
	 */
	private boolean mIsStopped = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContent = new LinearLayout(this);
        mContent.setOrientation(LinearLayout.VERTICAL);
        setContentView(mContent);
		intent=getIntent();
		// The page address must arrive as a String extra named url; setUpWebView loads it.
		url=intent.getExtras().getString("url");
		
		// Created before setUpWebView because that method attaches it to the WebView, and its
		// constructor already shows the loading dialog for the first page.
		webViewClient = new DJWebViewClient();
		// The title bar is added to mContent before the WebView, so in the vertical layout it sits
		// above the page.
		setUpTitle();
		setUpWebView();
	}

	@Override
	protected void onDestroy() {
		mIsStopped = true;
		// onPageFinished nulls the client's dialog, so only a dialog still showing from an
		// unfinished load needs dismissing here.
		ProgressDialog progressDialog = ((DJWebViewClient) webViewClient).progressDialog;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The WebView is detached from the layout before destroy() so it is no longer in the view
		// tree when released.
		mContent.removeView(webView);
		webView.destroy();
		super.onDestroy();
	}
	 
	@SuppressLint("SetJavaScriptEnabled") 
	private void setUpWebView() {
		webView = new WebView(getApplicationContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setLayoutParams(FILL);
		webView.setVisibility(View.VISIBLE);
		// JavaScript alerts are shown through Util.alert and confirmed at once so the page script
		// continues; page titles are copied into the title bar.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Util.alert(view.getContext(), message);
				result.confirm();
				return true;
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if(titleView!=null){
					titleView.setText(title);
				}
			}
			@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long quota,
					long estimatedDatabaseSize, long totalQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				super.onExceededDatabaseQuota(url, databaseIdentifier, quota,
						estimatedDatabaseSize, totalQuota, quotaUpdater);
				// When a page's web database outgrows its quota, the request is granted with twice
				// the estimated size; for example, an estimate of 3 MB yields a 6 MB quota.
				WebStorage.getInstance().setQuotaForOrigin("database", quota);
				quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
			}
		});
		
		webView.setWebViewClient(webViewClient);
		webView.requestFocus();
		webView.loadUrl(url);
		
		WebSettings ws = webView.getSettings();
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(false);
		ws.setAppCacheEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setSavePassword(false);
		ws.setDatabaseEnabled(true);
		//enable DOM storage API
		ws.setDomStorageEnabled(true);
		//set database
		String dbpath = "";
		// If getPath throws, the stack trace is printed and the WebView is still set up.
		try {
			dbpath = getPath("database");
		} catch (IOException e) {
			e.printStackTrace();
		}
		ws.setDatabasePath(dbpath);
		//set Application caches
		ws.setAppCacheMaxSize(1024*1024*12);
		String appCachePath = this.getDir("cache", Context.MODE_PRIVATE).getPath();
		ws.setAppCachePath(appCachePath);
		ws.setAllowFileAccess(true);
		ws.setAppCacheEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		mContent.addView(webView);
	}
	
	/**
	 * Joins FileUtil.setMkdir's directory with the text after the last slash of urlPath; for
	 * "database", which has no slash, lastIndexOf gives -1, so the whole string is kept and the
	 * result is <dir>/database.
	 */
	private String getPath(String urlPath) throws IOException {
		return FileUtil.setMkdir(this)
				+ File.separator
				+ urlPath.substring(urlPath.lastIndexOf("/") + 1);
	}

	private void setUpTitle() {

		dialogTitle = new RelativeLayout(getApplicationContext());
		dialogTitle.setBackgroundColor(Color.BLACK);
		
		RelativeLayout.LayoutParams CloseParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		CloseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		titleView = new TextView(getApplicationContext());
		titleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleView.getPaint().setFakeBoldText(true);
		titleView.setTextColor(Color.WHITE);
		// These RelativeLayout params replace the FrameLayout params set above, so the centring
		// comes from CENTER_IN_PARENT, while the close label is aligned right in the same bar.
		titleView.setLayoutParams(titleParams);

		TextView close = new TextView(getApplicationContext());
		close.setText("X");
		close.setPadding(0, 10, 30, 10);
		close.setGravity(Gravity.CENTER_VERTICAL);
		close.setTextColor(Color.WHITE);
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		close.getPaint().setFakeBoldText(true);
        close.setLayoutParams(CloseParams);
        close.setClickable(true);
        close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing reports RESULT_OK with only a ResultMsg extra, the same shape the back
				// key produces when there is no page history.
				Intent intent = new Intent(BaiNaLoginActivity.this,DemoActivity.class);
				intent.putExtra("ResultMsg", "取消");
				setResult(RESULT_OK, intent);
				finish();	
			}
		});
        dialogTitle.addView(titleView);
        dialogTitle.addView(close);
        dialogTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        dialogTitle.setPadding(0, 4, 8, 4);
        mContent.addView(dialogTitle);
	}
	
	/**
	 * Drives the loading dialog and decides where every link the page follows goes; onDestroy also
	 * reads its progressDialog field.
	 */
	private class DJWebViewClient extends WebViewClient {

		/**
		 * Built in the field initializer so the constructor can show it for the first load;
		 * onPageFinished nulls it and onPageStarted builds a fresh one when it is null.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(BaiNaLoginActivity.this);
		
		public DJWebViewClient() {
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setCanceledOnTouchOutside(false);
		    String loading = getString(R.string.bn_loading);
		    progressDialog.setMessage(loading);
			if(!mIsStopped && !isFinishing()){
				progressDialog.show();
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			if (url.startsWith("bnconnect")) {
				dealLoginCallback(BaiNaLoginActivity.this, url);
			}else if(url.startsWith("open")){
				try{
					Uri uri = Uri.parse("http" + url.substring("open".length()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}catch (ActivityNotFoundException e) {
					Toast.makeText(BaiNaLoginActivity.this, "网页打不开", Toast.LENGTH_SHORT).show();
				}
			}else{
				view.loadUrl(url);
			}
			// Returning true in every branch means the WebView never follows a link on its own;
			// ordinary addresses are loaded explicitly through loadUrl above.
			return true;
		}
		
		private boolean dealLoginCallback(Context context,String url){
			Log.d("dealLoginCallback", url);
			// Util.parseUrl turns the callback address into a Bundle; a ResultCode of exactly "0"
			// counts as success, and any other value, including a missing one, counts as failure.
			Bundle values = Util.parseUrl(url);
			String resultcode = values.getString("ResultCode");
			if("0".equals(resultcode)){
				Bundle bundle = new Bundle();
				bundle.putAll(values);
				Set<String> keys = values.keySet();
				for(String key:keys){
					// When a UserID key is present, its value is stored as a String in the result
					// and saved to Config as the current UID.
					if(key.equals("UserID")){
						bundle.putString("UserID",values.get("UserID").toString());
						Config.getConfig().setUID(bundle.getString("UserID"));
					}
				}
				Intent intent = new Intent(BaiNaLoginActivity.this,DemoActivity.class);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
				return true;
			}else{
				Intent intent = new Intent(BaiNaLoginActivity.this,DemoActivity.class);
				intent.putExtra("ResultMsg", "失败");
				setResult(RESULT_OK, intent);
				finish();	
				return true;
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error ends the activity and returns the description and code in ResultMsg;
			// for example, description timeout and code -8 give "[description:timeout]
			// [errorCode:-8]".
			super.onReceivedError(view, errorCode, description, failingUrl);
			String msg = "[description:"+description + "] [errorCode:"+errorCode+"]";
			Log.d("onReceivedError", msg);
			Intent intent = new Intent(BaiNaLoginActivity.this,DemoActivity.class);
			intent.putExtra("ResultMsg", msg);
			setResult(RESULT_OK, intent);
			finish();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// A dialog is built only after the previous one was released in onPageFinished, so
			// further page starts before a load finishes reuse the dialog already showing.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(BaiNaLoginActivity.this);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("加载中...");
				if(!mIsStopped && !isFinishing()){
					progressDialog.show();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The null check makes the dismissal and the cookie sync run once per dialog, at the
			// end of a load.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				CookieSyncManager.getInstance().sync();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Only the first press counts, and auto-repeat is ignored; back walks the WebView history
		// and reports a cancel only when there is none left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if(webView.canGoBack()){
				webView.goBack();
			}else{
				Intent intent = new Intent(BaiNaLoginActivity.this,DemoActivity.class);
				intent.putExtra("ResultMsg", "取消");
				setResult(RESULT_OK, intent);
				finish();	
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * get WebView.
	 * 
	 * @return the WebView
	 */
	public WebView getWebView() {
		return webView;
	}
}
