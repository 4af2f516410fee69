/*
 * Hosts a full-screen WebView payment page and turns every way it can end into a RESULT_OK reply
 * whose "ResultMsg" extra carries the outcome. The page drives the flow through the UPPay object
 * exposed to JavaScript: it can start a UPPayAssistEx payment or a MobileSecurePayer payment. When
 * the needed package is absent, it downloads an APK on a worker thread and opens the system
 * installer. A package-install broadcast receiver then resumes the payment with the tn or payInfo
 * stored earlier, so those fields must be set before the install completes; every result path ends
 * in finish(String, Bundle).
 */
package com.talvaren.activity.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvaren.util.FileUtil;
import com.talvaren.util.MobileSecurePayer;
import com.talvaren.util.ResultChecker;
import com.talvaren.util.Util;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.cocos2dx.shenqi.R;

/**
 * onCreate builds the title bar and then the WebView, and onDestroy unregisters the receiver and
 * destroys the WebView, so these setup and teardown steps must stay paired.
 */
public class BaiNaPayActivity extends Activity {
	/**
	 * Preferences file "number"; safePay writes the page-supplied payNum under the key "number"
	 * through spEditor.
	 */
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor spEditor;
	public static final String PAY_ACTION = "pay_action";
	public static final String PAY_CANCEL_ACTION = "pay_cancel_action";
	private LinearLayout mContent;
	private WebView webView;
	private TextView titleView;
	private Button cancelBtn;
	private ProgressBar pb;
	private Intent intent;
	private String url;
	private RelativeLayout dialogTitle;
	private WebViewClient webViewClient;
	/**
	 * Shared fill-parent layout params applied to the WebView.
	 */
	private final static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	/**
	 * These are the what codes for handler; the download thread sends FAILED or CANCEL with
	 * msg.obj holding the download type, "uuPay" or "safePay".
	 */
	public final int DOWN_APK_SUCCESS = 1;
	public final int DOWN_APK_FAILED = 2;
	public final int DOWN_APK_CANCEL = 3;
	public final int INSTALL_APK_STATE = 4;
	private Message msg;
	private Intent brIntent;
	private String filePath;
	private AlertDialog alertDialog = null;
	/**
	 * Cleared by the download dialog's cancel button; the read loop in downloadApk checks it
	 * before each chunk, and UPPlug and safePay reset it to true before each new attempt.
	 */
	private boolean keepDownloading = true;
	/**
	 * Set in onDestroy and checked before every dialog show(), so no dialog is shown after
	 * teardown has begun.
	 */
	private boolean mIsStopped = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before content is added, so these window calls come
		// before addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContent = new LinearLayout(this);
		mContent.setOrientation(LinearLayout.VERTICAL);

		addContentView(mContent, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		sharedPrefs = getSharedPreferences("number", Context.MODE_PRIVATE);
		spEditor = sharedPrefs.edit();
		// Package broadcasts carry package: URIs, so the filter needs the package data scheme to
		// match them; MyReceiver then picks out the action and package it cares about.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REPLACED");
		filter.addAction("android.intent.action.PACKAGE_CHANGED");
		filter.addAction("android.intent.action.PACKAGE_RESTARTED");
		filter.addAction("android.intent.action.PACKAGE_INSTALL");
		filter.addDataScheme("package");
		filter.addDataScheme("http");
		filter.addDataScheme("file");
		// Registered for the whole activity lifetime; onDestroy unregisters it.
		registerReceiver(myReceiver, filter);
		brIntent = new Intent(Intent.ACTION_VIEW);
		brIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent = getIntent();
		// Precondition: the starting intent must carry extras with a "url" string; a missing
		// extras Bundle throws here.
		url = intent.getExtras().getString("url");
		// Created before setUpWebView because its constructor already shows the loading dialog for
		// the first page load.
		webViewClient = new DJWebViewClient();
		// The title bar is added to mContent first so it sits above the WebView in the vertical
		// layout.
		setUpTitle();
		setUpWebView();
	}
	private void setUpWebView() {
		webView = new WebView(this);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setLayoutParams(FILL);
		webView.setVisibility(View.VISIBLE);
		// JavaScript alerts are shown through Util.alert and confirmed at once, so the page never
		// waits on the alert; page titles are copied into the title bar once it exists.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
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
		});
		webView.setWebViewClient(webViewClient);
		webView.requestFocus();
		// Exposes UPPay to page scripts under the name UPPlug, which is how the page reaches the
		// UPPlug(...) and safePay(...) methods.
		webView.addJavascriptInterface(new UPPay(), "UPPlug");
		webView.loadUrl(url);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDatabaseEnabled(true);
		String databasePath = this.getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);
		webSettings.setDomStorageEnabled(true);
		// 12 * 1024 * 1024 = 12582912 bytes of application cache, kept in the app-private "cache"
		// directory.
		webSettings.setAppCacheMaxSize(1024 * 1024 * 12);
		String appCacheDir = this.getDir("cache", Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(appCacheDir);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		mContent.addView(webView);
	}

	private void setUpTitle() {
		dialogTitle = new RelativeLayout(this);
		dialogTitle.setBackgroundColor(Color.BLACK);

		RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(this);
		titleView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleView.getPaint().setFakeBoldText(true);
		titleView.setTextColor(Color.WHITE);
		titleView.setLayoutParams(titleLayoutParams);
		TextView close = new TextView(this);
		close.setText("X");
		close.setPadding(0, 10, 30, 10);
		close.setGravity(Gravity.CENTER_VERTICAL);
		close.setTextColor(Color.WHITE);
		close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		close.getPaint().setFakeBoldText(true);
		close.setLayoutParams(closeLayoutParams);
		close.setClickable(true);
		// The X button and the back key both end the activity through doCloseCallBack.
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doCloseCallBack();
			}
		});
		dialogTitle.addView(titleView);
		dialogTitle.addView(close);
		dialogTitle.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialogTitle.setPadding(0, 4, 8, 4);
		mContent.addView(dialogTitle);
	}

	

	/**
	 * Finishes with the bn_cancel string as ResultMsg and no other extras.
	 */
	public void doCloseCallBack() {
		Bundle bundle = new Bundle();
		String cancel = getString(R.string.bn_cancel);
		finish(cancel, bundle);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event of a press closes the page; key repeats fall through to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) { 
			doCloseCallBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public WebView getWebView() {
		return this.webView;
	}
	private ProgressDialog mProgress = null;

	/**
	 * Dismisses mProgress and clears it, so a second call does nothing; any exception from dismiss
	 * is printed and swallowed.
	 */
	public void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Routes page navigation: URLs with the bnconnect prefix are payment results, and everything
	 * else loads in the same WebView. It also owns the loading dialog shown between page start and
	 * page finish.
	 */
	private class DJWebViewClient extends WebViewClient {
		private ProgressDialog progressDialog;

		public DJWebViewClient() {
			this.progressDialog = new ProgressDialog(BaiNaPayActivity.this);
			this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.progressDialog.setCanceledOnTouchOutside(false);
			String loading = getString(R.string.bn_loading);
			this.progressDialog.setMessage(loading);
			// Showing is skipped when the activity is finishing or destroyed.
			if (!mIsStopped && !isFinishing())
				this.progressDialog.show();
		}

		/**
		 * Always returns true, so every URL is handled here: bnconnect results end the activity
		 * and other URLs are loaded explicitly.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			if (url.startsWith("bnconnect")) {
				dealPayCallback(BaiNaPayActivity.this, url);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		/**
		 * A callback with ResultCode 0 finishes with an empty message plus every parsed parameter
		 * as extras; any other code finishes with the URL-decoded ResultMsg and no extras. Because
		 * finish merges the bundle after the message, a ResultMsg parameter on a success callback
		 * replaces the empty message.
		 */
		private boolean dealPayCallback(Context context, String url) {
			Bundle values = Util.parseUrl(url);
			String errorCode = values.getString("ResultCode");
			if ("0".equals(errorCode)) {
				Bundle bundle = new Bundle();
				bundle.putAll(values);
				finish("", bundle);
			} else {
				String errorMsg = URLDecoder.decode(values
						.getString("ResultMsg"));
				Bundle bundle = new Bundle();
				finish(errorMsg, bundle);
			}
			return true;
		}
		

		/**
		 * Any load error closes the page; for example, description "timeout" with errorCode 5
		 * yields "[description:timeout] [errorCode:5]".
		 */
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			String message = "[description:" + description + "]" + " ["
					+ "errorCode:" + errorCode + "]";
			Bundle bundle = new Bundle();
			finish(message, bundle);
		}

		/**
		 * A new dialog is built only after onPageFinished has cleared the previous one, so at most
		 * one is up per load; the first load uses the one built in the constructor.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (this.progressDialog == null) {
				this.progressDialog = new ProgressDialog(BaiNaPayActivity.this);
				this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				this.progressDialog.setCanceledOnTouchOutside(false);
				String loading = getString(R.string.bn_loading);
				this.progressDialog.setMessage(loading);
				if (!mIsStopped && !isFinishing())
					this.progressDialog.show();
			}
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (this.progressDialog != null) {
				this.progressDialog.dismiss();
				this.progressDialog = null;
				// Cookies are synced only when a loading dialog was still pending for this load.
				CookieSyncManager.getInstance().sync(); 
			}
		}
	}

	/**
	 * Streams urlPath to a file on a background thread in 1024-byte chunks, updating pb, and
	 * starts the package installer itself once count equals the Content-Length. For example, a
	 * 3000-byte body read as 1024, 1024 and 952 bytes gives counts 1024, 2048 and 3000, and the
	 * third chunk triggers the install. Any exception is reported to handler as DOWN_APK_FAILED,
	 * or as DOWN_APK_CANCEL when keepDownloading was already false.
	 */
	private void downloadApk(final String urlPath, final String type) {
		new Thread() {
			public void run() {
				int count = 0;
				int length = 0;
				try {
					URL url = new URL(urlPath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					// Connect and read timeouts are 10 seconds each; a timeout lands in the catch
					// block below.
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.setReadTimeout(10000);
					conn.connect();
					InputStream is = conn.getInputStream();
					pb.setMax(conn.getContentLength());
					// The file name depends on the type: "safePay" always writes msp.apk, while
					// "uuPay" keeps the last path segment of the download URL.
					if (type.equals("safePay")) {
						filePath = getPath("msp.apk");
					} else if (type.equals("uuPay")) {
						filePath = getPath(urlPath);
					}

					FileOutputStream fos = new FileOutputStream(filePath);
					byte[] temp = new byte[1024];

					// Clearing keepDownloading ends the loop before the next read, after which the
					// streams are closed and no message is sent.
					while (keepDownloading && (length = is.read(temp)) > 0) {
						fos.write(temp, 0, length);
						count += length;
						// whole file written: hand it to the package installer
						if (count == conn.getContentLength()) {
							count = 0;
							alertDialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Uri data = Uri.parse("file://" + filePath);
							intent.setDataAndType(data,
									"application/vnd.android.package-archive");
							startActivity(intent);
						} else {
							pb.setProgress(count);
						}
					}
					fos.close();
					is.close();
				} catch (Exception e) {
					if (keepDownloading) {
						msg = handler.obtainMessage();
						msg.obj = type;
						msg.what = DOWN_APK_FAILED;
						handler.sendMessage(msg);
					} else {
						msg = handler.obtainMessage();
						msg.obj = type;
						msg.what = DOWN_APK_CANCEL;
						handler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Returns FileUtil.setMkdir's directory plus the text after the last slash. With no slash,
	 * lastIndexOf gives -1, so "msp.apk" is used whole, while "a/b/plugin.apk" becomes
	 * "plugin.apk".
	 */
	private String getPath(String urlPath) throws IOException {
		return FileUtil.setMkdir(BaiNaPayActivity.this) + File.separator
				+ urlPath.substring(urlPath.lastIndexOf("/") + 1);
	}

	/**
	 * Runs on the thread that created the activity, so results from the download thread can touch
	 * dialogs and finish the activity here. Messages with a null obj are ignored. A failed
	 * download only shows a toast and closes the dialog, leaving the page open; a cancelled one
	 * also finishes with the cancel text.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String type = (String) msg.obj;
			if (type != null) {
				Bundle bundle = new Bundle();
				switch (msg.what) {
				case DOWN_APK_SUCCESS:
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(new File(filePath)),
							"application/vnd.android.package-archive");
					startActivity(intent);
					break;
				case DOWN_APK_FAILED:
					if (type.equals("uuPay")) {
						String failed_download_uupay = getString(R.string.bn_failed_down_uupay);
						Toast.makeText(BaiNaPayActivity.this,
								failed_download_uupay, Toast.LENGTH_SHORT)
								.show();
						alertDialog.dismiss();
					} else if (type.equals("safePay")) {
						String failed_down_alipay = getString(R.string.bn_falied_down_alipay);
						Toast.makeText(BaiNaPayActivity.this,
								failed_down_alipay, Toast.LENGTH_SHORT).show();
						alertDialog.dismiss();
					}
					break;
				case DOWN_APK_CANCEL:
					if (type.equals("uuPay")) {
						String cancel_download_uupay = getString(R.string.bn_cancel_down_uupay);
						Toast.makeText(BaiNaPayActivity.this,
								cancel_download_uupay, Toast.LENGTH_SHORT)
								.show();
						alertDialog.dismiss();
						finish(cancel_download_uupay, bundle);
					} else if (type.equals("safePay")) {
						String cancel_download_alipay = getString(R.string.bn_cancel_down_alipay);
						Toast.makeText(BaiNaPayActivity.this,
								cancel_download_alipay, Toast.LENGTH_SHORT)
								.show();
						alertDialog.dismiss();
						finish(cancel_download_alipay, bundle);
					}
					break;
				}
			}
		}
	};

	/**
	 * Reads package metadata from an APK file on disk without installing it.
	 */
	public static PackageInfo getApkInfo(Context ctx, String archiveFilePath) {
		PackageManager pm = ctx.getPackageManager();
		return pm.getPackageArchiveInfo(archiveFilePath,
				PackageManager.GET_META_DATA);
	}

	/**
	 * Linear, case-insensitive scan of every installed package name; an empty list gives false.
	 */
	public boolean isMobile_spExist(String packageName) {
		PackageManager pm = getPackageManager();
		List<PackageInfo> pkgList = pm.getInstalledPackages(0);
		boolean isExist = false;
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo pI = pkgList.get(i);
			if (pI.packageName.equalsIgnoreCase(packageName)) {
				isExist = true;
				break;
			}
		}
		return isExist;

	}

	/**
	 * tn and payInfo hold the last order started through UPPlug or safePay; MyReceiver reuses them
	 * when the needed package finishes installing.
	 */
	private MyReceiver myReceiver = new MyReceiver();
	private String tn = "-99";
	private String payInfo = "";

	/**
	 * Resumes a payment after an install. PACKAGE_ADDED for com.unionpay.uppay retries
	 * UPPayAssistEx.startPay with tn and mMode, and calls the page's install('false') when
	 * startPay still returns -1. PACKAGE_ADDED or PACKAGE_REPLACED for the package that safePay
	 * checks starts MobileSecurePayer with payInfo; all other broadcasts are ignored.
	 */
	private class MyReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {				
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
					&& intent.getData().toString()
					.equals("package:com.unionpay.uppay")) {
				int state = UPPayAssistEx.startPay((Activity) context, null,
						null, tn, mMode);
				if (state == -1) {
					webView.loadUrl("javascript:install('false')");
				}
			} else if (intent.getAction().equals(
					"android.intent.action.PACKAGE_ADDED")
					&& intent.getData().toString()
					.equals("package:com.alipay.android.app")) {
				MobileSecurePayer msp = new MobileSecurePayer();
				msp.pay(payInfo, mHandler, AlixDefine.RQF_PAY, BaiNaPayActivity.this);
				closeProgress();
			} else if (intent.getAction().equals(
					"android.intent.action.PACKAGE_REPLACED")
					&& intent.getData().toString()
					.equals("package:com.alipay.android.app")) {
				MobileSecurePayer msp = new MobileSecurePayer();
				msp.pay(payInfo, mHandler, AlixDefine.RQF_PAY, BaiNaPayActivity.this);
				closeProgress();
			} else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
					&& intent.getData().toString().equals("package:com.unionpay.uppay")) {
				int state = UPPayAssistEx.startPay((Activity) context, null,
						null, tn, mMode);
				if (state == -1) {
					webView.loadUrl("javascript:install('false')");
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Marks the activity stopped first so pending dialog code skips show(); the WebView is
		// detached from mContent before destroy().
		mIsStopped = true;
		unregisterReceiver(myReceiver);
		// The cast holds because onCreate always assigns a DJWebViewClient.
		ProgressDialog progressDialog = ((DJWebViewClient) webViewClient).progressDialog;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		mContent.removeView(webView);
		webView.destroy();
		super.onDestroy();
	}

	/**
	 * Builds the reply to the caller: ResultMsg is set first and the bundle's entries are merged
	 * after it, so a ResultMsg key inside the bundle replaces value. The result code is always
	 * RESULT_OK, so callers tell outcomes apart only by the extras.
	 */
	public void finish(String value, Bundle bundle) {
		Intent intent = new Intent(this, DemoActivity.class);

		if (bundle == null) {
			intent.putExtra("ResultMsg", value);
		} else if (bundle != null) {
			intent.putExtra("ResultMsg", value);
			intent.putExtras(bundle);
		}
		this.setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Request codes and key names; RQF_PAY, equal to 1, is the code passed to msp.pay and the only
	 * case mHandler handles.
	 */
	final class AlixDefine {
		public static final String AlixPay = "AlixPay";
		public static final int BASE_ID = 0;
		public static final int RQF_PAY = BASE_ID + 1;
		public static final int RQF_INSTALL_CHECK = BASE_ID + 2;
		public static final String data = "data";
		public static final String action = "action";
		public static final String actionUpdate = "update";
		public static final String partner = "partner";
		public static final String platform = "platform";
		public static final String split = "&";
		public static final String URL = "URL";
		public static final String IMEI = "imei";
		public static final String VERSION = "version";
		public static final String USER_AGENT = "user_agent";
		public static final String IMSI = "imsi";
		public static final String KEY = "key";
		public static final String SID = "sid";
		public static final String DEVICE = "device";
		public static final String sign_type = "sign_type";
		public static final String sign = "sign";
		public static final String charset = "charset";
	}
	
	/**
	 * Receives MobileSecurePayer's reply as a String in msg.obj. Any exception, such as a reply
	 * missing the expected markers, is printed and the activity stays open.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				Bundle bundle = new Bundle();

				switch (msg.what) {
				case AlixDefine.RQF_PAY: {
					closeProgress();
					try {
						// Example: for "resultStatus={9000};memo=...", the marker is at 0, adding
						// the 14-character "resultStatus={" gives 14, "};memo=" is at 18, and
						// substring(14, 18) is "9000".
						String tradeStatus = "resultStatus={";
						int statusStart = strRet.indexOf("resultStatus=");
						statusStart += tradeStatus.length();
						int statusEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(statusStart, statusEnd);
						ResultChecker resultChecker = new ResultChecker(strRet,
								BaiNaPayActivity.this);
						// The sign check runs before the status is used: RESULT_CHECK_SIGN_FAILED
						// finishes with the tamper message whatever the status says.
						int retVal = resultChecker.checkSign();
						if (retVal == ResultChecker.RESULT_CHECK_SIGN_FAILED) {
							finish("您的订单信息已被非法篡改", bundle);
						} else {
							// 9000 finishes with the success message, and 4000 and 6001 with
							// failure messages; 6000 and any other status leave the activity open.
							if (tradeStatus.equals("9000")) {
								finish("支付成功。交易状态码：" + tradeStatus, bundle);
							} else if (tradeStatus.equals("6000")) {

							} else if (tradeStatus.equals("4000")) {
								finish("支付失败。交易状态码:" + tradeStatus, bundle);
							} else if (tradeStatus.equals("6001")) {
								finish("支付失败。交易状态码:" + tradeStatus + "用户取消操作",
										bundle);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reply without data is ignored. pay_result is compared case-insensitively: success,
		// fail and cancel each finish with their string resource, and any other value leaves the
		// page open.
		if (data != null) {
			String payResult = data.getExtras().getString("pay_result");
			Bundle bundle = new Bundle();
			String msg = "";
			if (payResult.equalsIgnoreCase("success")) {
				msg = getString(R.string.bn_pay_success);
				finish(msg, bundle);
			} else if (payResult.equalsIgnoreCase("fail")) {
				msg = getString(R.string.bn_pay_failed);
				finish(msg, bundle);
			} else if (payResult.equalsIgnoreCase("cancel")) {
				msg = getString(R.string.bn_pay_cancel);
				finish(msg, bundle);
			}
		}
	}

	/**
	 * Mode string passed to every UPPayAssistEx.startPay call.
	 */
	String mMode = "00";
	
	public class UPPay {

		/**
		 * Stores tnNum in tn and tries UPPayAssistEx.startPay. When that returns -1 and a
		 * non-empty download URL is given, it shows a progress dialog and downloads the APK;
		 * without storage, it shows a dialog whose button finishes with a failure message. Returns
		 * null if the activity is going away before a dialog shows, otherwise the
		 * installUPPayPlugin result as a string.
		 */
		public String UPPlug(String newApkdlUrl, String tnNum) {
			keepDownloading = true;
			tn = tnNum;
			
			int state = UPPayAssistEx.startPay(BaiNaPayActivity.this,
					null, null, tn, mMode);
			if (state == -1 && newApkdlUrl != null && !"".equals(newApkdlUrl)) {
				boolean downFlag = FileUtil.checkSDCard();
				if (downFlag) {
					LinearLayout ll = (LinearLayout) LayoutInflater.from(
							BaiNaPayActivity.this).inflate(R.layout.down_plugin,
							null);
					pb = (ProgressBar) ll.findViewById(R.id.down_plugin_pb);
					cancelBtn = (Button) ll.findViewById(R.id.down_plugin_cancel);
					// The layout's own cancel button is hidden; cancelling goes through the dialog
					// button, which clears keepDownloading.
					cancelBtn.setVisibility(View.GONE);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							BaiNaPayActivity.this);
					builder = builder.setView(ll);

					alertDialog = builder.create();

					String downloading = getString(R.string.bn_down_uupay);
					String cancel_downloading = getString(R.string.bn_cancel_downloading);
					alertDialog.setTitle(downloading);
					alertDialog.setButton(cancel_downloading,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									keepDownloading = false;
									dialog.dismiss();
								}
							});
					// Checked before show(), so no dialog appears on a finishing window; the early
					// return also skips the download.
					if (mIsStopped || isFinishing())
						return null;
					alertDialog.show();
					downloadApk(newApkdlUrl, "uuPay");
				} else {
					
					LinearLayout ll = (LinearLayout) LayoutInflater.from(
							BaiNaPayActivity.this).inflate(R.layout.no_sd, null);
					TextView tv = (TextView) ll.findViewById(R.id.no_sd);
					String showText = "请插入SD卡后再重试\n或者尝试其他支付方式";
					tv.setText(showText);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							BaiNaPayActivity.this);
					builder = builder.setView(ll);

					alertDialog = builder.create();
					alertDialog.setTitle("无法下载支付插件");
					alertDialog.setButton("返回游戏",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Bundle bundle = new Bundle();
									finish("支付失败", bundle);
								}
							});
					if (mIsStopped || isFinishing())
						return null;
					alertDialog.show();
				}
			}
			return String.valueOf(UPPayAssistEx.installUPPayPlugin(BaiNaPayActivity.this));
		}

		/**
		 * Saves a non-empty payNum to preferences and stores strOrderInfo in payInfo. If the
		 * checked package is installed, it pays through MobileSecurePayer. Otherwise it downloads
		 * the package with a progress dialog, or shows the no-storage dialog, and after an install
		 * MyReceiver starts the payment with payInfo.
		 */
		public void safePay(String strOrderInfo, String payNum) {
			
			keepDownloading = true;
			// A blank or null payNum leaves the stored number unchanged.
			if (!("".equals(payNum) || payNum == null)) {
				spEditor.putString("number", payNum).commit();
			}

			payInfo = strOrderInfo;
			String packageName = "com.alipay.android.app";
			boolean isExist = isMobile_spExist(packageName);

			if (!isExist) {
				String newApkdlUrl = "https://msp.alipay.com/mspdown/msp.apk?pid=280&sid=1&pform=1";
				if (newApkdlUrl != null) {
					boolean downFlag = FileUtil.checkSDCard();
					if (downFlag) {

						LinearLayout ll = (LinearLayout) LayoutInflater.from(
								BaiNaPayActivity.this).inflate(R.layout.down_plugin,
								null);
						pb = (ProgressBar) ll.findViewById(R.id.down_plugin_pb);
						cancelBtn = (Button) ll
								.findViewById(R.id.down_plugin_cancel);
						cancelBtn.setVisibility(View.GONE);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BaiNaPayActivity.this);
						builder = builder.setView(ll);
						String downloading = getString(R.string.bn_downloading);
						String cancel_downloading = getString(R.string.bn_cancel_downloading);
						alertDialog = builder.create();
						alertDialog.setTitle(downloading);
						alertDialog.setButton(cancel_downloading,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										keepDownloading = false;
										dialog.dismiss();
									}
								});
						// Unlike in UPPlug, the download here starts only when the dialog is
						// actually shown.
						if (!mIsStopped && !isFinishing()) {
							alertDialog.show();
							downloadApk(newApkdlUrl, "safePay");
						}
					} else {
						
						LinearLayout ll = (LinearLayout) LayoutInflater.from(
								BaiNaPayActivity.this).inflate(R.layout.no_sd, null);
						TextView tv = (TextView) ll.findViewById(R.id.no_sd);
						String showText = "请插入SD卡后再重试\n或者尝试其他支付方式";
						tv.setText(showText);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BaiNaPayActivity.this);
						builder = builder.setView(ll);
						alertDialog = builder.create();
						alertDialog.setTitle("无法下载支付插件");
						alertDialog.setButton("返回游戏",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										Bundle bundle = new Bundle();
										finish("支付失败", bundle);
									}
								});
						if (!mIsStopped && !isFinishing())
							alertDialog.show();
					}
				}

			} else {
				try {
					MobileSecurePayer msp = new MobileSecurePayer();
					payInfo = strOrderInfo;
					// The reply comes back through mHandler with RQF_PAY; exceptions from the
					// payer are swallowed and the page stays open.
					msp.pay(payInfo, mHandler,
							AlixDefine.RQF_PAY, BaiNaPayActivity.this);
					closeProgress();
				} catch (Exception e) {
				}
			}
		}
	}
}
