/*
 * Runs the game activity and exposes static methods for device queries, dialogs, an embedded web
 * view and the login and pay screens, plus native methods that receive the results. Every static
 * method goes through m_pSharedInstance, which onCreate sets, so none may run before the activity
 * exists. Login and Pay build their extras with RequestParams and start screens for a result.
 * onActivityResult then maps the returned extras onto LoginResult or ChargeResult. UI work is
 * posted to the main looper, and the single m_webview is shared by CallWebDialog and
 * CloseWebDialog.
 */
package org.cocos2dx.shenqi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talvaren.activity.demo.BaiNaLoginActivity;
import com.talvaren.activity.demo.BaiNaPayActivity;
import com.talvaren.util.RequestParams;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class ShenQi extends Cocos2dxActivity{


	/**
	 * Set in onCreate and never cleared; every static helper dereferences it, so calls made before
	 * creation fail.
	 */
	protected static ShenQi m_pSharedInstance = null;
	/**
	 * The one overlay web view; null means none is attached, and only main-thread runnables change
	 * it.
	 */
	protected static WebView m_webview = null;
	
	/**
	 * Request codes that let onActivityResult tell login results from pay results.
	 */
	private static final int LOGIN_REQUEST = 100;
	private static final int PAY_REQUEST = 200;
	
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the instance is already reachable during the base
		// class setup.
		m_pSharedInstance = this;
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	public static ShenQi Instance()
	{
		return m_pSharedInstance;
	}
	static {
        // Loads the native library when the class loads, before any native method here can be
        // called.
        System.loadLibrary("shenqi");
	}
	
	public static String GetSimOperatorName(){
		TelephonyManager phoneMgr=(TelephonyManager)m_pSharedInstance.getSystemService("phone");   
		// Without a ready SIM, the operator name is returned as an empty string.
		if(phoneMgr.getSimState() == TelephonyManager.SIM_STATE_READY)
		   return phoneMgr.getSimOperatorName();
		else
		   return "";
	}
	public static int GetNetLinkType()
	{
        ConnectivityManager conMan = (ConnectivityManager)m_pSharedInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		
        NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // The mobile entry may be absent, so a null state is kept and simply fails both mobile
        // tests.
        State mobile = mobileInfo == null ? null : mobileInfo.getState();
        
        State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
         
        // Wi-Fi is tested first, so with both links up the result is 1. Connecting counts as
        // connected, and with neither link the result is 4.
        if(wifi == State.CONNECTED || wifi==State.CONNECTING){
        	return 1;
        }
        
        if(mobile == State.CONNECTED || mobile==State.CONNECTING){
        	return 2;
        }
        
		return 4;
	}
	public static String GetOSVersion()
	{		
		return android.os.Build.VERSION.RELEASE;
	}
	public static String GetDeviceType()
	{				
		return android.os.Build.MODEL;
	}
	public static String GetIpAddress() throws SocketException
	{
		// Returns the first non-loopback IPv4 address in interface order, or the literal text
		// "null" when there is none.
		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
			NetworkInterface intf = en.nextElement(); 
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();        enumIpAddr.hasMoreElements();) 
			{ 
				InetAddress inetAddress = enumIpAddr.nextElement(); 
				if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ) 
				{ 
					return inetAddress.getHostAddress();
				}
			} 
		} 
		return "null";
	}   
	public static native void EndGame(int point);
	public static String GetPhoneNumber()
	{
		String szNumber="";
		TelephonyManager phoneMgr=(TelephonyManager)m_pSharedInstance.getSystemService("phone");      
		String phoneNumber=phoneMgr.getLine1Number();
		if ((phoneNumber != null)&&(phoneNumber != "")) {
			szNumber = phoneNumber;
		}
		return szNumber;
	}
	public static String GetDeviceUDID()
	{
		TelephonyManager phoneMgr=(TelephonyManager)m_pSharedInstance.getSystemService("phone");
		return phoneMgr.getDeviceId();
	}
	public static void OpenURLWithBrowser(String url)
	{
		Log.d("OpenURLWithBrowser", "url");
		m_pSharedInstance.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));		
	}
	public static void CallWebDialog(final String url,final int x,final int y,final int width,final int height)
	{
		// Posted to the main looper because views may only be created and changed on the UI
		// thread, so the caller returns before the page is shown.
		Handler mainThread = new Handler(Looper.getMainLooper());
		mainThread.post(new Runnable() {
	        @Override
	        public void run() {
	            Log.d("CallWebDialog", "CallWebDialog");
	    		// Created and attached to the inherited frame layout only once; later calls just
	    		// move, resize and reload it.
	    		if (m_webview == null) {
	    			m_webview = new WebView(m_pSharedInstance);
	    			m_webview.getSettings().setJavaScriptEnabled(true);
	    			m_webview.getSettings().setSupportZoom(true); 
	    			m_webview.getSettings().supportMultipleWindows();
	    			
	    			m_webview.setWebViewClient(new webViewClient()); 
	    			m_pSharedInstance.m_framelayout.addView(m_webview);
	    		}
	    		FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(width,height,40);
	    		// x and y are applied as left and top margins.
	    		layoutparams.leftMargin = x;
	    		layoutparams.topMargin = y;
	    		m_webview.setLayoutParams(layoutparams);
	    		m_webview.loadUrl(url);
	        }
	    });

	}
	public static void CloseWebDialog()
	{
		Handler mainThread = new Handler(Looper.getMainLooper());
		mainThread.post(new Runnable() {
	        @Override
	        public void run() {
	            Log.d("CloseWebDialog", "CloseWebDialog");
	    		if (m_webview != null) {
		    			m_pSharedInstance.m_framelayout.removeView(m_webview);
		    			// Clearing the field makes the next CallWebDialog build a fresh view.
		    			m_webview = null;
	    		}
	        }
	    });
	}
	public static void showCloseDlg() {
		Log.d("showCloseDlg", "showCloseDlg");
		// Unlike MessageBox, this builds the dialog on the calling thread, so it needs a thread
		// with a looper, normally the UI thread.
		new AlertDialog.Builder(m_pSharedInstance)
				.setTitle("确定退出")
				.setMessage("你确定要离开吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int which) {
								// Confirming ends the game through native code with 0; cancelling
								// only dismisses the dialog.
								EndGame(0);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	
	public static native void MessageBoxCallback(String szType);
	public static void MessageBox(final String szTitle,final String szText,final String szLeft,final String szRight)
	{
		Log.d("MessageBox", "MessageBox");
		Log.d("MessageBox", szTitle);
		Log.d("MessageBox", szText);
		Log.d("MessageBox", szLeft);
		Log.d("MessageBox", szRight);

		Handler mainThread = new Handler(Looper.getMainLooper());
		// The answer comes back asynchronously: the left button reports "0" and the right button
		// reports "1" to MessageBoxCallback.
		mainThread.post(new Runnable() {
	        @Override
	        public void run() {
	    		new AlertDialog.Builder(m_pSharedInstance)
	    			.setTitle(szTitle)
	    			.setMessage(szText)
	    			.setPositiveButton(szLeft,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
			    			MessageBoxCallback("0");
						}
					})
					.setNegativeButton(szRight, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
			    			MessageBoxCallback("1");
						}
					})
	    			.show();
	        }
	    });
	}
	
    public static void Login(String comeFrom,String extensionField) {
       
    	// RequestParams reads the config and device data synchronously here, before the login
    	// screen starts.
    	RequestParams rp = new RequestParams(m_pSharedInstance);
		Intent intent = new Intent(m_pSharedInstance, BaiNaLoginActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("ExtensionField", extensionField);
        bundle.putString("ComeFrom", comeFrom);
		
		// The extras are the full LoginParams bundle, including the built "url".
		intent.putExtras(rp.LoginParams(bundle));
		m_pSharedInstance.startActivityForResult(intent, LOGIN_REQUEST);
    } 
    
    public static void Pay(String orderNo,String resultUrl,String comeFrom,String rechargeAmount,String extensionField) {
       
    	RequestParams rp = new RequestParams(m_pSharedInstance);
		Intent intent = new Intent(m_pSharedInstance, BaiNaPayActivity.class);
		
		// An empty order number is replaced by the current millisecond clock as decimal text; for
		// example, a reading of 1000 ms gives "1000".
		if("".equals(orderNo))
			orderNo = System.currentTimeMillis()+"";
		
		Log.d("Pay",orderNo);
		Log.d("Pay",resultUrl);
		Log.d("Pay",comeFrom);
		Log.d("Pay",rechargeAmount);
		Log.d("Pay",extensionField);
		Bundle bundle = new Bundle();
		bundle.putString("ExtensionField", extensionField);
        bundle.putString("ResultUrl", resultUrl);
        bundle.putString("ComeFrom", comeFrom);
        bundle.putString("OrderNo", orderNo);
        bundle.putString("RechargeAmount", rechargeAmount);
        		
		// PayParams fills in network, device, user and fixed goods fields and builds the pay URL
		// before the screen starts.
		intent.putExtras(rp.PayParams(bundle));
		m_pSharedInstance.startActivityForResult(intent, PAY_REQUEST);
    } 
    
	/**
	 * Receives every pay result field as text, and fields missing from the result arrive as "-0".
	 */
	public static native void ChargeResult(String orderNo, String actualMoney,
    		String payType, String companyAlias, String resultCode,
    		String resultMsg, String timeStamp, String extensionField,
    		String skey);
	
	/**
	 * Receives the login result, with the same "-0" default for missing fields.
	 */
	public static native void LoginResult(String sid, String uid,
    		String resultCode, String resultMsg, String timeStamp,
    		String skey, String userName);
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        
        // Only RESULT_OK for the two known requests is handled; cancelled or other results never
        // reach native code.
        if (requestCode == LOGIN_REQUEST && resultCode == Activity.RESULT_OK){
        	
        	// "-0" marks a field that the returned extras did not contain.
        	String SID = "-0";
        	String UID = "-0";
        	String ResultCode = "-0";
        	String ResultMsg = "-0";
        	String TimeStamp = "-0";
        	String SMD5 = "-0";
        	String UserName = "-0";

        	// Every extra is logged and matched by exact key. "UserID" fills uid and "Skey" fills
        	// the signature, while unknown keys are ignored.
        	Set<String> keys = data.getExtras().keySet();    	 
        	for(String key : keys){
        		Object ob = data.getExtras().get(key);
        		Log.d(key,ob.toString());
        		
        		if(key.equals("SID")){
        			SID = ob.toString();
        		}else if(key.equals("UserID")){
        			UID = ob.toString();
        		}else if(key.equals("ResultCode")){
        			ResultCode = ob.toString();
        		}else if(key.equals("ResultMsg")){
        			ResultMsg = ob.toString();
        		}else if(key.equals("TimeStamp")){
        			TimeStamp = ob.toString();
        		}else if(key.equals("Skey")){
        			SMD5 = ob.toString();
        		}else if(key.equals("UserName")){
        			UserName = ob.toString();
        		}
        	}
        	Log.d("sid",SID);
        	Log.d("uid",UID);
        	Log.d("retCode",ResultCode);
        	Log.d("retMsg",ResultMsg);
        	Log.d("timeStemp",TimeStamp);
        	Log.d("sMD5",SMD5);
        	Log.d("UserName",UserName);
        	LoginResult(SID,UID,ResultCode,ResultMsg,TimeStamp,SMD5,UserName);
        	return;
        }else if(requestCode == PAY_REQUEST && resultCode == Activity.RESULT_OK){
        	
        	String OrderNo = "-0";
        	String ActualMoney = "-0";
        	String PayType = "-0";
        	String CompanyAlias = "-0";
        	    	 
        	String ResultCode = "-0";
        	String ResultMsg = "-0";
        	String TimeStamp = "-0";
        	String ExtensionField = "-0";
        	String SMD5 = "-0";
        	
           	// Pay results use their own key spellings, such as "CompanyAliss" and "SKey", and
           	// these must match what the pay screen returns exactly.
           	Set<String> keys = data.getExtras().keySet();
        	for(String key : keys){
        		Object result = data.getExtras().get(key);
        		Log.d(key,result.toString());
        		
        		if(key.equals("OrderNo")){
        			OrderNo = result.toString();
        		}else if(key.equals("ActualMoney")){
        			ActualMoney = result.toString();
        		}else if(key.equals("PayType")){
        			PayType = result.toString();
        		}else if(key.equals("CompanyAliss")){
        			CompanyAlias = result.toString();
        		}else if(key.equals("ResultCode")){
        			ResultCode = result.toString();
        		}else if(key.equals("ResultMsg")){
        			ResultMsg = result.toString();
        		}else if(key.equals("ExtensionField")){
        			ExtensionField = result.toString();
        		}else if(key.equals("TimeStamp")){
        			TimeStamp = result.toString();
        		}else if(key.equals("SKey")){
        			SMD5 = result.toString();
        		}
        	}
        	// Arguments follow the native declaration order, so TimeStamp comes before
        	// ExtensionField here.
        	ChargeResult(OrderNo,ActualMoney,PayType,CompanyAlias,
        			ResultCode,ResultMsg,TimeStamp,ExtensionField,SMD5);
        	return;
        }
    }
	@Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // Supplies a LuaGLSurfaceView as the GL surface the base activity renders into.
        return new LuaGLSurfaceView(this);
    }
}
