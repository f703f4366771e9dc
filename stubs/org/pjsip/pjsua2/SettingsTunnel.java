// Stand-in for the native tunnel library of pjsua2, which can't be had here: each call logs what it was given.
package org.pjsip.pjsua2;

import android.util.Log;

public class SettingsTunnel {
	private static final String TAG = "SettingsTunnel";

	public static void setCallerId(String callerId) {
		Log.i(TAG, "setCallerId " + callerId);
	}

	public static void setLoudnessValue(double mic, double speaker) {
		Log.i(TAG, "setLoudnessValue " + mic + " " + speaker);
	}

	public static void setJitterAnalysis(int enabled) {
		Log.i(TAG, "setJitterAnalysis " + enabled);
	}
}
