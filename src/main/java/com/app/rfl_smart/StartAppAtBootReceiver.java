/*
 * Launches the main activity once the device finishes booting, but only when the autostart
 * preference is on; it defaults to false.
 */
package com.app.rfl_smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartAppAtBootReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autoStart = prefs.getBoolean("pref_key_autostart", false);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			if (autoStart)
			{
				Intent in = new Intent(context, MainActivity.class);
				// A new task flag is needed because the start comes from a receiver context, not
				// an activity.
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(in);
			}
		}
	}

}
