/*
 * Stand-in for UnionPay's plugin SDK (billing). It starts the pay screen of the installed plugin app
 * (package com.unionpay.uppay), which answers through onActivityResult with the extra pay_result
 * (success, fail or cancel); this stand-in never answers by itself.
 */
package com.unionpay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class UPPayAssistEx {
	public static final String PLUGIN_PACKAGE = "com.unionpay.uppay";
	public static final int PAY_REQUEST = 10;

	/** Starts the plugin's pay screen for the trade number tn; -1 when the plugin is not installed. */
	public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
		if (!installUPPayPlugin(activity)) {
			return -1;
		}
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".PayActivity"));
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, PAY_REQUEST);
		return 0;
	}

	/** Whether the plugin app is installed. */
	public static boolean installUPPayPlugin(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
