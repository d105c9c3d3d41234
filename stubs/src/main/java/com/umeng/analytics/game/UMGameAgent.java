// Stand-in for the analytics SDK's game levels (analytics is not rebuilt): logs what it gets.
package com.umeng.analytics.game;

import android.util.Log;

public class UMGameAgent {
	static final String TAG = "UMGameAgent";

	public static void startLevel(String level) {
		Log.i(TAG, "startLevel " + level);
	}

	public static void finishLevel(String level) {
		Log.i(TAG, "finishLevel " + level);
	}

	public static void failLevel(String level) {
		Log.i(TAG, "failLevel " + level);
	}
}
