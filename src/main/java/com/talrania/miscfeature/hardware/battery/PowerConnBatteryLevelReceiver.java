package com.talrania.miscfeature.hardware.battery;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Keeps what the last ACTION_BATTERY_CHANGED intent said, for Unity to read after
 * refreshBatteryInfoFinished.
 */
public class PowerConnBatteryLevelReceiver {
	/**
	 * Before any refresh the getters give 0%, not low, unplugged and unknown status.
	 */
	private static float _batteryPercent = 0f;
	private static boolean _batteryLow = false;
	private static int _chargingType = 0;
	private static int _status = BatteryManager.BATTERY_STATUS_UNKNOWN;

	/**
	 * A null intent (no battery broadcast yet) leaves the kept values as they were.
	 */
	public static void refreshBatteryInfo(Context context, Intent batteryStatus) {
		if (batteryStatus == null) {
			Log.i("PPP", "no battery status to refresh from");
			return;
		}
		// An extra missing from a non-null intent resets its value to the default here; only a
		// null intent keeps the old values.
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Float division: level 30 of scale 200 gives 15.0. With no scale extra, the default of
		// 100 makes the level itself the percent.
		_batteryPercent = level * 100f / scale;
		_batteryLow = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
		_chargingType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		_status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
	}

	public static float getBatteryPercent() { return _batteryPercent; }
	public static boolean isBatteryLow() { return _batteryLow; }
	/** 0 on battery, else BatteryManager.BATTERY_PLUGGED_AC, _USB or _WIRELESS. */
	public static int getBatteryChargingType() { return _chargingType; }
	/** One of BatteryManager.BATTERY_STATUS_*. */
	public static int getBatteryStatus() { return _status; }
}
