package com.talrania.miscfeature.security;

import com.talrania.cmgcbilling.utils.Unity3DUtils;

public class AppSecurity {
	/**
	 * The package name of the game's activity.
	 */
	public static String getPackageName() {
		// Read from the activity on every call; nothing is kept here.
		return Unity3DUtils.getActivity().getPackageName();
	}
}
