/*
 * Converts between Bundles and URL query strings and shows a long toast. encodeUrl feeds the
 * request builders, and parseUrl merges the pairs of a callback address into one Bundle through
 * decodeUrl.
 */
package com.talvaren.util;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Util {

	   public static String encodeUrl(Bundle parameters) {
	        if (parameters == null) {
	            return "";
	        }
	 
	        StringBuilder sb = new StringBuilder();
	        boolean first = true;
	        for (String key : parameters.keySet()) {
	        	Object parameter = parameters.get(key);
				// Non-String values, including nulls, are skipped, and a separator is added only
				// after the first kept pair.
				if(!(parameter instanceof String)){
				   continue;
				}
					
	            if (first) first = false; else sb.append("&");
	            sb.append(URLEncoder.encode(key) + "=" +
	                    URLEncoder.encode(parameters.getString(key)));
	        }
	        return sb.toString();
	    }
	   
	    public static Bundle decodeUrl(String s) {
	        Bundle params = new Bundle();
	        if (s != null) {
	            String array[] = s.split("&");
	            for (String parameter : array) {
	                String v[] = parameter.split("=");
	                // Only pieces that split into exactly two parts are kept, so "a=" and "a=b=c"
	                // are dropped; both halves are decoded as GBK.
	                if(v.length == 2){
	                    try {
	                    	params.putString(URLDecoder.decode(v[0],"GBK"), URLDecoder.decode(v[1],"GBK"));
	                	} catch (Exception e) {
	                    	e.printStackTrace();
	                	}
	                }	
	            }
	        }
	        return params;
	    }
	    
    public static Bundle parseUrl(String url) {
        // Swapping the custom scheme for "http" lets java.net.URL parse the address; any other
        // unknown scheme throws and yields an empty Bundle. Fragment pairs are added after query
        // pairs, so they win on duplicate keys, and an absent part adds nothing.
        url = url.replace("bnconnect", "http");
        try {
            URL u = new URL(url);
            Bundle b = decodeUrl(u.getQuery());
            b.putAll(decodeUrl(u.getRef()));
            return b;
        } catch (MalformedURLException e) {
            return new Bundle();
        }
    }
    

    public static void alert(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
    }
}
