/*
 * Builds the parameter Bundles that start the login and pay screens. Both builders start from
 * key=value pairs read from a raw config resource. They add network type, SIM type, a MAC or
 * device-id fallback, device id, version and product strings, then copy fields from the caller.
 * Each finally encodes every String entry into a query string on a fixed page under the base URL
 * and stores it under "url", so the result carries both the loose fields and the full address.
 */
package com.talvaren.util;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.shenqi.R;

public class RequestParams {

	/**
	 * Supplies system services, the raw resource and the network lookups for every method.
	 */
	private Context context ;

	public RequestParams(Context context) {
		this.context = context;
	}
	
	public String getDeviceId(){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		   return tm.getDeviceId();
	}
	
	/**
	 * Turns each "key=value" line of the config into a String entry. A line without "=" is
	 * skipped, and text after a second "=" is dropped, so "a=b=c" yields a="b". Any read failure
	 * is swallowed and the pairs read so far are returned, possibly none.
	 */
	public Bundle readData(){
        String[] parm;
        Bundle params =new Bundle();
        BufferedReader reader = null;
        try {
        	 InputStream input=context.getResources().openRawResource(R.raw.bainaconfig);
       	     reader=new BufferedReader(new InputStreamReader(input));
             String line;
             while( (line= reader.readLine() )!=null)
             {
          	   System.out.println(line);
          	   parm=line.split("=");
          	   if(parm.length < 2) continue;
    	       params.putString(parm[0],parm[1]);
             }
        } catch (Exception ex) {} finally {
        	try { if(reader != null) reader.close(); } catch (IOException ex) {}
        }
    	return params;
	}

	public Bundle LoginParams(Bundle bundle){
		Bundle mParams = readData();
		// Only the five known network codes set netType; any other value leaves the key absent, so
		// it is also missing from the encoded URL.
		int netType = NetWorkManager.getNetWorkType(context);
		if(netType == NetWorkManager.NETWORK_WIFI ){
			mParams.putString("netType", "Wifi");
		}else if(netType == NetWorkManager.NETWORK_2G){
			mParams.putString("netType", "2G");
		}else if(netType == NetWorkManager.NETWORK_3G){
			mParams.putString("netType", "3G");
		}else if(netType == NetWorkManager.NETWORK_INVALID){
			mParams.putString("netType", "netWorkInvalid");
		}else if(netType == NetWorkManager.NETWORK_WAP){
			mParams.putString("netType", "Wap");
		}
	
		String Mac = NetWorkManager.getMacAddress(context);
		String SimType = NetWorkManager.getMobileType(context);
		// When no MAC is available, the last eight characters of the device id stand in for it;
		// otherwise the MAC is read again.
		if(("".equals(Mac) || Mac == null) && getDeviceId() != null){
			  Mac =  getDeviceId().substring(getDeviceId().length()-8); 
		}else{
	    	  Mac = NetWorkManager.getMacAddress(context);
		}
		String Version = "1.3.4";
		mParams.putString("version", Version);
		mParams.putString("simType", SimType);
		mParams.putString("mac", Mac);
		mParams.putString("imei", getDeviceId());
		mParams.putString("product",""+PhoneInfo.BRAND + PhoneInfo.Product);
		
		
		// A key missing from the caller's bundle stores null, which encodeUrl then skips because
		// it is not a String.
		String ComeFrom = bundle.getString("ComeFrom");
		mParams.putString("ComeFrom", ComeFrom);
		String ExtensionField = bundle.getString("ExtensionField");
		mParams.putString("ExtensionField", ExtensionField);
		// Built last so every field above is in the query; "url" itself is added afterwards and so
		// never appears in its own query.
		String url = Constant.DIALOG_BASE_URL + Constant.MEMBER_LOGIN_URL + "?" + Util.encodeUrl(mParams);
		mParams.putString("url", url);
		
		return mParams;
	}
	
    public Bundle PayParams(Bundle bundle){
    	
        String RESULT_URL = bundle.getString("ResultUrl");
        Bundle mParams = readData();
		int netType = NetWorkManager.getNetWorkType(context);
		if(netType == NetWorkManager.NETWORK_WIFI ){
			mParams.putString("netType", "Wifi");
		}else if(netType == NetWorkManager.NETWORK_2G){
			mParams.putString("netType", "2G");
		}else if(netType == NetWorkManager.NETWORK_3G){
			mParams.putString("netType", "3G");
		}else if(netType == NetWorkManager.NETWORK_INVALID){
			mParams.putString("netType", "netWorkInvalid");
		}else if(netType == NetWorkManager.NETWORK_WAP){
			mParams.putString("netType", "Wap");
		}

		String Mac = NetWorkManager.getMacAddress(context);
		String SimType = NetWorkManager.getMobileType(context);
		if(("".equals(Mac) || Mac == null) && getDeviceId() != null){
			  Mac =  getDeviceId().substring(getDeviceId().length()-8); 
		}else{
	    	  Mac = NetWorkManager.getMacAddress(context);
		}
		
		String Version = "1.3.4";
		mParams.putString("version", Version);
		mParams.putString("simType", SimType);
		mParams.putString("mac", Mac);
		mParams.putString("imei", getDeviceId());
		mParams.putString("product",""+PhoneInfo.BRAND + PhoneInfo.Product);
		
		String ComeFrom = bundle.getString("ComeFrom");
		mParams.putString("ComeFrom", ComeFrom);
		String OrderNo = bundle.getString("OrderNo");
		mParams.putString("OrderNo", OrderNo);
		String PayType = "safePay";
		mParams.putString("payType", PayType);
		String Goods = "shop.example";
		mParams.putString("goods", Goods);
		String GoodsDescription = "shop.example";
		mParams.putString("goodsDescription", GoodsDescription);
		String RechargeAmount = bundle.getString("RechargeAmount");
		mParams.putString("rechargeAmount", RechargeAmount);
		String UserId ;
	    // A null UID sends an empty UserId, while an empty UID sends the fixed value "1144";
	    // Config is consulted again on each test.
	    if(Config.getConfig().getUID() == null){
	    	 UserId = "";
	     }else if ("".equals(Config.getConfig().getUID())){
	    	 UserId = "1144";
	     }else{
	    	 UserId = Config.getConfig().getUID();
	     }
		mParams.putString("UserId", UserId);
		mParams.putString("ResultUrl", RESULT_URL); 
				
		String ExtensionField = bundle.getString("ExtensionField");
    	// Each match is a run of slashes, then carriage returns, line feeds and tabs, in that
    	// order, so replacing matches strips all those characters; for example "a/\r\nb" becomes
    	// "ab".
    	Pattern p = Pattern.compile( "/*\r*\n*\t*");
        Matcher m = p.matcher( ExtensionField );
        //去除data中带有回车字符串
        String stripped = m.replaceAll("");
		mParams.putString("ExtensionField", stripped);
		
		// Same encoding as the login URL but on the pay page, and ExtensionField here is the
		// cleaned value.
		String url = Constant.DIALOG_BASE_URL + Constant.MEMBER_PAY_URL  + "?" + Util.encodeUrl(mParams);
		mParams.putString("url", url);
		
		return mParams;
	}
}
