package com.talvaren.activity.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.talvaren.util.Config;
import com.talvaren.util.Constant;

import java.util.List;

import org.cocos2dx.libshenqi.ShadowShenQi;
import org.cocos2dx.shenqi.ShenQi;
import org.cocos2dx.start.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Login and pay through the SDK's pages, from the game and from the demo screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginPayTest {
	/**
	 * The first argument is empty, and the last one contains a script line break that the pay page
	 * drops from ExtensionField.
	 */
	private static final String PAY = "ShenQi.Pay | | http://127.0.0.1/r | game01 | 10 | a=1\\nb=2";
	private Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
		host.launchGame();
	}

	private Uri page() {
		return Uri.parse(shadowOf(Host.webView(host.top())).getLastLoadedUrl());
	}

	/**
	 * The newest recorded native call; it throws if the game received none.
	 */
	private String lastCall() {
		List<String> calls = ShadowShenQi.calls;
		return calls.get(calls.size() - 1);
	}

	@Test
	public void loginReturnsThePageAnswerToTheGame() throws Exception {
		host.run("ShenQi.Login | game01 | x");
		assertTrue(host.top() instanceof BaiNaLoginActivity);
		Uri page = page();
		assertTrue(page.toString().startsWith(Constant.DIALOG_BASE_URL + Constant.MEMBER_LOGIN_URL + "?"));
		assertEquals("https", page.getScheme());
		assertEquals("game01", page.getQueryParameter("ComeFrom"));
		assertEquals("x", page.getQueryParameter("ExtensionField"));
		assertEquals("Wifi", page.getQueryParameter("netType"));
		assertEquals("00:11:22:33:44:55", page.getQueryParameter("mac"));
		assertEquals(Host.DEVICE_ID, page.getQueryParameter("imei"));
		assertEquals("talvaren", page.getQueryParameter("CompanyAlias"));

		// Fields the answer lacks show as -0 in the recorded call, and the UserID is also kept in
		// Config.
		host.run("page | bnconnect://login?ResultCode=0&UserID=42&SID=s1&UserName=bob&Skey=k&TimeStamp=t1");
		assertEquals("LoginResult(s1, 42, 0, -0, t1, k, bob)", lastCall());
		assertEquals("42", Config.getConfig().getUID());
	}

	@Test
	public void loginFailuresAndLinks() throws Exception {
		// Each case is a script line and the text expected as the fourth LoginResult argument: a
		// failing ResultCode, the X button, the back key and a load error each end the login.
		String[][] cases = { { "page | bnconnect://login?ResultCode=1", "失败" }, { "click | X", "取消" },
				{ "back", "取消" }, { "error | net::ERR_FAILED", "[description:net::ERR_FAILED] [errorCode:-2]" } };
		for (String[] c : cases) {
			host.run("ShenQi.Login | game01 | x");
			host.run(c[0]);
			// c[0] is the assertion message, naming the case that failed.
			assertEquals(c[0], "LoginResult(-0, -0, -0, " + c[1] + ", -0, -0, -0)", lastCall());
		}
		host.run("ShenQi.Login | game01 | x");
		host.run("page | open://www.example/help");
		assertEquals("http://www.example/help", host.started.get(host.started.size() - 1).getDataString());
		assertFalse(host.top().isFinishing());
	}

	@Test
	public void loginWithoutWifiSendsTheDeviceIdsEnd() throws Exception {
		// On the mobile network, netType is "3G" because of the UMTS subtype, and mac falls back
		// to the device id's last eight digits.
		host.net("mobile");
		host.run("ShenQi.Login | game01 | x");
		assertEquals("3G", page().getQueryParameter("netType"));
		assertEquals(Host.DEVICE_ID.substring(Host.DEVICE_ID.length() - 8), page().getQueryParameter("mac"));
		// a Wi-Fi-only tablet off its Wi-Fi has neither
		shadowOf((TelephonyManager) ShenQi.Instance().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		host.net("none");
		host.run("ShenQi.Login | game01 | x");
		assertEquals("", page().getQueryParameter("mac"));
	}

	@Test
	public void payReturnsThePageAnswerToTheGame() throws Exception {
		host.run("ShenQi.Login | game01 | x");
		// Logging in first makes the pay page carry UserId 42.
		host.run("page | bnconnect://login?ResultCode=0&UserID=42");
		host.run(PAY);
		assertTrue(host.top() instanceof BaiNaPayActivity);
		Uri page = page();
		assertTrue(page.toString().startsWith(Constant.DIALOG_BASE_URL + Constant.MEMBER_PAY_URL + "?"));
		assertEquals("42", page.getQueryParameter("UserId"));
		assertEquals("a=1b=2", page.getQueryParameter("ExtensionField"));
		// Even with an empty first argument, the page gets an all-digit OrderNo.
		assertTrue(page.getQueryParameter("OrderNo").matches("\\d+"));
		assertEquals("10", page.getQueryParameter("rechargeAmount"));

		host.run("page | bnconnect://pay?ResultCode=0&OrderNo=o1&ActualMoney=10&PayType=safePay&SKey=sk");
		assertEquals("ChargeResult(o1, 10, safePay, -0, 0, , -0, -0, sk)", lastCall());
	}

	@Test
	public void payFailuresAndCancel() throws Exception {
		host.run(PAY);
		// The escaped ResultMsg must reach the game decoded, as the sixth ChargeResult argument.
		host.run("page | bnconnect://pay?ResultCode=3&ResultMsg=%D3%E0%B6%EE%B2%BB%D7%E3");
		assertEquals("ChargeResult(-0, -0, -0, -0, -0, 余额不足, -0, -0, -0)", lastCall());
		// Both the X button and the back key must report the same cancel message.
		for (String cancel : new String[] { "click | X", "back" }) {
			host.run(PAY);
			host.run(cancel);
			assertEquals("ChargeResult(-0, -0, -0, -0, -0, 取消, -0, -0, -0)", lastCall());
		}
	}

	@Test
	public void demoButtonsStartLoginAndPayAndToastTheAnswer() throws Exception {
		// DemoActivity has no parent; its buttons use fixed ComeFrom and extension values and
		// report answers as toasts.
		host.launch(new Intent(host.app, DemoActivity.class), null);
		host.run("click | 登录");
		assertEquals("BaiNaOwner001", page().getQueryParameter("ComeFrom"));
		host.run("page | bnconnect://login?ResultCode=1");
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());

		host.run("click | 支付");
		assertTrue(host.top() instanceof BaiNaPayActivity);
		assertEquals("aaa=aaa&bb=bb", page().getQueryParameter("ExtensionField"));
		host.run("back");
		assertEquals("取消", ShadowToast.getTextOfLatestToast());
		// The finished pay screen is popped, and the demo screen is back on top.
		assertTrue(host.top() instanceof DemoActivity);
	}
}
