/*
 * Sets up the main screen and registers the stored account. onCreate keeps the application context
 * and default preferences in public static fields, installs a main-thread handler, starts MyLogger
 * as OmLogger's logger, reads the Tor SOCKS port, and then calls getRegistered. getRegistered and
 * updateRegistrationStatus are static and read mPrefs and regStatusView, so they need onCreate to
 * have run first.
 */
package com.app.rfl_smart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import opt.log.OmLogger;

import org.pjsip.pjsua2.Account;

public class MainActivity extends Activity {
	public static final int LOG_LEVEL = Log.VERBOSE;
	public static Handler handler_;
	public static String lastRegStatus = "";
	public static int torSocksPort;
	public static boolean torConnected = false;
	public static Context conProv;
	public static SharedPreferences mPrefs;
	private static TextView regStatusView;
	/**
	 * One Account for every MainActivity instance; each getRegistered call creates it again with
	 * the credentials stored at that moment.
	 */
	private static final Account account = new Account();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		conProv = getApplicationContext();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Message code 0 finishes the activity and any other code is ignored; each onCreate
		// replaces handler_, so the message reaches the newest activity.
		handler_ = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					finish();
				}
			}
		};

		MyLogger myLogger = new MyLogger();
		OmLogger.setLogger(myLogger);
		OmLogger.setLogLevel(LOG_LEVEL);
		myLogger.start();

		// The default "9050" applies only when nothing is stored; a stored value that is not a
		// number makes parseInt throw.
		torSocksPort = Integer.parseInt(mPrefs.getString("storeTorPort", "9050"));

		regStatusView = findViewById(R.id.reg_status);
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			}
		});
		// This runs after regStatusView is found, so the label shows the result at once.
		getRegistered();
	}

	public static void updateRegistrationStatus() {
		// Before the first onCreate there is no view, and only lastRegStatus keeps the status.
		if (regStatusView != null) {
			regStatusView.setText(lastRegStatus);
		}
	}

	public static void getRegistered() {
		account.create(mPrefs.getString("pref_key_username", ""), mPrefs.getString("pref_key_password", ""));
		lastRegStatus = account.isRegistered() ? "Registered" : "Not registered";
		updateRegistrationStatus();
	}
}
