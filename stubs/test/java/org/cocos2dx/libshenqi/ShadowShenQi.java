/*
 * Stand-in for the game's native library libshenqi (the C++ game): a Robolectric shadow of ShenQi that takes
 * the native calls the Java side makes into the game, records each one and prints it.
 */
package org.cocos2dx.libshenqi;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.shenqi.ShenQi;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ShenQi.class)
public class ShadowShenQi extends ShadowActivity {

	/** What reached the game, one "Name(arg, arg, ...)" a call. */
	public static final List<String> calls = new ArrayList<String>();

	private static void call(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		String call = sb.append(')').toString();
		calls.add(call);
		System.out.println("native " + call);
	}

	@Implementation
	protected static void EndGame(int point) {
		call("EndGame", point);
	}

	@Implementation
	protected static void MessageBoxCallback(String szType) {
		call("MessageBoxCallback", szType);
	}

	@Implementation
	protected static void LoginResult(String sid, String uid, String resultCode, String resultMsg,
			String timeStamp, String skey, String userName) {
		call("LoginResult", sid, uid, resultCode, resultMsg, timeStamp, skey, userName);
	}

	@Implementation
	protected static void ChargeResult(String orderNo, String actualMoney, String payType, String companyAlias,
			String resultCode, String resultMsg, String timeStamp, String extensionField, String skey) {
		call("ChargeResult", orderNo, actualMoney, payType, companyAlias, resultCode, resultMsg, timeStamp,
				extensionField, skey);
	}
}
