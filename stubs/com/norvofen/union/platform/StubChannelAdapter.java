/*
 * Answers each call at once through the listener saved by init, as JSON with a status field. Every
 * call gives status 1 except pay, which gives 0 with the order's own values. Before init, no
 * answer is sent.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.norvofen.union.NorvofenListener;

import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the channel's sign-in and billing SDK. Each call is answered through the listener
 * given to init, as {"status":..., ...}. There is no real account or payment behind it: login
 * answers a local guest, and pay always answers unpaid (status 0) with the order's own values.
 */
public class StubChannelAdapter extends NorvofenAdapter {

	private NorvofenListener mListener;

	private void answer(String funcName, int status, Map<String, String> values) {
		if (mListener == null) {
			return;
		}
		JSONObject result = values == null ? new JSONObject() : new JSONObject(values);
		try {
			result.put("status", status);
		} catch (Exception e) {
		}
		mListener.onCallBack(funcName, result.toString());
	}

	@Override
	public void init(Activity act, NorvofenListener listener, boolean isFullScreen, boolean isLandScape) {
		mListener = listener;
		answer("init", 1, null);
	}

	@Override
	public void login() {
		answer("login", 1, java.util.Collections.singletonMap("uid", "guest"));
	}

	@Override
	public void setCommon(Map<String, String> common) {
		answer("setCommon", 1, common);
	}

	@Override
	public void switchAccount() {
		answer("switchAccount", 1, null);
	}

	@Override
	public void logout() {
		answer("logout", 1, null);
	}

	@Override
	public void quit() {
		answer("quit", 1, null);
	}

	@Override
	public void pay(Map<String, String> orderInfo) {
		answer("pay", 0, orderInfo);
	}

	@Override
	public void onStart() {
		answer("onStart", 1, null);
	}

	@Override
	public void onRestart() {
		answer("onRestart", 1, null);
	}

	@Override
	public void onResume(Activity act) {
		answer("onResume", 1, null);
	}

	@Override
	public void onPause() {
		answer("onPause", 1, null);
	}

	@Override
	public void onStop() {
		answer("onStop", 1, null);
	}

	@Override
	public void onDestroy() {
		answer("onDestroy", 1, null);
	}

	@Override
	public void onNewIntent(Intent intent) {
		answer("onNewIntent", 1, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		answer("onActivityResult", 1, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		answer("onConfigurationChanged", 1, null);
	}

	@Override
	public void showToolbar() {
		answer("showToolbar", 1, null);
	}

	@Override
	public void hideToolbar() {
		answer("hideToolbar", 1, null);
	}

	@Override
	public void extension(String funcName, String paramsJson) {
		answer("extension", 1, java.util.Collections.singletonMap(funcName, paramsJson));
	}
}
