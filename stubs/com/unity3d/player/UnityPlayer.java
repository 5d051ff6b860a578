package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's message bridge: each message to a Unity object is logged under
 * the tag "UnityPlayer" as "object.method(message)".
 */
public class UnityPlayer {
	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("UnityPlayer", object + "." + method + "(" + message + ")");
	}
}
