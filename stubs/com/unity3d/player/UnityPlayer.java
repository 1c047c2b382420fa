/*
 * Stand-in for Unity's player (the Unity engine is not rebuilt): the game's activity, which the
 * game sets, and the messages sent to its game objects, shown in the log.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
