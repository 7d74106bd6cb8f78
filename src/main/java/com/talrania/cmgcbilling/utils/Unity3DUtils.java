/*
 * Looks up Unity's UnityPlayer class once by reflection, when this class loads, and exposes its
 * current activity and its UnitySendMessage call to Java code that is not compiled against Unity.
 * If the lookup fails, the cached handles stay null and each method falls back instead of
 * throwing: messages are only logged, and the activity lookups return null.
 */
package com.talrania.cmgcbilling.utils;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Unity3DUtils {
	protected static String tag = "Unity3DUtils";
	private static Class<?> _unityPlayerClass = null;
	private static Field _unityPlayerActivityField = null;
	private static Method _unitySendMessageMethod = null;
	
	static {
		try {
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			// The field and the method are resolved in the same try block, so a missing field also
			// leaves _unitySendMessageMethod null.
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", 
					String.class,
					String.class,
					String.class);
		}
		catch (java.lang.ClassNotFoundException ex) {
			Log.i("PPP", "could not find UnityPlayer class: " + ex.getMessage());
		}
		catch (java.lang.NoSuchFieldException ex) {
			Log.i("PPP", "could not find currentActivity field: " + ex.getMessage());
		}
		catch (Exception ex) {
			Log.i("PPP", "unkown exception occurred locating UnityPlayer.currentActivity: " + ex.getMessage());
		}
	}
	
	public static void UnitySendMessage(String gameObject, String method, String param) {
		if (_unitySendMessageMethod != null) {
			try {
				// UnitySendMessage is static, so the receiver argument is null.
				_unitySendMessageMethod.invoke(null, gameObject, method, param);
			}
			catch (IllegalArgumentException ex) {
				Log.i("PPP", "could not find UnitySendMessage method: " + ex.getMessage());
			}
			catch (IllegalAccessException ex) {
				Log.i("PPP", "could not find UnitySendMessage method: " + ex.getMessage());
			}
			catch (InvocationTargetException ex) {
				Log.i("PPP", "could not find UnitySendMessage method: " + ex.getMessage());
			}
		}
		else {
			// Without Unity the message is only written to the log, so plain Android runs still
			// show what would have been sent.
			Log.i("PPP", "UnitySendMessage: " + gameObject + ", " + method + ", " + param);
		}
	}
	public static Activity getActivity() {
		if (_unityPlayerActivityField != null) {
			try {
				// currentActivity is a static field, so reflection ignores the object passed to
				// get.
				return (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
			}
			catch (Exception ex) {
				Log.i("PPP", "error getting currentActivity: " + ex.getMessage());
			}
		}
		return null;
	}
	public static View getCurrentFocus_of_UnityPlayerActivity() {
		// Null whenever the Unity activity cannot be resolved, so callers get null rather than an
		// exception.
		Activity activity = getActivity();
		if (activity != null) {
			return activity.getCurrentFocus();
		}
		return null;
	}
}
