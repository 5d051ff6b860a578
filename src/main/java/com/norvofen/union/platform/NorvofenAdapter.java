/*
 * Defines the channel adapter contract and its reflective factory. create reads platform_adapter
 * through PropertyUtil and instantiates that class through its no-argument constructor. The
 * string-taking init, setCommon and pay are Unity-facing forms. They turn a callback object name,
 * a JSON object string or a brace-wrapped key=value list into the listener or map that the
 * abstract methods take. Subclasses therefore implement only the listener and map forms plus the
 * lifecycle hooks.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.norvofen.union.NorvofenListener;
import com.norvofen.union.util.PropertyUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the channel adapters. The class is named in the SDK config under platform_adapter.
 */
public abstract class NorvofenAdapter {

	private static final String TAG = "NorvofenAdapter";

	/**
	 * 创建配置中platform_adapter指定的适配器，未配置或无法创建时返回null
	 */
	public static NorvofenAdapter create(Context context) {
		// A missing key, an empty value and an unreadable config all end as "" here, since
		// PropertyUtil falls back to the default.
		String className = PropertyUtil.getConfig(context, "platform_adapter", "");
		if ("".equals(className)) {
			Log.e(TAG, "未配置platform_adapter");
			return null;
		}
		try {
			// Any failure is logged and gives null. This includes a class that is not a
			// NorvofenAdapter, where the cast throws ClassCastException, and a class without an
			// accessible no-argument constructor.
			return (NorvofenAdapter) Class.forName(className).newInstance();
		} catch (Exception e) {
			Log.e(TAG, "创建适配器失败: " + className + " " + e);
			return null;
		}
	}

	/**
	 * Unity形式的初始化：每个回调发给Unity对象unityCallbackName，方法名为funcName
	 */
	public void init(Activity act, boolean isFullScreen, boolean isLandScape, final String unityCallbackName) {
		// Each result becomes UnitySendMessage(unityCallbackName, funcName, result): the callback
		// name is the Unity object and each function name is a method on it.
		init(act, new NorvofenListener() {
			@Override
			public void onCallBack(String funcName, String result) {
				UnityPlayer.UnitySendMessage(unityCallbackName, funcName, result);
			}
		}, isFullScreen, isLandScape);
	}

	/**
	 * @param jsonStr JSON对象串，如 {"roleId":"1","roleName":"name"}
	 */
	public void setCommon(String jsonStr) {
		Map<String, String> common = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(jsonStr);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns non-string values into text, so {"level":5} stores "5".
				common.put(key, json.getString(key));
			}
		} catch (Exception e) {
			Log.e(TAG, "setCommon参数错误: " + jsonStr);
			// Malformed JSON is logged and setCommon(Map) is not called at all, so the adapter
			// never sees a partial map.
			return;
		}
		setCommon(common);
	}

	/**
	 * @param para 参数串，如 {MoneyAmount=1000, ProductName=商品名称}
	 */
	public void pay(String para) {
		Map<String, String> orderInfo = new HashMap<String, String>();
		// After trimming, one leading "{" and one trailing "}" are removed. Example:
		// "{MoneyAmount=1000, ProductName=x}" becomes "MoneyAmount=1000, ProductName=x". That is
		// split on commas into two pairs, and each pair is cut at its first "=" and trimmed to
		// MoneyAmount→1000 and ProductName→x.
		String body = para.trim().replaceFirst("^\\{", "").replaceFirst("\\}$", "");
		for (String pair : body.split(",")) {
			int index = pair.indexOf('=');
			// Pieces without "=" or starting with "=" are skipped. A value keeps any later "=", a
			// value containing a comma is cut at the comma, and a repeated key keeps its last
			// value.
			if (index > 0) {
				orderInfo.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
			}
		}
		pay(orderInfo);
	}

	public abstract void init(Activity act, NorvofenListener listener, boolean isFullScreen, boolean isLandScape);

	public abstract void login();

	public abstract void setCommon(Map<String, String> common);

	public abstract void switchAccount();

	public abstract void logout();

	public abstract void quit();

	public abstract void pay(Map<String, String> orderInfo);

	public abstract void onStart();

	public abstract void onRestart();

	public abstract void onResume(Activity act);

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onDestroy();

	public abstract void onNewIntent(Intent intent);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onConfigurationChanged(Configuration newConfig);

	public abstract void showToolbar();

	public abstract void hideToolbar();

	public abstract void extension(String funcName, String paramsJson);
}
