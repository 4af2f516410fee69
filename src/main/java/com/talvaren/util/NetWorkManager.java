/*
 * Reads the device's connection, Wi-Fi MAC and SIM operator from Android system services and
 * reduces them to simple values for callers. getNetWorkType maps the active network to one of the
 * NETWORK_ constants. getMacAddress and getMobileType return an empty string rather than null when
 * there is nothing to report. The methods share no state and can be called in any order.
 */
package com.talvaren.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetWorkManager {

	/**
	 * Codes returned by getNetWorkType; NETWORK_INVALID means no connected active network.
	 */
	public static final int NETWORK_INVALID = 0;
	public static final int NETWORK_WAP = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_WIFI = 4;

	/** Android's answer to apps that may not read the Wi-Fi MAC. */
	private static final String NO_MAC = "02:00:00:00:00:00";

	/**
	 * The checks run in order and the first match wins. A mobile network whose APN contains "wap"
	 * in any case returns NETWORK_WAP before its subtype is looked at. Example: Host's "mobile"
	 * network has subtype UMTS, which is not in the 2G list, so it returns NETWORK_3G.
	 */
	public static int getNetWorkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_INVALID;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETWORK_WIFI;
		}
		String apn = info.getExtraInfo();
		if (apn != null && apn.toLowerCase().contains("wap")) {
			return NETWORK_WAP;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NETWORK_2G;
		// Every subtype not listed above, unknown ones included, counts as 3G.
		default:
			return NETWORK_3G;
		}
	}

	public static String getMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		// Null from the manager, from the connection info or from the MAC, as well as the
		// placeholder MAC, all become "".
		return mac == null || NO_MAC.equals(mac) ? "" : mac;
	}

	public static String getMobileType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator is read only when the SIM is ready; otherwise, or when it is null, the
		// method returns "".
		String operator = tm.getSimState() == TelephonyManager.SIM_STATE_READY ? tm.getSimOperator() : null;
		return operator == null ? "" : operator;
	}
}
