/*
 * Runs the game's Java side under Robolectric. Each test gets a freshly launched game from Host
 * and drives it as the C++ game would, with host.run commands written as "Name | arg | ...". It
 * then checks the Android effects (views, layout params, started intents) or the native calls that
 * ShadowShenQi records in its calls list. Dialog tests follow a command that opens a dialog with a
 * "click | label" command, so the order of run calls matters.
 */
package org.cocos2dx.shenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.cocos2dx.libshenqi.ShadowShenQi;
import org.cocos2dx.start.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's start and the services ShenQi gives the C++ game. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Launches the game, sets the network kind, runs commands and collects the intents the game
	 * starts.
	 */
	private Host host;
	private ShenQi game;

	/**
	 * Runs before every test, so no test sees a Host or game left by another.
	 */
	@Before
	public void start() throws Exception {
		host = new Host();
		game = host.launchGame();
	}

	@Test
	public void startShowsTheEngineViewAndKeepsTheScreenOn() {
		// The content view's first child is the engine's frame layout, and its first child must be
		// the GL view; the casts fail if this nesting changes.
		ViewGroup frame = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof LuaGLSurfaceView);
		// A nonzero result means the keep-screen-on bit is set in the window flags.
		assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void deviceFacts() throws Exception {
		// Before any host.net call the code is already 1, the same code "tablet" gives.
		assertEquals(1, ShenQi.GetNetLinkType());
		// Each host.net switch takes effect before the next static read, giving tablet 1, mobile 2
		// and none 4.
		host.net("tablet");
		assertEquals(1, ShenQi.GetNetLinkType());
		host.net("mobile");
		assertEquals(2, ShenQi.GetNetLinkType());
		host.net("none");
		assertEquals(4, ShenQi.GetNetLinkType());
		assertEquals(Build.VERSION.RELEASE, ShenQi.GetOSVersion());
		assertEquals(Build.MODEL, ShenQi.GetDeviceType());
		assertEquals(Host.DEVICE_ID, ShenQi.GetDeviceUDID());
		assertEquals("13800000000", ShenQi.GetPhoneNumber());
		assertEquals("中国移动", ShenQi.GetSimOperatorName());
		assertTrue(ShenQi.GetIpAddress().length() > 0);
	}

	@Test
	public void openUrlWithBrowserStartsAView() throws Exception {
		// The only argument is the URL, and the first intent the game starts must view exactly
		// that URL.
		host.run("ShenQi.OpenURLWithBrowser | http://127.0.0.1/news");
		Intent view = host.started.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/news", view.getDataString());
	}

	@Test
	public void webDialogShowsMovesKeepsLinksAndCloses() throws Exception {
		// The numbers after the URL are x, y, width and height, which assertWebAt reads back as
		// left margin, top margin, width and height.
		host.run("ShenQi.CallWebDialog | http://127.0.0.1/a | 10 | 20 | 300 | 200");
		WebView web = Host.webView(game);
		assertWebAt(web, "http://127.0.0.1/a", 10, 20, 300, 200);

		host.run("ShenQi.CallWebDialog | http://127.0.0.1/b | 30 | 40 | 320 | 240");
		// A second CallWebDialog reuses the same WebView, only moving it and loading the new URL.
		assertSame(web, Host.webView(game));
		assertWebAt(web, "http://127.0.0.1/b", 30, 40, 320, 240);

		// The client returns true, loads the link in place and starts no intent, so links stay
		// inside the dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/c"));
		assertEquals("http://127.0.0.1/c", shadowOf(web).getLastLoadedUrl());
		assertTrue(host.started.isEmpty());

		host.run("ShenQi.CloseWebDialog");
		assertNull(Host.webView(game));
	}

	private static void assertWebAt(WebView web, String url, int x, int y, int width, int height) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
		assertEquals(Arrays.asList(x, y, width, height), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void closeDialogEndsTheGameOnlyWhenConfirmed() throws Exception {
		host.run("ShenQi.showCloseDlg");
		host.run("click | 取消");
		assertTrue(ShadowShenQi.calls.isEmpty());
		host.run("ShenQi.showCloseDlg");
		host.run("click | 确定");
		// Only confirming sends anything native: one EndGame with point 0.
		assertEquals(Arrays.asList("EndGame(0)"), ShadowShenQi.calls);
	}

	@Test
	public void messageBoxAnswersWhichButton() throws Exception {
		host.run("ShenQi.MessageBox | 提示 | 继续吗 | 好 | 不");
		host.run("click | 好");
		host.run("ShenQi.MessageBox | 提示 | 继续吗 | 好 | 不");
		host.run("click | 不");
		// The answer is the clicked button's index, 0 for the first label and 1 for the second.
		assertEquals(Arrays.asList("MessageBoxCallback(0)", "MessageBoxCallback(1)"), ShadowShenQi.calls);
	}
}
