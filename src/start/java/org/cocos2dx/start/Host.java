/*
 * Constructing a Host clears the recorded native calls, sets Wi-Fi as the network and routes
 * binding of the Alipay intent to the AlipayPayService object. launch pushes each activity onto a
 * stack paired with the activity that gets its result. run parses a script line, dispatches it,
 * then calls settle. settle repeatedly idles the main looper and calls screens() until no thread
 * the command started is alive and no activity starts or finishes. actor, plugin and pluginCaller
 * carry state from run into screens. toastsSeen and dialogsSeen make each toast and dialog print
 * only once.
 */
package org.cocos2dx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.android.app.AlipayPayService;
import com.talvaren.util.MobileSecurePayer;
import com.unionpay.UPPayAssistEx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.cocos2dx.libshenqi.ShadowShenQi;
import org.cocos2dx.shenqi.ShenQi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The game's host under Robolectric: a device (telephony, network, SD card, installed apps, the Alipay
 * service stand-in), a stack of activities that hands each finished one's result to the one that started it,
 * and the game's side of the calls (ShenQi's static methods, as the C++ game makes them) read from script lines.
 * Each line is a command and its arguments, split by '|'; "\n" in an argument is a line break.
 */
public class Host {
	/**
	 * Set on every launched activity's telephony manager; LoginPayTest expects it as imei, and its
	 * last eight digits as mac when there is no Wi-Fi.
	 */
	public static final String DEVICE_ID = "860000012345678";

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests read its order and set its answer to steer Alipay payments.
	 */
	public final AlipayPayService alipay = new AlipayPayService();
	/**
	 * Every intent the app started, in order, including ones outside the app; tests read the last
	 * entry.
	 */
	public final List<Intent> started = new ArrayList<Intent>();

	/**
	 * stack and parents are parallel lists. parents at index i is the activity that receives the
	 * result of stack at index i, or null for activities launched directly. The two lists must
	 * always grow and shrink together.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Activity> parents = new ArrayList<Activity>();
	/**
	 * The activity credited with starting the next activity; screens() makes it the parent.
	 */
	private Activity actor;
	private Activity pluginCaller;
	private Intent plugin;
	private int toastsSeen;
	private int dialogsSeen;

	public Host() {
		// ShadowShenQi.calls is static, so calls left over from an earlier Host would otherwise
		// show up in lastCall.
		ShadowShenQi.calls.clear();
		net("wifi");
		Intent payService = new Intent(MobileSecurePayer.SERVICE_INTERFACE).setPackage(MobileSecurePayer.SERVICE_PACKAGE);
		// Any bindService with the pay intent connects to alipay, so MobileSecurePayer talks to
		// the in-process object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(payService,
				new ComponentName(MobileSecurePayer.SERVICE_PACKAGE, AlipayPayService.class.getName()), alipay);
	}

	/**
	 * Gives the activity's telephony manager a ready SIM with a device id, a number and an
	 * operator, so NetWorkManager.getMobileType returns the operator code.
	 */
	private static void device(Context context) {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId(DEVICE_ID);
		phone.setLine1Number("13800000000");
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		phone.setSimOperator("46000");
		phone.setSimOperatorName("中国移动");
	}

	/** Starts the manifest's launcher activity. */
	public ShenQi launchGame() throws Exception {
		return (ShenQi) launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
	}

	public Activity launch(Intent intent, Activity parent) throws Exception {
		// The intent must name an explicit component whose class is an Activity; otherwise this
		// throws before anything is pushed.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume to a visible window before
		// it is pushed.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		device(controller.get());
		stack.add(controller);
		parents.add(parent);
		System.out.println("window " + type.getSimpleName() + ":");
		System.out.print(tree(controller.get().findViewById(android.R.id.content), "  "));
		return controller.get();
	}

	public Activity top() {
		// Throws on an empty stack; after launchGame the stack always holds at least the game.
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * type is "wifi", "tablet" (Wi-Fi only, with no mobile network entry at all), "mobile" (UMTS,
	 * so NetWorkManager reports 3G), or anything else, such as "none", for offline. Only Wi-Fi
	 * gets a MAC; otherwise the MAC is null and getMacAddress returns "".
	 */
	public void net(String type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean tablet = type.equals("tablet");
		boolean wifi = tablet || type.equals("wifi");
		boolean mobile = type.equals("mobile");
		NetworkInfo wifiInfo = info(wifi, ConnectivityManager.TYPE_WIFI, 0);
		NetworkInfo mobileInfo = info(mobile, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, tablet ? null : mobileInfo);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setMacAddress(wifi ? "00:11:22:33:44:55" : null);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
	}

	/**
	 * The network is always marked available; only its state and detailed state follow connected.
	 */
	private static NetworkInfo info(boolean connected, int type, int subType) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, subType, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Runs one script line, then lets the app settle and prints what it showed. */
	public Object run(String line) throws Exception {
		System.out.println("> " + line);
		// The -1 limit keeps trailing empty fields, so "cmd | x |" gives the arguments "x" and "".
		String[] parts = line.split("\\|", -1);
		String command = parts[0].trim();
		String[] args = new String[parts.length - 1];
		for (int i = 0; i < args.length; i++) {
			// Each argument is trimmed, then the two characters backslash and n become a line
			// break. In LoginPayTest, "a=1\\nb=2" in Java source is a=1\nb=2 in the script and
			// reaches the game as two lines.
			args[i] = parts[i + 1].trim().replace("\\n", "\n");
		}
		// Only threads started after this snapshot count as busy in settle.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		actor = top();
		Object result = null;
		// substring(7) drops "ShenQi.". The game's instance becomes actor, so activities started
		// by the call return their result to ShenQi.
		if (command.startsWith("ShenQi.")) {
			actor = ShenQi.Instance();
			result = call(ShenQi.class, null, command.substring(7), args);
		} else if (command.contains(".")) {
			String name = command.substring(0, command.indexOf('.'));
			Object bridge = shadowOf(webView(top())).getJavascriptInterface(name);
			result = call(bridge.getClass(), bridge, command.substring(name.length() + 1), args);
		} else if (command.equals("click")) {
			click(args[0]);
		} else if (command.equals("page")) {
			WebView view = webView(top());
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, args[0]);
		} else if (command.equals("error")) {
			WebView view = webView(top());
			// The error code -2 and the description are passed on, with the last loaded URL as the
			// failing URL.
			shadowOf(view).getWebViewClient().onReceivedError(view, -2, args[0], shadowOf(view).getLastLoadedUrl());
		} else if (command.equals("back")) {
			// Only the key-down event is sent, with no key-up.
			top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else if (command.equals("net")) {
			net(args[0]);
		} else if (command.equals("sdcard")) {
			// Any argument other than "mounted" makes the card removed.
			ShadowEnvironment.setExternalStorageState(args[0].equals("mounted") ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		} else if (command.equals("install")) {
			PackageInfo info = new PackageInfo();
			info.packageName = args[0];
			shadowOf(app.getPackageManager()).installPackage(info);
			// The broadcast is not sent through the system. Instead it is handed straight to each
			// registered receiver whose filter matches; a match result below zero means no match.
			Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + args[0]));
			// as on a device, a receiver that an activity registered gets that activity as its context
			for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
				if (receiver.intentFilter.match(app.getContentResolver(), added, false, "host") >= 0) {
					Context context = receiver.context;
					// A receiver whose context is an activity's base context gets that activity
					// instead. When several activities match, the last one on the stack wins.
					for (ActivityController<? extends Activity> controller : stack) {
						context = controller.get().getBaseContext() == receiver.context ? controller.get() : context;
					}
					receiver.broadcastReceiver.onReceive(context, added);
				}
			}
		} else if (command.equals("plugin")) {
			// the UnionPay plugin's pay screen answers; it is billing: paid is never answered from here
			if (plugin == null || !(args[0].equals("cancel") || args[0].equals("fail"))) {
				throw new IllegalArgumentException("plugin takes cancel or fail, after the plugin's screen started");
			}
			// RESULT_OK with a pay_result extra reaches pluginCaller's onActivityResult for the
			// plugin intent's request. plugin is then cleared, so a second answer to the same
			// start is rejected.
			shadowOf(pluginCaller).receiveResult(plugin, Activity.RESULT_OK, new Intent().putExtra("pay_result", args[0]));
			plugin = null;
		} else if (command.equals("tree")) {
			for (ActivityController<? extends Activity> controller : stack) {
				System.out.print("window " + controller.get().getClass().getSimpleName() + ":\n"
						+ tree(controller.get().findViewById(android.R.id.content), "  "));
			}
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					System.out.print("dialog:\n" + tree(dialog.getWindow().getDecorView(), "  "));
				}
			}
		} else {
			// An unknown command throws before settle, so nothing queued by earlier steps runs.
			throw new IllegalArgumentException("unknown command: " + command);
		}
		// Methods returning void give null and print nothing; a boolean prints as "= true".
		if (result != null) {
			System.out.println("= " + result);
		}
		settle(before);
		return result;
	}

	/**
	 * Takes the first public method, inherited ones included, with the given name and arity. int
	 * parameters are parsed with Integer.valueOf, which throws on non-digits; every other
	 * parameter gets the string as is. Two overloads with the same arity are picked in whatever
	 * order getMethods returns. target is null for static methods.
	 */
	private static Object call(Class<?> type, Object target, String name, String[] args) throws Exception {
		for (Method method : type.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			if (method.getName().equals(name) && params.length == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					values[i] = params[i] == int.class ? (Object) Integer.valueOf(args[i]) : args[i];
				}
				return method.invoke(target, values);
			}
		}
		throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + args.length + " arguments");
	}

	/**
	 * Searches showing dialogs from newest to oldest, then the top activity's window. It clicks
	 * the first shown TextView, buttons included, whose text equals the argument exactly. If
	 * nothing matches it throws.
	 */
	private void click(String text) {
		List<View> roots = new ArrayList<View>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				roots.add(dialogs.get(i).getWindow().getDecorView());
			}
		}
		roots.add(top().getWindow().getDecorView());
		for (View root : roots) {
			View view = find(root, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
			if (view != null) {
				view.performClick();
				return;
			}
		}
		throw new IllegalArgumentException("nothing to click shows " + text);
	}

	/**
	 * Depth-first and parent before children; returns the first match, or null.
	 */
	private static View find(View view, Predicate<View> wanted) {
		if (wanted.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first WebView in the window, or null when the activity has none.
	 */
	public static WebView webView(Activity activity) {
		return (WebView) find(activity.getWindow().getDecorView(), view -> view instanceof WebView);
	}

	/** Waits for the threads the command started, runs the main looper, moves between screens and prints. */
	private void settle(Set<Thread> before) throws Exception {
		// A command that keeps things busy for more than 15 seconds fails with an
		// IllegalStateException.
		long end = System.currentTimeMillis() + 15000;
		boolean busy = true;
		while (busy) {
			// Runs queued main-looper work, including the handler message posted by the pay thread
			// and the download's results.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// the app's own (unnamed) threads: downloads and the pay service's answer
				busy |= !before.contains(thread) && thread.isAlive() && thread.getName().startsWith("Thread-");
			}
			// An activity that started or finished may post more work in its callbacks, so the
			// loop goes round again until nothing moves.
			busy |= screens() || !shadowOf(Looper.getMainLooper()).isIdle();
			if (busy && System.currentTimeMillis() > end) {
				throw new IllegalStateException("the app did not settle");
			}
			if (busy) {
				// The pause gives background threads time to finish between looper runs.
				Thread.sleep(20);
			}
		}
		// If a command showed several toasts, only the latest is printed.
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// dialogsSeen is an index into the shown-dialogs list, so each dialog is printed once; one
		// already dismissed is marked closed.
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			Dialog dialog = dialogs.get(dialogsSeen);
			System.out.print((dialog.isShowing() ? "dialog:\n" : "dialog (closed):\n") + tree(dialog.getWindow().getDecorView(), "  "));
		}
	}

	/** Starts what was started and hands results back; true when anything moved. */
	private boolean screens() throws Exception {
		boolean moved = false;
		Intent intent;
		// Drains every started intent. Intents for this package are launched with actor as parent.
		// Others, including intents with no component such as links and installs, are only
		// printed. A UnionPay plugin intent is also remembered, with the current top as caller,
		// for the "plugin" command.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			moved = true;
			started.add(intent);
			ComponentName component = intent.getComponent();
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				launch(intent, actor);
			} else {
				System.out.println("started: " + intent.toUri(0));
				if (component != null && component.getPackageName().equals(UPPayAssistEx.PLUGIN_PACKAGE)) {
					plugin = intent;
					pluginCaller = top();
				}
			}
		}
		// Pops finished activities from the top, but never the bottom one. Each is paused, stopped
		// and destroyed, then its code and result intent go to its parent. The child's own intent
		// identifies which request the parent made.
		while (stack.size() > 1 && top().isFinishing()) {
			moved = true;
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			Activity parent = parents.remove(parents.size() - 1);
			Activity child = controller.get();
			Intent result = shadowOf(child).getResultIntent();
			System.out.println("finished " + child.getClass().getSimpleName() + ": "
					+ (result == null || result.getExtras() == null ? "no result" : result.getExtras()));
			controller.pause().stop().destroy();
			if (parent != null) {
				shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), result);
			}
		}
		return moved;
	}

	/** The view tree under view, one view a line; views that are gone are left out. */
	public static String tree(View view, String indent) {
		StringBuilder sb = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Ids without a resource entry make the name lookup throw, so the number is printed
		// instead.
		if (view.getId() > 0) {
			try {
				sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				sb.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView) {
			sb.append(" \"").append(((TextView) view).getText()).append('"');
		}
		if (view instanceof WebView) {
			sb.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			// Negative sizes such as match_parent and wrap_content are skipped. Example: margins
			// 10,20 and size 300x200 print " at 10,20 size 300x200".
			if (lp.leftMargin != 0 || lp.topMargin != 0 || lp.width > 0 || lp.height > 0) {
				sb.append(" at ").append(lp.leftMargin).append(',').append(lp.topMargin)
						.append(" size ").append(lp.width).append('x').append(lp.height);
			}
		}
		sb.append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children that are invisible are still printed; only gone ones are skipped.
				if (group.getChildAt(i).getVisibility() != View.GONE) {
					sb.append(tree(group.getChildAt(i), indent + "  "));
				}
			}
		}
		return sb.toString();
	}
}
