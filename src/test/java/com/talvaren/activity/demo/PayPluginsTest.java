package com.talvaren.activity.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.talvaren.util.FileUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.cocos2dx.libshenqi.ShadowShenQi;
import org.cocos2dx.shenqi.R;
import org.cocos2dx.start.Host;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pay page's UnionPay and Alipay bridge. */
@RunWith(RobolectricTestRunner.class)
public class PayPluginsTest {
	/**
	 * Unlike LoginPayTest, this pay carries the order number o7.
	 */
	private static final String PAY = "ShenQi.Pay | o7 | http://127.0.0.1/r | game01 | 10 | x";
	private static final byte[] APK = "plugin archive".getBytes();
	private Host host;
	private HttpServer server;
	private String apkUrl;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for apkUrl.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path has a handler, so any other path, such as the "missing" one, gets a 404.
		server.createContext("/UPPayPlugin.apk", exchange -> {
			exchange.sendResponseHeaders(200, APK.length);
			exchange.getResponseBody().write(APK);
			exchange.close();
		});
		server.start();
		apkUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/UPPayPlugin.apk";
		host = new Host();
		host.launchGame();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String lastCall() {
		List<String> calls = ShadowShenQi.calls;
		return calls.get(calls.size() - 1);
	}

	private static String charge(String message) {
		return "ChargeResult(-0, -0, -0, -0, -0, " + message + ", -0, -0, -0)";
	}

	@Test
	public void unionPayDownloadsAndInstallsTheMissingPlugin() throws Exception {
		host.run(PAY);
		host.run("sdcard | mounted");
		// Without the plugin installed, UPPlug returns false and shows a download dialog with a
		// progress bar. settle waits for the download thread, after which an install intent for
		// the saved file is started.
		assertEquals("false", host.run("UPPlug.UPPlug | " + apkUrl + " | tn1"));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.down_plugin_pb));
		Intent install = host.started.get(host.started.size() - 1);
		// The archive lands in setMkdir's folder as UPPayPlugin.apk, byte for byte as served.
		File apk = new File(FileUtil.setMkdir(host.top()), "UPPayPlugin.apk");
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void unionPayWithoutPluginFailingDownloadOrSdCard() throws Exception {
		host.run(PAY);
		host.run("sdcard | mounted");
		// A failed download is reported with a toast.
		host.run("UPPlug.UPPlug | " + apkUrl.replace("UPPayPlugin", "missing") + " | tn1");
		assertEquals(host.app.getString(R.string.bn_failed_down_uupay), ShadowToast.getTextOfLatestToast());

		// With no card, a no_sd dialog appears, and its return button reports a failed payment to
		// the game.
		host.run("sdcard | removed");
		host.run("UPPlug.UPPlug | " + apkUrl + " | tn1");
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.no_sd));
		host.run("click | 返回游戏");
		assertEquals(charge("支付失败"), lastCall());
	}

	@Test
	public void unionPayPluginAnswersComeBackToTheGame() throws Exception {
		host.run(PAY);
		// Installing the plugin while the pay page is open starts it through the package-added
		// receiver, with tn "-99".
		host.run("install | com.unionpay.uppay");
		Intent plugin = host.started.get(host.started.size() - 1);
		assertEquals("com.unionpay.uppay", plugin.getComponent().getPackageName());
		assertEquals("-99", plugin.getStringExtra("tn"));
		host.run("plugin | cancel");
		assertEquals(charge(host.app.getString(R.string.bn_pay_cancel)), lastCall());

		host.run(PAY);
		// With the plugin installed, UPPlug returns true and starts it with the given tn.
		assertEquals("true", host.run("UPPlug.UPPlug | " + apkUrl + " | tn2"));
		assertEquals("tn2", host.started.get(host.started.size() - 1).getStringExtra("tn"));
		host.run("plugin | fail");
		assertEquals(charge(host.app.getString(R.string.bn_pay_failed)), lastCall());
	}

	@Test
	public void alipayPaysThroughTheInstalledApp() throws Exception {
		host.run("install | com.alipay.android.app");
		host.run(PAY);
		host.run("UPPlug.safePay | partner=\"p1\"&out_trade_no=\"o7\" | 5");
		assertEquals("partner=\"p1\"&out_trade_no=\"o7\"", host.alipay.order);
		assertEquals("5", host.app.getSharedPreferences("number", 0).getString("number", null));
		assertEquals(charge("支付失败。交易状态码:6001用户取消操作"), lastCall());
	}

	@Test
	public void alipayAnswerWithABadSignIsTampered() throws Exception {
		// A signed result whose sign does not verify must be reported as tampered.
		host.alipay.answer = "resultStatus={9000};memo={};result={partner=\"p1\"&out_trade_no=\"o7\""
				+ "&success=\"true\"&sign_type=\"RSA\"&sign=\"AAAA\"}";
		host.run("install | com.alipay.android.app");
		host.run(PAY);
		host.run("UPPlug.safePay | partner=\"p1\"&out_trade_no=\"o7\" | 5");
		assertEquals(charge("您的订单信息已被非法篡改"), lastCall());
	}

	@Test
	public void alipayMissingWithoutSdCard() throws Exception {
		// The card is never set mounted here, so with no Alipay app the no_sd dialog appears.
		host.run(PAY);
		host.run("UPPlug.safePay | partner=\"p1\" | 5");
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.no_sd));
		host.run("click | 返回游戏");
		assertEquals(charge("支付失败"), lastCall());
	}

	@Test
	public void alipayInstalledDuringThePayPays() throws Exception {
		host.run(PAY);
		host.run("UPPlug.safePay | partner=\"p1\" | 5");
		assertTrue(host.top() instanceof BaiNaPayActivity);
		host.run("install | com.alipay.android.app");
		assertEquals("partner=\"p1\"", host.alipay.order);
		assertEquals(charge("支付失败。交易状态码:6001用户取消操作"), lastCall());
	}
}
