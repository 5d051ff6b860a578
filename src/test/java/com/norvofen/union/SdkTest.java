/*
 * Exercises the SDK through both of its forms against the adapter set in the test assets.
 * NorvofenUnity's static calls answer a Unity object, and Norvofen.getInstance() answers a
 * NorvofenListener. Unity answers are read from unityMessages(), one line per message in the form
 * object.method(answer), and lastAnswer parses the JSON in the newest matching line. resetApp runs
 * before and after each test. ConfiguredActivity.assets, filled by sdkConfigAssets, supplies other
 * config text for the tests about unusable settings.
 */
package com.norvofen.union;

import static com.solrolin.update.UpdateTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvofen.union.demo.CoreTestActivity;
import com.norvofen.union.platform.NorvofenAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
	/**
	 * The uuid getUuid gives once the SDK has been destroyed. A live SDK gives another value and
	 * keeps it after READ_PHONE_STATE is refused.
	 */
	private static final String FALLBACK_UUID = "00000000-0000-0000-ffff-000000000000";

	@Before
	public void setUp() throws Exception {
		resetApp();
		// Each test starts with READ_PHONE_STATE granted; refusePhoneState withdraws it where a
		// test checks that the uuid stays the same.
		shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() throws Exception {
		resetApp();
	}

	private static Activity activity() {
		// A plain Activity taken through setup, enough to hand to init and startLogo.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The JSON answer of the last Unity message "object.method(answer)". */
	private static JSONObject lastAnswer(String objectAndMethod) throws Exception {
		String messages = unityMessages();
		// lastIndexOf picks the newest matching message, and the answer runs from just after "("
		// to the first ")\n" after it. Example: "GameObj.pay({\"status\":0})\n" yields
		// {"status":0}.
		int start = messages.lastIndexOf(objectAndMethod + "(");
		assertTrue(messages, start >= 0);
		return new JSONObject(messages.substring(start + objectAndMethod.length() + 1, messages.indexOf(")\n", start)));
	}

	@Test
	public void unityFormAnswersEachCallToTheCallbackObject() throws Exception {
		NorvofenUnity.init(activity(), true, false, "GameObj");
		NorvofenUnity.login();
		// The order uses the brace-wrapped key=value form that NorvofenAdapter.pay(String) splits.
		NorvofenUnity.pay("{MoneyAmount=1000, ProductName=商品名称, AppExt1=备注1}");
		NorvofenUnity.switchAccount();
		NorvofenUnity.logout();
		NorvofenUnity.showToolbar();
		NorvofenUnity.hideToolbar();
		NorvofenUnity.extension("share", "{\"text\":\"hi\"}");
		NorvofenUnity.quit();

		JSONObject pay = lastAnswer("GameObj.pay");
		assertEquals(0, pay.getInt("status"));
		assertEquals("1000", pay.getString("MoneyAmount"));
		assertEquals("商品名称", pay.getString("ProductName"));
		assertEquals("备注1", pay.getString("AppExt1"));
		// The three order fields plus status give 4 keys.
		assertEquals(4, pay.length());
		for (String method : new String[] { "init", "login", "switchAccount", "logout", "showToolbar", "hideToolbar", "quit" }) {
			assertEquals(method, 1, lastAnswer("GameObj." + method).getInt("status"));
		}
		// The extension answer maps the function name to the untouched params string.
		assertEquals("{\"text\":\"hi\"}", lastAnswer("GameObj.extension").getString("share"));
		// lt_appid comes from the test SDK config.
		assertEquals("1001", NorvofenUnity.getConfig(app(), "lt_appid", "x"));
		String uuid = NorvofenUnity.getUuid();
		assertNotEquals(FALLBACK_UUID, uuid);
		refusePhoneState();
		// The uuid is the same after the permission is withdrawn.
		assertEquals(uuid, NorvofenUnity.getUuid());
	}

	@Test
	public void setCommonTurnsTheJsonObjectIntoTheSameMap() throws Exception {
		NorvofenUnity.init(activity(), true, false, "GameObj");
		NorvofenUnity.setCommon("{\"roleId\":\"7\",\"roleName\":\"游戏角色名\",\"level\":5}");
		JSONObject common = lastAnswer("GameObj.setCommon");
		assertEquals("7", common.getString("roleId"));
		assertEquals("游戏角色名", common.getString("roleName"));
		// The number 5 arrives as the string "5", and the answer holds one key more than the three
		// sent.
		assertEquals("5", common.getString("level"));
		assertEquals(4, common.length());

		NorvofenUnity.setCommon("roleId=7");
		// A string that is not JSON sends no setCommon at all, so the count stays at 1.
		assertEquals(1, count(unityMessages(), "GameObj.setCommon("));
	}

	private static int count(String text, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the count.
		// Example: "a(.a(" split on "a(" gives "", ".", "" and so 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void demoButtonsReachLoginPayAndQuit() throws Exception {
		CoreTestActivity demo = Robolectric.buildActivity(CoreTestActivity.class).setup().get();
		// The demo's content view holds one LinearLayout of three buttons.
		LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, layout.getChildCount());
		String[] texts = { "登录", "计费", "退出" };
		String[] methods = { ".login", ".pay", ".quit" };
		for (int i = 0; i < 3; i++) {
			Button button = (Button) layout.getChildAt(i);
			assertEquals(texts[i], button.getText().toString());
			button.performClick();
			// Demo messages have nothing before the dot, so each is looked for at the start of a
			// line.
			assertTrue(unityMessages(), unityMessages().contains("\n" + methods[i] + "("));
		}
		JSONObject pay = lastAnswer(".pay");
		// The demo's order yields 16 keys in the answer.
		assertEquals(16, pay.length());
		assertEquals(0, pay.getInt("status"));
		assertEquals("1000", pay.getString("MoneyAmount"));
		assertEquals("天下归心", pay.getString("LtInstantAlias"));
		assertEquals("备注1", pay.getString("AppExt1"));
	}

	@Test
	public void lifecycleReachesTheAdapterUntilDestroy() throws Exception {
		ActivityController<CoreTestActivity> controller = Robolectric.buildActivity(CoreTestActivity.class).setup();
		// Drives each remaining lifecycle step once so that each hook shows up as a message.
		controller.pause().stop().restart().start().resume().newIntent(new Intent());
		CoreTestActivity demo = controller.get();
		demo.startActivityForResult(new Intent("pick"), 9);
		// receiveResult delivers onActivityResult for the request started just before.
		shadowOf(demo).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
		controller.pause().stop().destroy();
		String messages = unityMessages();
		for (String method : new String[] { "onStart", "onResume", "onPause", "onStop", "onRestart", "onNewIntent",
				"onActivityResult", "onDestroy" }) {
			assertTrue(method, messages.contains("." + method + "("));
		}

		NorvofenUnity.login();
		NorvofenUnity.pay("{MoneyAmount=1}");
		// After destroy, login and pay add no messages and getUuid falls back.
		assertEquals(messages, unityMessages());
		assertEquals(FALLBACK_UUID, NorvofenUnity.getUuid());
	}

	@Test
	public void noAdapterWithoutAUsableConfig() throws Exception {
		// Three unusable configs: no platform_adapter, a class that does not exist, and a class
		// that is not an adapter.
		for (String config : new String[] { "", "platform_adapter=no.such.Adapter\n", "platform_adapter=java.lang.String\n" }) {
			ConfiguredActivity.assets = sdkConfigAssets(config);
			Activity act = Robolectric.buildActivity(ConfiguredActivity.class).setup().get();
			assertNull(config, NorvofenAdapter.create(act));

			NorvofenUnity.init(act, true, false, "GameObj");
			NorvofenUnity.login();
			Norvofen.getInstance().init(act, new Recorder(), true, false);
			Norvofen.getInstance().login();
			// With no adapter, neither form sends anything to Unity.
			assertEquals("", unityMessages());
		}
	}

	/**
	 * Records the order of SDK and logo callbacks; results keeps the last result for each function
	 * name.
	 */
	private static class Recorder implements NorvofenListener, LogoCallBack {
		final List<String> calls = new ArrayList<String>();
		final Map<String, String> results = new HashMap<String, String>();

		public void onCallBack(String funcName, String result) {
			calls.add(funcName);
			results.put(funcName, result);
		}

		public void showLogo(int logoImg, int logoBgcolor) {
			calls.add("showLogo");
		}

		public void endLogo() {
			calls.add("endLogo");
		}
	}

	@Test
	public void javaFormAnswersTheListenerUntilDestroy() throws Exception {
		Recorder listener = new Recorder();
		Norvofen.getInstance().init(activity(), listener, true, false);
		Norvofen.getInstance().login();
		Map<String, String> common = new HashMap<String, String>();
		common.put("roleId", "7");
		Norvofen.getInstance().setCommon(common);
		Map<String, String> order = new HashMap<String, String>();
		order.put("MoneyAmount", "1000");
		order.put("ProductName", "商品名称");
		Norvofen.getInstance().pay(order);
		Norvofen.getInstance().quit();
		// Each call is answered once, in call order.
		assertEquals(java.util.Arrays.asList("init", "login", "setCommon", "pay", "quit"), listener.calls);
		JSONObject pay = new JSONObject(listener.results.get("pay"));
		assertEquals(0, pay.getInt("status"));
		assertEquals("商品名称", pay.getString("ProductName"));
		// A missing key returns the given default.
		assertEquals("x", Norvofen.getInstance().getConfig(app(), "no_such_key", "x"));
		String uuid = Norvofen.getInstance().getUuid();
		assertNotEquals(FALLBACK_UUID, uuid);
		refusePhoneState();
		assertEquals(uuid, Norvofen.getInstance().getUuid());

		Norvofen.getInstance().destroy();
		Norvofen.getInstance().login();
		// destroy reports onDestroy, and a login afterwards is not forwarded.
		assertEquals("onDestroy", listener.calls.get(listener.calls.size() - 1));
		assertEquals(FALLBACK_UUID, Norvofen.getInstance().getUuid());
	}

	@Test
	public void startLogoShowsTheConfiguredLogoOrEndsAtOnce() throws Exception {
		Recorder logo = new Recorder();
		Norvofen.getInstance().startLogo(activity(), logo);
		// The configured logo shows at once and ends after 2000 ms of looper time: 1999 ms is not
		// enough, and one more ms is.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertEquals(java.util.Arrays.asList("showLogo"), logo.calls);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(java.util.Arrays.asList("showLogo", "endLogo"), logo.calls);

		// "#1e3a5g" holds a letter that is not a hex digit, so the logo is skipped and only
		// endLogo runs, at once.
		ConfiguredActivity.assets = sdkConfigAssets("platform_logo_img=logo.png\nplatform_logo_bgcolor=#1e3a5g\n");
		Recorder bad = new Recorder();
		Norvofen.getInstance().startLogo(Robolectric.buildActivity(ConfiguredActivity.class).setup().get(), bad);
		assertEquals(java.util.Arrays.asList("endLogo"), bad.calls);
	}
}
