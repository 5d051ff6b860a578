/*
 * Runs the app inside Robolectric as a scripted device session and prints what a player would see.
 * launch reads the update URL's port from assets/update_0.cfg, starts an UpdateServer on that port
 * over stubs/www and marks Wi-Fi as connected. It then loops for RUN_MILLIS: it builds each newly
 * started activity with start, advances the main looper, and prints new dialogs through
 * printNewDialogs and new UnityPlayer log lines through printUnityMessages. seenDialogs and
 * unityMessages carry progress from pass to pass so that each dialog and each message is reported
 * once. texts flattens a view tree into the printed screen text.
 */
package com.solrolin.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrolin.stubserver.UpdateServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Starts the app under Robolectric as a device would: the stand-in server on the port of
 * assets/update_0.cfg, Wi-Fi connected, then the activity named on the command line (the launcher
 * activity by default). Each activity that is started is built in turn; each screen's texts, each
 * dialog (whose positive button is then pressed) and each message sent to Unity are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	/**
	 * Wall-clock length of the session. Each pass idles the main looper for 100 ms of virtual time
	 * and sleeps 100 ms of real time, so at most about 100 passes fit.
	 */
	private static final long RUN_MILLIS = 20000;

	public static void main(String[] args) {
		// The activity class is passed through a system property because JUnitCore.runClasses
		// takes only classes and builds the test instance itself.
		System.setProperty("launch.activity", args.length > 0 ? args[0] : "com.norvofen.union.SplashActivity");
		for (Failure failure : JUnitCore.runClasses(AppLauncher.class).getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exits with status 0 whether or not the test failed; failures show up only as printed
		// traces.
		System.exit(0);
	}

	/**
	 * Dialogs already handled. HashSet.add returns false for a dialog seen before, which keeps it
	 * from being printed or clicked twice across passes.
	 */
	private final Set<Dialog> seenDialogs = new HashSet<Dialog>();
	/**
	 * Index of the next UnityPlayer log entry to print; printUnityMessages advances it.
	 */
	private int unityMessages = 0;

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Properties cfg = new Properties();
		InputStream in = app.getAssets().open("update_0.cfg");
		cfg.load(in);
		in.close();
		// URL.getPort gives the explicit port of updateurl, e.g. 8080 for a URL with ":8080"; a
		// URL without a port yields -1.
		UpdateServer server = new UpdateServer(new URL(cfg.getProperty("updateurl")).getPort(), new File("stubs/www"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is a connected Wi-Fi network, so app code that checks network state,
		// such as UpdateUtils.getNetStauts, sees WIFI.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		// The first intent names the launch.activity class explicitly; later intents come from
		// whatever the app started.
		Intent intent = new Intent(app, Class.forName(System.getProperty("launch.activity")));
		long end = System.currentTimeMillis() + RUN_MILLIS;
		Activity current = null;
		while (System.currentTimeMillis() < end) {
			// A non-null intent means an activity was started in the last pass. The old screen's
			// text is printed first, then the new activity replaces current even when start
			// returns null.
			if (intent != null) {
				if (current != null) {
					System.out.println("   离开画面: " + texts(current.getWindow().getDecorView()));
				}
				current = start(app, intent);
			}
			// Runs main-looper tasks posted within the next 100 ms of virtual time, so delayed
			// posts such as timers advance with each pass.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (current != null) {
				// Skipped while no activity of this app is current, e.g. after an intent that
				// resolved to nothing.
				printNewDialogs();
			}
			printUnityMessages();
			// Takes the next intent the app started, or null when none is queued. Taking it
			// consumes it, so each intent is started once.
			intent = shadowOf(app).getNextStartedActivity();
			// Lets real time pass between passes for work that does not run on the main looper;
			// the loop itself ends on wall-clock time.
			Thread.sleep(100);
		}
		server.stop();
	}

	private Activity start(Application app, Intent intent) throws Exception {
		String className;
		// An explicit component is used as is. An implicit intent is resolved through the package
		// manager and is opened only when it resolves.
		if (intent.getComponent() != null) {
			className = intent.getComponent().getClassName();
		} else {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				System.out.println("== 启动 " + intent + "（本应用外，未打开）");
				return null;
			}
			className = info.activityInfo.name;
		}
		System.out.println("== 启动 " + className);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
		// setup drives create, start and resume and makes the window visible before the texts are
		// read.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Runs work posted during setup so the printed screen shows its first state.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		System.out.println("   画面: " + texts(activity.getWindow().getDecorView()));
		return activity;
	}

	private void printNewDialogs() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (Dialog dialog : dialogs) {
			// A dialog already dismissed when first seen is still recorded, so it is never printed
			// later.
			if (seenDialogs.add(dialog) && dialog.isShowing()) {
				System.out.println("   对话框: " + texts(dialog.getWindow().getDecorView()));
				if (dialog instanceof AlertDialog) {
					View ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
					// Only a visible positive button is clicked; dialogs without one are printed
					// and left open. getButton returns a Button, which is a TextView, so the cast
					// for its label holds.
					if (ok != null && ok.getVisibility() == View.VISIBLE) {
						System.out.println("   点击 「" + ((TextView) ok).getText() + "」");
						ok.performClick();
					}
				}
			}
		}
	}

	private void printUnityMessages() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		// Prints only entries past the last printed index. For example, with 2 printed and 5
		// logged, entries 2, 3 and 4 are printed and the index ends at 5.
		for (; unityMessages < logs.size(); unityMessages++) {
			System.out.println("   发给Unity: " + logs.get(unityMessages).msg);
		}
	}

	/**
	 * Collects text depth first. A shown ImageView gives an image marker, and a TextView gives its
	 * text in brackets (empty text gives nothing). A ViewGroup joins its children in order, and
	 * any other view, including a hidden ImageView, gives "". Example: a group holding a TextView
	 * "OK" and a shown ImageView gives "[OK] " followed by the image marker.
	 */
	private static String texts(View view) {
		if (view instanceof ImageView && view.isShown()) {
			return "[图片] ";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() > 0 ? "[" + text + "] " : "";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.append(texts(group.getChildAt(i)));
			}
		}
		return out.toString();
	}
}
