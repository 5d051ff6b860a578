/*
 * Drives the update flow end to end under Robolectric, against a local UpdateServer whose root
 * folder holds update/version.json and every file that answer names. Each test resets the app's
 * statics, writes the server's answer with answer() and starts SplashActivity or UpdateActivity.
 * It then alternates waitFor, which idles the main looper, with checks on dialogs, started
 * intents, the server's request log and files under dataDir(). The VersionInfo and
 * VersionUpdateManager statics and the server's requests list are shared across steps, so a test
 * clears requests before asserting that something was not sent.
 */
package com.solrolin.update;

import static com.solrolin.update.UpdateTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvofen.union.LogoCallBack;
import com.norvofen.union.SplashActivity;
import com.solrolin.hjlmzbz.NativeHandleActivity;
import com.solrolin.hjlmzbz.UpdateActivity;
import com.solrolin.stubserver.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {
	/**
	 * Gives each test a new folder that JUnit deletes afterwards, so served files never carry over
	 * from one test to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Started anew in every setUp on a free port. It is stopped in tearDown.
	 */
	private UpdateServer server;
	private File root;

	@Before
	public void setUp() throws Exception {
		// resetApp runs before startServer, which writes update_0.cfg under dataDir(). That config
		// file must point at this test's port.
		resetApp();
		root = folder.newFolder("www");
		server = startServer(root);
	}

	@After
	public void tearDown() throws Exception {
		// resetApp runs before the server stops. It sets mRun to false on the old manager instance
		// and drops that instance.
		resetApp();
		server.stop();
	}

	private Intent nextStarted() {
		// Each call takes the intent off Robolectric's queue. started() inside waitFor therefore
		// discards every intent it checks, whether or not it matches.
		return shadowOf(app()).getNextStartedActivity();
	}

	private boolean started(Class<?> cls) {
		Intent intent = nextStarted();
		// Gives false when nothing has started. It also gives false for an intent with no
		// component, such as one resolved only by its action.
		return intent != null && intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName());
	}

	private String base() {
		return "http://127.0.0.1:" + server.getPort() + "/";
	}

	/**
	 * The text lands at root/update/version.json, the path that update_0.cfg names.
	 */
	private void answer(String json) throws Exception {
		write(new File(root, "update/version.json"), json);
	}

	private static String file(String name, String md5, String version) {
		// The %s at the end is a String.format slot for base(). A json string with two entries
		// therefore needs base() twice, as in the resource update test. The zips sit under
		// root/res/ to match relativeDir, and the dialog shows msg.
		return "{\"fileName\":\"" + name + "\",\"md5\":\"" + md5 + "\",\"status\":\"1\",\"version\":\"" + version
				+ "\",\"relativeDir\":\"res/\",\"msg\":\"发现新资源\",\"sourceUrl\":\"%s\"}";
	}

	private static AlertDialog dialogShown() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String dialogText(AlertDialog dialog) {
		// Assumes the dialog's view is a TextView. Any other view throws ClassCastException.
		return ((TextView) shadowOf(dialog).getView()).getText().toString();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the work the click handler posted, so the caller's next checks see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private UpdateActivity startUpdateScreen() {
		return Robolectric.buildActivity(UpdateActivity.class).setup().get();
	}

	@Test
	public void launchRunsFromTheLogoThroughTheUpdateScreenToTheGame() throws Exception {
		// Status 0 means there is nothing to download. The test expects this to end with versions
		// 1/1/1, the values resetApp sets.
		answer("{\"status\":0,\"msg\":\"\"}");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// After 100 ms of looper time the logo must be on screen and no activity started. Another
		// 2000 ms later the splash has moved on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotNull(findLogo(splash));
		assertNull(nextStarted());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent intent = nextStarted();
		assertEquals("joymeng.intent.action.SPLASH", intent.getAction());
		assertTrue(splash.isFinishing());
		// The splash starts by action only, so the manifest has to resolve that action to
		// UpdateActivity.
		String screen = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(UpdateActivity.class.getName(), screen);

		// Set before the screen is built, so the device id and SIM serial reads throw
		// SecurityException.
		refusePhoneState();
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		waitFor(() -> started(NativeHandleActivity.class));
		assertTrue(received(server, "GET /update/version.json appId=1001&appVersion=1.0.0"));
		// The refused device id and SIM serial count as "null", as the Android ID here does.
		assertTrue(server.requests.toString().contains("uuid=00000000-0033-c587-0000-00000033c587"));
		// Waits for two reports to the ourcollect URL. One of them carries enter=1.
		waitFor(() -> count(server, "POST /collect/our") == 2);
		assertTrue(server.requests.toString().contains("enter=1"));
		assertTrue(update.isFinishing());
		assertEquals("更新完成", update.updateMsgContent.getText().toString());
		assertEquals("资源版本：内置 1 本地 1 最新 1", update.updateVersionText.getText().toString());
		assertEquals(VersionInfo.WorkState.Complete, VersionInfo.state);
	}

	private static ImageView findLogo(Activity activity) {
		android.view.ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			android.view.View child = content.getChildAt(i);
			// An empty group has no child at index 0, so getChildAt gives null. The instanceof
			// check then fails and the loop goes on.
			if (child instanceof android.view.ViewGroup && ((android.view.ViewGroup) child).getChildAt(0) instanceof ImageView) {
				return (ImageView) ((android.view.ViewGroup) child).getChildAt(0);
			}
		}
		return null;
	}

	@Test
	public void aBadLogoConfigEndsTheLogoAtOnce() throws Exception {
		// Each string is one config expected to end the logo without showing it. The config text
		// is the assert message, so a failure names it.
		String[] configs = {
				"platform_logo_img=logo.png\nplatform_logo_bgcolor=ff000000\n",
				"platform_logo_img=logo.png\nplatform_logo_bgcolor=#zz\n",
				"platform_logo_img=nosuch.png\n",
				"platform_logo_img=logo.png\nplatform_logo_showtime=0\n",
				"" };
		// Built but not set up. It only supplies startLogo, which is run against each
		// ConfiguredActivity.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
		for (String config : configs) {
			// Must be set before buildActivity, because ConfiguredActivity.getAssets returns this
			// static.
			ConfiguredActivity.assets = sdkConfigAssets(config);
			Activity act = Robolectric.buildActivity(ConfiguredActivity.class).setup().get();
			// Index 0 counts showLogo and index 1 counts endLogo. An array lets the anonymous
			// callback change them.
			final int[] calls = new int[2];
			splash.startLogo(act, new LogoCallBack() {
				public void showLogo(int logoImg, int logoBgcolor) {
					calls[0]++;
				}

				public void endLogo() {
					calls[1]++;
				}
			});
			// Checked before the looper runs, so endLogo must be called from inside startLogo
			// itself.
			assertEquals(config, 1, calls[1]);
			// Five seconds of looper time show that no delayed showLogo or second endLogo arrives
			// later.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
			assertEquals(config, 0, calls[0]);
			assertEquals(config, 1, calls[1]);
		}
	}

	@Test
	public void tooLittleMemoryShowsTheMemoryDialogAndChecksNothing() throws Exception {
		answer("{\"status\":0}");
		UpdateActivity screen = startUpdateScreen();
		waitFor(() -> started(NativeHandleActivity.class));
		// Drops the first run's requests, so the final check sees only what the new manager sends.
		server.requests.clear();
		ApkInfo.sysMemory = "512";
		VersionUpdateManager manager = new VersionUpdateManager();
		manager.mActivity = screen;
		manager.Start();
		manager.Update();
		assertEquals("设备内存不足，无法运行游戏", dialogText(dialogShown()));
		// Real time for background threads to send anything. A GET /update prefix would also match
		// /update/version.json.
		Thread.sleep(300);
		assertFalse(received(server, "GET /update"));
	}

	@Test
	public void reportsSendTheFirstStartTimeOnceAndErrorsToTheErrorUrl() throws Exception {
		answer("{\"status\":0}");
		startUpdateScreen();
		// Both report URLs from update_0.cfg must have been hit, ourcollect twice, before the
		// stored start time is read.
		waitFor(() -> received(server, "POST /collect/their") && count(server, "POST /collect/our") == 2);
		String first = app().getSharedPreferences("user", 0).getString("start", null);
		assertNotNull(first);
		assertTrue(server.requests.toString().contains("start=" + first));

		server.requests.clear();
		VersionUpdateManager.getInstance().SendOnStart();
		// Checked with no waitFor, so this POST has already reached the server when SendOnStart
		// returns.
		assertTrue(received(server, "POST /collect/their"));
		// The second send leaves out start=, and the stored value stays the same.
		assertFalse(server.requests.toString().contains("start="));
		assertEquals(first, app().getSharedPreferences("user", 0).getString("start", null));

		VersionUpdateManager.PostError(new IllegalStateException("boom"));
		assertTrue(received(server, "GET /error "));
		// Relies on the error GET being the last request recorded.
		String error = server.requests.get(server.requests.size() - 1);
		assertTrue(error, error.contains("logic=HttpClientError") && error.contains("message:boom")
				&& error.contains("java.lang.IllegalStateException"));
	}

	@Test
	public void resourceUpdateDownloadsChecksUnzipsAndEntersTheGame() throws Exception {
		// Each entry's text equals its own name, which the read checks after unzipping compare
		// against.
		File a = zip(new File(root, "res/a.zip"), "a/one.txt");
		File b = zip(new File(root, "res/b.zip"), "b/sub/two.txt");
		String json = String.format("{\"status\":1,\"apkFileInfo\":{\"status\":\"0\",\"version\":\"1.0.0\"},\"resFileInfoArr\":["
				+ file("a.zip", UpdateUtils.getFileMD5(a), "2") + "," + file("b.zip", UpdateUtils.getFileMD5(b), "2") + "]}",
				base(), base());
		answer(json);
		startUpdateScreen();

		AlertDialog dialog = dialogShown();
		assertEquals("发现新资源", dialogText(dialog));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> started(NativeHandleActivity.class));

		// dataDir() is the folder that ApkInfo.dataPath names once UpdateActivity has filled
		// ApkInfo.
		File data = dataDir();
		assertEquals("a/one.txt", read(new File(data, "a/one.txt")));
		assertEquals("b/sub/two.txt", read(new File(data, "b/sub/two.txt")));
		assertFalse(new File(data, "a.zip").exists());
		assertFalse(new File(data, "b.zip").exists());
		// The stored version.json must equal the server's answer byte for byte.
		assertEquals(json, read(new File(data, "version.json")));
	}

	@Test
	public void aWrongMd5DownloadsAgainUpToRetryCountThenOffersRetry() throws Exception {
		// Written before the screen starts, so the manager reads retryCount=2.
		write(new File(dataDir(), "config.cfg"), "serverCount=1\nretryCount=2\n");
		zip(new File(root, "res/a.zip"), "a/one.txt");
		answer(String.format("{\"status\":1,\"apkFileInfo\":{\"status\":\"0\",\"version\":\"1.0.0\"},\"resFileInfoArr\":["
				+ file("a.zip", "00000000000000000000000000000000", "2") + "]}", base()));
		startUpdateScreen();
		click(dialogShown(), AlertDialog.BUTTON_POSITIVE);

		waitFor(() -> VersionInfo.IsFailed());
		// retryCount=2 gives one first download plus two more, so three GETs reach /res/a.zip.
		assertEquals(3, count(server, "GET /res/a.zip"));
		AlertDialog retry = dialogShown();
		assertEquals("更新失败，请检查网络后重试", dialogText(retry));
		assertEquals("重试", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Every attempt fails the md5 check, so nothing is unzipped.
		assertFalse(new File(dataDir(), "a/one.txt").exists());
	}

	/**
	 * Builds an answer with only apkFileInfo. The file is fetched from base() + "apk/game.apk",
	 * where the tests put it.
	 */
	private String apkAnswer(boolean force, String md5, String msg) {
		return "{\"status\":1,\"apkFileInfo\":{\"fileName\":\"game.apk\",\"md5\":\"" + md5 + "\",\"status\":\"1\",\"version\":\"2.0.0\","
				+ "\"relativeDir\":\"apk/\",\"sourceUrl\":\"" + base() + "\",\"forceUpdate\":" + force + ",\"msg\":\"" + msg + "\"}}";
	}

	@Test
	public void aForcedApkUpdateDownloadsAndOpensTheInstaller() throws Exception {
		File apk = write(new File(root, "apk/game.apk"), "apk bytes");
		answer(apkAnswer(true, UpdateUtils.getFileMD5(apk), "新版本"));
		startUpdateScreen();
		AlertDialog dialog = dialogShown();
		assertEquals("新版本", dialogText(dialog));
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		Intent[] started = new Intent[1];
		// nextStarted pops the intent, so the lambda keeps the first non-null one in the array for
		// the checks below.
		waitFor(() -> (started[0] = nextStarted()) != null);
		Intent install = started[0];
		assertEquals(VersionInfo.WorkState.DoInstall, VersionInfo.state);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The download is saved as dataDir()/game.apk, and the installer intent points at that
		// file.
		assertEquals(new File(dataDir(), "game.apk").getPath(), install.getData().getPath());
		assertEquals("apk bytes", read(new File(dataDir(), "game.apk")));
	}

	@Test
	public void anApkUpdateThatIsNotForcedOpensTheLink() throws Exception {
		answer(apkAnswer(false, "", "请下载新版本<a>http://download.invalid/game</a>"));
		startUpdateScreen();
		AlertDialog dialog = dialogShown();
		// The dialog shows msg without the <a>…</a> part. Clicking opens the link inside it.
		assertEquals("请下载新版本", dialogText(dialog));
		// Passes only when the negative button's text is empty.
		assertNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().length() > 0 ? "cancel" : null);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent link = nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://download.invalid/game"), link.getData());
	}

	@Test
	public void noNetworkShowsTheSettingsDialogAndReconnectingRetries() throws Exception {
		answer("{\"status\":0}");
		// -1 makes setNetwork clear the active network.
		setNetwork(-1);
		startUpdateScreen();
		AlertDialog dialog = dialogShown();
		assertEquals("网络未连接，请检查网络设置", dialogText(dialog));
		// 1.2 s of real time in which no version check may be sent.
		Thread.sleep(1200);
		assertFalse(received(server, "GET /update"));

		setNetwork(ConnectivityManager.TYPE_WIFI);
		// The broadcast makes the app look at the network again. With wifi back, it goes on to the
		// game.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> started(NativeHandleActivity.class));

		// Afterwards the first dialog's positive button still opens the wireless settings screen.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void switchingFromWifiToMobileAsksBeforeGoingOn() throws Exception {
		zip(new File(root, "res/a.zip"), "a/one.txt");
		answer(String.format("{\"status\":1,\"apkFileInfo\":{\"status\":\"0\",\"version\":\"1.0.0\"},\"resFileInfoArr\":["
				+ file("a.zip", "", "2") + "]}", base()));
		startUpdateScreen();
		// The resource dialog is left unanswered while the network changes.
		dialogShown();

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> "当前为移动网络，继续更新将消耗流量，是否继续？".equals(dialogText(ShadowAlertDialog.getLatestAlertDialog())));
		// The mobile-data question sets pause while it waits for an answer.
		assertTrue(VersionUpdateManager.getInstance().pause);
	}

	@Test
	public void aFailedCheckRetriesWithTheNextServerConfig() throws Exception {
		answer("{\"status\":0}");
		write(new File(dataDir(), "config.cfg"), "serverCount=2\nretryCount=1\n");
		// Server config 0 points at a path the server answers with 404. Config 1 points at the
		// real answer.
		writeUpdateCfg(0, server, "/missing/version.json");
		writeUpdateCfg(1, server, "/update/version.json");
		startUpdateScreen();
		waitFor(() -> started(NativeHandleActivity.class));
		assertTrue(received(server, "GET /missing/version.json"));
		// With retryCount=1, the failed check under config 0 moves the manager on to index 1.
		assertEquals(1, VersionUpdateManager.getConfigIndex());
	}

	@Test
	public void configIndexWrapsToTheFirstServer() throws Exception {
		// Runs first so ApkInfo fills the data path that the config files below are written to.
		startUpdateScreen();
		write(new File(dataDir(), "config.cfg"), "serverCount=2\nretryCount=0\n");
		writeUpdateCfg(0, server, "/zero");
		writeUpdateCfg(1, server, "/one");
		VersionUpdateManager manager = new VersionUpdateManager();
		VersionUpdateManager.selectConfigIndex = 0;
		manager.InitConfig(app());
		String[] expected = { "/zero", "/one", "/zero" };
		for (int i = 0; i < expected.length; i++) {
			manager.SwitchConfig(app(), VersionUpdateManager.selectConfigIndex);
			// With serverCount=2, the expected index runs 0, 1, 0: after the second server the
			// third call wraps back to the first.
			assertEquals(i % 2, VersionUpdateManager.getConfigIndex());
			assertTrue(VersionUpdateManager.updateUrl.endsWith(expected[i]));
		}
	}
}
