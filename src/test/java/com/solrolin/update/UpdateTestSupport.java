package com.solrolin.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solrolin.stubserver.UpdateServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the tests share: the app's static state reset, the network, the stand-in server, files and
 * waiting on the app's threads while the main looper runs.
 */
public class UpdateTestSupport {

	/** Clears what a previous test left in the app's statics, as a new process would. */
	public static void resetApp() throws Exception {
		VersionUpdateManager old = (VersionUpdateManager) staticField(VersionUpdateManager.class, "instance").get(null);
		if (old != null) {
			old.mRun = false;
		}
		staticField(VersionUpdateManager.class, "instance").set(null, null);
		VersionUpdateManager.selectConfigIndex = 0;
		VersionUpdateManager.serverCount = 1;
		VersionUpdateManager.localResVersion = 1;
		VersionUpdateManager.netResVersion = 1;
		VersionInfo.state = VersionInfo.WorkState.Init;
		VersionInfo.headInfo = null;
		ApkInfo.UUid = "-1";
		com.norvofen.union.NorvofenUnity.destroy();
		com.norvofen.union.Norvofen.getInstance().destroy();
		ShadowLog.clear();
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	private static Field staticField(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** type -1: no active network. */
	public static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** As from Android 10: reading the device id or SIM serial throws a SecurityException. */
	public static void refusePhoneState() {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The folder that ApkInfo.dataPath names once an activity has filled ApkInfo. */
	public static File dataDir() {
		return app().getExternalFilesDir(null);
	}

	public static File write(File file, String text) throws IOException {
		return write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	public static File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** A zip holding each name with its own name as text. */
	public static File zip(File file, String... names) throws IOException {
		file.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (String name : names) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	/** A server on a free port and an update_0.cfg under the data path that points at it. */
	public static UpdateServer startServer(File root) throws Exception {
		UpdateServer server = new UpdateServer(0, root);
		writeUpdateCfg(0, server, "/update/version.json");
		return server;
	}

	public static void writeUpdateCfg(int index, UpdateServer server, String updatePath) throws IOException {
		String base = "http://127.0.0.1:" + server.getPort();
		write(new File(dataDir(), "update_" + index + ".cfg"), "updateurl=" + base + updatePath
				+ "\nourcollect=" + base + "/collect/our\ntheircollect=" + base + "/collect/their\nerrorurl=" + base + "/error\n");
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean received(UpdateServer server, String start) {
		synchronized (server.requests) {
			for (String request : server.requests) {
				if (request.startsWith(start)) {
					return true;
				}
			}
		}
		return false;
	}

	public static int count(UpdateServer server, String start) {
		int n = 0;
		synchronized (server.requests) {
			for (String request : server.requests) {
				if (request.startsWith(start)) {
					n++;
				}
			}
		}
		return n;
	}

	/** Messages sent to Unity so far, each as "object.method(message)". */
	public static String unityMessages() {
		StringBuilder out = new StringBuilder();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		for (ShadowLog.LogItem item : logs) {
			out.append(item.msg).append('\n');
		}
		return out.toString();
	}

	/**
	 * Assets holding only the given SDK config, in an APK-like zip the test makes: a context
	 * reading these sees another assets/norvofen.properties.
	 */
	public static AssetManager sdkConfigAssets(String properties) throws Exception {
		File apk = new File(app().getCacheDir(), "config" + System.nanoTime() + ".apk");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
		out.putNextEntry(new ZipEntry("assets/norvofen.properties"));
		out.write(properties.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
		out.close();
		AssetManager assets = AssetManager.class.newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		return assets;
	}

	/** An activity whose own and application context read the SDK config that the test gives. */
	public static class ConfiguredActivity extends android.app.Activity {
		public static AssetManager assets;

		@Override
		public AssetManager getAssets() {
			return assets;
		}

		@Override
		public Context getApplicationContext() {
			return this;
		}
	}
}
