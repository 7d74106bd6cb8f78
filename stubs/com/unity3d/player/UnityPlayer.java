package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (Unity is not rebuilt): the game's activity, and the messages
 * the plug-in sends to the game, printed and kept for the tests.
 */
public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new ArrayList<String>();

	/**
	 * Unlike Unity, which delivers this to a method on the named game object, this stub only
	 * prints and records it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String param) {
		String message = gameObject + "." + method + "(" + param + ")";
		System.out.println(message);
		messages.add(message);
	}
}
