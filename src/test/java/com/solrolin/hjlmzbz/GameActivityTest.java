/*
 * Drives NativeHandleActivity, the activity whose methods Unity calls, through Robolectric. It
 * covers the SDK and push start in onCreate, the helper methods Unity calls, the permission
 * request, the avatar flow into UserAvatarActivity, and ToolsUtils checks. Each test runs with
 * Locale.CHINA as the default, restored afterwards, and with resetApp before and after. Files are
 * checked under dataDir() and the app cache, and Unity messages through unityMessages().
 */
package com.solrolin.hjlmzbz;

import static com.solrolin.update.UpdateTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.solrolin.utils.ToolsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * Default locale from before the test, put back in tearDown because Locale.setDefault changes
	 * it for the whole JVM.
	 */
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		resetApp();
		locale = Locale.getDefault();
		// Locale.CHINA makes getPhoneInfo end with country=CN&language=zh.
		Locale.setDefault(Locale.CHINA);
	}

	@After
	public void tearDown() throws Exception {
		Locale.setDefault(locale);
		resetApp();
	}

	private static NativeHandleActivity game() {
		// Each call builds and sets up a new activity, so onCreate runs again.
		return Robolectric.buildActivity(NativeHandleActivity.class).setup().get();
	}

	private static String pushLog() {
		// The first message logged under the PushManager tag.
		return ShadowLog.getLogsForTag("PushManager").get(0).msg;
	}

	@Test
	public void onCreateStartsPushAndInitialisesTheSdk() throws Exception {
		game();
		// Without a key file in the data dir, push starts with the key shown, and the SDK's first
		// answer goes to AndroidCallBack.init.
		assertEquals("startWork 0 0000000000000000000000000", pushLog());
		assertTrue(unityMessages().startsWith("AndroidCallBack.init("));

		// Once baidpush.txt in the data dir holds a key, a new launch uses that key instead.
		write(new File(dataDir(), "baidpush.txt"), "key=fromDataPath\n");
		// Clearing the log makes get(0) read the second launch's message.
		ShadowLog.clear();
		game();
		assertEquals("startWork 0 fromDataPath", pushLog());
	}

	@Test
	public void methodsThatUnityCalls() throws Exception {
		NativeHandleActivity game = game();
		// The phone info ends with the network state and the China locale.
		assertTrue(game.getPhoneInfo(), game.getPhoneInfo().endsWith("&netState=WIFI&country=CN&language=zh"));

		game.write2ExternalStorage("account-1");
		game.write2ExternalStorage("account-2");
		// The later write replaces the earlier one.
		assertEquals("account-2", game.getUserAccount());

		assertTrue(game.isExistInAssets("config.cfg"));
		assertFalse(game.isExistInAssets("no_such.txt"));
		assertEquals("1", game.loadAssetsText("ResVersion.txt"));
		assertArrayEquals("1".getBytes(), game.loadAssetsData("ResVersion.txt"));
		// A missing asset gives null text, and isExistInAssets gives false for it.
		assertNull(game.loadAssetsText("no_such.txt"));

		assertEquals("com/solrolin/hjlmzbz/NativeHandleActivity", NativeHandleActivity.getJniCallPath());
		// The library path is the data dir plus /AssemblyDll/ with a trailing slash, while
		// getPersistentDataPath is the data dir without one.
		assertEquals(dataDir().getPath() + "/AssemblyDll/", NativeHandleActivity.getDllLibPath());
		assertEquals(dataDir().getPath(), game.getPersistentDataPath());

		ShadowActivity shadow = shadowOf(game);
		// An empty URL starts nothing; a real URL starts a view intent with that URL as data.
		game.jumpUrl("");
		assertNull(shadow.getNextStartedActivity());
		game.jumpUrl("http://download.invalid/page");
		assertEquals(Uri.parse("http://download.invalid/page"), shadow.getNextStartedActivity().getData());

		game.netWorkSetting();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadow.getNextStartedActivity().getAction());

		// InstallApk starts the installer intent for the path and finishes the game activity.
		game.InstallApk("/sdcard/game.apk");
		Intent install = shadow.getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("/sdcard/game.apk", install.getData().getPath());
		assertTrue(game.isFinishing());
	}

	@Test
	public void requestPermissionsAsksOnlyForThoseNotGranted() {
		// Read access is granted and write is not, so the request holds only
		// WRITE_EXTERNAL_STORAGE, with request code 0x141.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		NativeHandleActivity game = game();
		game.requestPermissions();
		ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		assertEquals(0x141, request.requestCode);

		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		NativeHandleActivity granted = game();
		granted.requestPermissions();
		// With both permissions granted, no request is made.
		assertNull(shadowOf(granted).getLastRequestedPermission());
	}

	private static UserAvatarActivity avatarFromGame() {
		NativeHandleActivity game = game();
		// SettingAvaterFormMobile starts UserAvatarActivity with an explicit intent; building the
		// activity from that intent hands its extras to onCreate.
		game.SettingAvaterFormMobile("Player", "OnAvatar", "avatar/me.png");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(UserAvatarActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UserAvatarActivity.class, intent).setup().get();
	}

	private static void choose(int item) {
		// Clicks an item of the newest alert dialog: 0 camera, 1 gallery, 2 cancel.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void aPickedPictureIsSavedAndUnityIsTold() throws Exception {
		UserAvatarActivity avatar = avatarFromGame();
		choose(1);
		ShadowActivity.IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(CommonUtil.ENUM_RESULT.eResult_Picture.ordinal(), pick.requestCode);

		// The picked file holds four known bytes so that the saved copy can be compared exactly.
		File picture = write(new File(app().getCacheDir(), "picked.png"), new byte[] { 1, 2, 3, 4 });
		shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(new File(dataDir(), "avatar/me.png").toPath()));
		// The regex removes every line before the last one starting with Player, so the check
		// covers only that last avatar message and nothing may follow it.
		assertEquals("Player.OnAvatar(eResult_Success)\n", unityMessages().replaceAll("(?s)^.*\n(?=Player)", ""));
		assertTrue(avatar.isFinishing());
	}

	@Test
	public void avatarCameraCancelAndFailure() throws Exception {
		NativeHandleActivity game = game();
		// A null object name starts no avatar activity.
		game.SettingAvaterFormMobile(null, "OnAvatar", "me.png");
		assertNull(shadowOf(game).getNextStartedActivity());

		UserAvatarActivity camera = avatarFromGame();
		choose(0);
		ShadowActivity.IntentForResult shot = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		assertEquals(CommonUtil.ENUM_RESULT.eResult_Camera.ordinal(), shot.requestCode);
		// The camera result carries a 4x4 bitmap under "data", which is saved as a non-empty PNG.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, photo);
		assertTrue(new File(dataDir(), "avatar/me.png").length() > 0);
		assertTrue(unityMessages().endsWith("Player.OnAvatar(eResult_Success)\n"));

		UserAvatarActivity cancel = avatarFromGame();
		choose(2);
		assertTrue(unityMessages().endsWith("Player.OnAvatar(eResult_Cancel)\n"));
		assertTrue(cancel.isFinishing());

		UserAvatarActivity back = avatarFromGame();
		choose(1);
		// A cancelled pick reports eResult_Cancel.
		shadowOf(back).receiveResult(shadowOf(back).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(unityMessages().endsWith("Player.OnAvatar(eResult_Cancel)\n"));

		UserAvatarActivity broken = avatarFromGame();
		choose(1);
		// A picked URI whose file does not exist makes the copy fail, which reports
		// eResult_Failed.
		shadowOf(broken).receiveResult(shadowOf(broken).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "gone.png"))));
		assertTrue(unityMessages().endsWith("Player.OnAvatar(eResult_Failed)\n"));
	}

	@Test
	public void toolsUtilsPingPermissionAndNetwork() throws Exception {
		String ping = ToolsUtils.StartPing("127.0.0.1", 1);
		// The ping output names the host and ends with the command's success line.
		assertTrue(ping, ping.contains("127.0.0.1") && ping.endsWith("exec cmd success:ping -c 1 127.0.0.1\n"));

		// INTERNET is granted to the app and SEND_SMS is not.
		assertTrue(ToolsUtils.checkPermission(app(), Manifest.permission.INTERNET));
		assertFalse(ToolsUtils.checkPermission(app(), Manifest.permission.SEND_SMS));

		// A game activity is built before the ToolsUtils network checks, which take no context.
		game();
		// Type -1 gives INVALID, Wi-Fi and mobile give their names, and Ethernet gives UNKNOW.
		int[] types = { -1, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET };
		String[] answers = { "INVALID", "WIFI", "MOBILE", "UNKNOW" };
		for (int i = 0; i < types.length; i++) {
			setNetwork(types[i]);
			assertEquals(answers[i], ToolsUtils.getNetStauts());
		}
	}
}
