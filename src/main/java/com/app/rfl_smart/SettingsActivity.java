/*
 * Preference screen for account, server, audio and call settings, with a toolbar added above the
 * list. While the activity is resumed, edits arrive through onSharedPreferenceChanged, which
 * refreshes summaries, pushes the caller ID to SettingsTunnel and sets flags for what must happen
 * on exit. The back key and toolbar arrow close the screen only after validate passes. onDestroy
 * then either asks MainActivity's handler to quit after an opcode change, or applies loudness and
 * jitter settings, re-registers if credentials changed and fires an HTTP login whose session id is
 * saved into preferences.
 */
package com.app.rfl_smart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Transport_Type;

import java.io.IOException;

import opt.log.OmLogger;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.pjsip.pjsua2.SettingsTunnel;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Set once a non-empty opcode is saved; onDestroy then sends the quit message instead of
	 * applying settings and logging in.
	 */
	public boolean opcodeChange;
	/**
	 * Static so LoginAsyncTask can store the session id after its request finishes; it is assigned
	 * in onCreate, so it stays null until the first screen is created.
	 */
	static public SharedPreferences sharedpreferences;
	/**
	 * Static flag raised when username or password changes and cleared in onDestroy once
	 * re-registration has been requested.
	 */
	static boolean callGetRegistered=false;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		// The list view's third ancestor is taken as the LinearLayout hosting the screen, so the
		// toolbar can sit above the list; this relies on the framework layout nesting the list
		// exactly that deep.
		LinearLayout root = (LinearLayout)findViewById(android.R.id.list).getParent().getParent().getParent();
		if(root != null){
			Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferences_toolbar, root, false);
			root.addView(bar, 0); // insert at top

			bar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Back navigation from the toolbar keeps the user here while username or
					// password is invalid; validate shows the reason in a toast.
					if(validate())
					{
						finish();
					}


				}
			});


			bar.setTitle(getTitle());
			bar.setTitleTextColor(Color.WHITE);
		}

		// Summaries are filled once here; later edits are reflected through
		// onSharedPreferenceChanged.
		initSummary(getPreferenceScreen());
		initCursorPosition(getPreferenceScreen());

		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);

	}
	/**
	 * Walks groups recursively and gives each text preference a click handler that puts the cursor
	 * after the existing text, e.g. stored "1234" leaves the caret at position 4.
	 */
	private void initCursorPosition(Preference p) {
		if (p instanceof PreferenceGroup) {
			PreferenceGroup pGrp = (PreferenceGroup) p;
			for (int i = 0; i < pGrp.getPreferenceCount(); i++) initCursorPosition(pGrp.getPreference(i));
		} else {
			if (p instanceof EditTextPreference) {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						EditTextPreference editTextPreference = (EditTextPreference) preference;
						if (null != editTextPreference.getText()) {
							editTextPreference.getEditText().setSelection(editTextPreference.getText().length());
						}
						return true;
					}
				});
			}
		}
	}
	@Override @SuppressWarnings("WeakerAccess") public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// A failure in any step is caught and ignored, which also skips the summary refresh at the
		// end.
		try
		{
			// Only a non-empty opcode triggers the exit prompt; clearing the field does not.
			if("pref_key_opcode".equals(key) && !TextUtils.isEmpty(sharedPreferences.getString("pref_key_opcode", "")))
			{
				opcodeChange = true;
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage("Opcode has changed. Please click YES to exit the app ");
				// YES sends message 0 to MainActivity's handler; the dialog cannot be dismissed by
				// back or outside touches, so that button is the only way out.
				alertDialog.setButton("YES", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Message.obtain(MainActivity.handler_, 0).sendToTarget();
					}
				});
				alertDialog.show();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
			}


			// Credential changes only set a flag; registration itself is redone in onDestroy.
			if ("pref_key_username".equals(key) || "pref_key_password".equals(key))
			{
				callGetRegistered = true;

			}
			if("pref_key_callerid".equals(key))
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				String callerid= sharedPreferences.getString("pref_key_callerid", "");

				// An empty caller ID falls back to the username, e.g. username 1001 with no caller
				// ID sends 1001.
				if(callerid== null || callerid.equals(""))
				{
					SettingsTunnel.setCallerId(sharedPreferences.getString("pref_key_username", ""));

				}


				else
					SettingsTunnel.setCallerId(callerid);


			}
			// findPreference returns null for keys not on this screen, and updatePrefSummary then
			// does nothing because neither instanceof test matches.
			updatePrefSummary(findPreference(key));
		}
		catch(Exception e)
		{

		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		OmLogger.logger.info("Inside Settttttttttdjfgvjb");
		// A touch outside the window closes the screen without calling validate.
		if(MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			OmLogger.logger.info("Inside Settttttttttdjfgvjbfvjbjbttttt");
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}
	@Override @SuppressWarnings("deprecation") protected void onResume()
	{
		super.onResume();
		// Because the listener is attached only between onResume and onPause, changes made while
		// paused are not handled here.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override @SuppressWarnings("deprecation") protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Recurses through groups so every leaf preference gets its summary set.
	 */
	@SuppressWarnings("deprecation") private void initSummary(Preference p)
	{
		if (p instanceof PreferenceGroup)
		{
			PreferenceGroup pGrp = (PreferenceGroup) p;
			for (int i = 0; i < pGrp.getPreferenceCount(); ++i)
			{
				initSummary(pGrp.getPreference(i));
			}
		}
		else
		{
			updatePrefSummary(p);
		}

	}

	@SuppressWarnings("deprecation") private void updatePrefSummary(Preference p)
	{

		if (p instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) p;
			// List preferences show the chosen entry label rather than the stored value.
			p.setSummary(listPref.getEntry());
		}
		if (p instanceof EditTextPreference)
		{
			EditTextPreference editTextPref = (EditTextPreference) p;
			// Titles containing "assword" get a fixed mask so the stored text never shows; titles
			// containing "IVR" keep the summary from the XML; every other text field shows its
			// current value.
			if(p.getTitle().toString().contains("assword"))
			{
				p.setSummary("******");
			}
			else
			{
				if(p.getTitle().toString().contains("IVR"))
				{
					// IVR entries keep their summary unchanged

				}
				else
				{
					p.setSummary(editTextPref.getText());
				}

			}
		}

	}

	@Override protected void onDestroy()
	{
		// After an opcode change only the quit message is sent; audio, jitter, registration and
		// login are all skipped.
		if (opcodeChange)
		{
			Message.obtain(MainActivity.handler_, 0).sendToTarget();
		}
		else
		{

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

					// Stored slider levels are converted to gain factors through getAudioLevel.
					double LoudMic = getAudioLevel(this, "pref_key_mic_level");
					double LoudSpeak = getAudioLevel(this, "pref_key_speaker_level");
					OmLogger.logger.info("LoudMic=  " + LoudMic);
					OmLogger.logger.info("LoudSpeak=  " + LoudSpeak);
					// Loudness is pushed only when provisioning info exists and
					// IncomingInformation.isBsEnabled is true.
					if(Transport_Type.provInfo != null)
					{
						if(IncomingInformation.isBsEnabled)
						SettingsTunnel.setLoudnessValue(LoudMic, LoudSpeak);
					}

			// The debug checkbox becomes 1 or 0 for jitter analysis.
			int devanalysis = prefs.getBoolean("pref_key_debug", false)? 1 : 0;
			SettingsTunnel.setJitterAnalysis(devanalysis);
			// Runs only when username or password was edited since the last exit.
			if(callGetRegistered)
			{
				MainActivity.lastRegStatus = " ";
				MainActivity.updateRegistrationStatus();
				MainActivity.getRegistered();
			}
			callGetRegistered = false;
			String username = urlGenerator();
			// The login runs on every normal exit, even when nothing changed; its reply is handled
			// in LoginAsyncTask.onPostExecute.
			new LoginAsyncTask().execute(username);

		}
		super.onDestroy();
	}
	/**
	 * Checks run in order and stop at the first failure, each with its own toast. Values are
	 * trimmed first, so " bob " passes as "bob" while "bo b" fails the space check.
	 */
	public boolean  validate()
	{
		String userName = getPreferenceScreen().getSharedPreferences().getString("pref_key_username", "").trim() ;
		String password = getPreferenceScreen().getSharedPreferences().getString("pref_key_password", "").trim();
		String Opcode = getPreferenceScreen().getSharedPreferences().getString("pref_key_opcode", "").trim();
		if(TextUtils.isEmpty(userName))
		{
			Toast.makeText(getApplicationContext(),"Username can't be empty", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if(userName.contains(" ")){
			Toast.makeText(getApplicationContext(),"Space not allowed in Username", Toast.LENGTH_SHORT).show();
			return false;

		}
		else if(TextUtils.isEmpty(password)){
			Toast.makeText(getApplicationContext(),"Password can't be empty", Toast.LENGTH_SHORT).show();
			return false;

		}
		else if(password.contains(" ")){
			Toast.makeText(getApplicationContext(),"Space not allowed in Password", Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		if (validate())
		{
			super.onBackPressed();

		}
	}

	/**
	 * Builds the login URL with the credentials in the query string, percent-encoded by
	 * Uri.encode, e.g. user "a@b" becomes "a%40b"; the server falls back to the default shown when
	 * the preference is unset.
	 */
	public String urlGenerator()
	{


		String userName = getPreferenceScreen().getSharedPreferences().getString("pref_key_username", "").trim() ;
		String password = getPreferenceScreen().getSharedPreferences().getString("pref_key_password", "").trim();
		String server = getPreferenceScreen().getSharedPreferences().getString("pref_key_server", "203.0.113.10:8080").trim();
		Log.e("Meera"," user  =  "+userName);
		String url="http://"+server+"/SubscriberServlet?actionId=userLoginAsJSON&subscriberId="+Uri.encode(userName)+"&subscriberPwd="+Uri.encode(password)+"&url=http://"+server+"/";
		return url;
	}

	/**
	 * Sends the login request off the main thread and handles the JSON reply on it. Content and
	 * Error are written in doInBackground and read in onPostExecute, which AsyncTask runs in that
	 * order.
	 */
	public class LoginAsyncTask extends AsyncTask<String, Void, Void>
	{
		private final HttpClient Client = new DefaultHttpClient();
		private String Content;
		private String Error = null;
		@Override
		protected void onPreExecute()
		{
		}

		// Call after onPreExecute method
		@Override
		protected Void doInBackground(String... urls)
		{

			/************ Make Post Call To Web Server ***********/

			// Send data
			try
			{

				// Defined URL  where to send data
				HttpPost request = new HttpPost(urls[0]);

				// for JSON Response .
				BasicResponseHandler responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string for status codes below 300 and
				// throws for the rest, which lands in the catch blocks below.
				Content = Client.execute(request, responseHandler);

			}
			catch(ClientProtocolException e)
			{
				// Each failure keeps only the exception message for the toast in onPostExecute.
				Error = e.getMessage();
			}
			catch(IOException e)
			{
				Error = e.getMessage();
			}
			catch(Exception e)
			{
				Error = e.getMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// NOTE: You can call UI Element here.

			if (Error != null) {
				Log.e("Meera","Error "+Error);
				Toast.makeText(SettingsActivity.this, Error.trim(), Toast.LENGTH_SHORT).show();

			} else {

				String OutputData = Content.trim();

				/****************** Start Parse Response JSON Data *************/

				try {

					JSONObject jsonResponse = new JSONObject(OutputData);


					String status = jsonResponse.getString("status");

					// Only a success status is acted on; any other status gives no toast and
					// stores no session.
					if (status.equalsIgnoreCase("success")) {


						// getString throws when a key is missing, so a reply lacking any of these
						// fields is reported as Login Failed and no session id is saved.
						String actionId = jsonResponse.getString("actionid");
						String groupId = jsonResponse.getString("groupId");
						String SubscriberType = jsonResponse.getString("subscriberType");
						String currency = jsonResponse.getString("currency");
						String billingPlan = jsonResponse.getString("billingPlan");
						String bpName = jsonResponse.getString("bpName");
						String billingType = jsonResponse.getString("billingType");
						String message = jsonResponse.getString("message");
						String JSessionId = jsonResponse.getString("JSessionId");
						String groupRights = jsonResponse.getString("groupRights");


						Log.e("Test", "******************* RESPONSE ***********************");
						Log.e("Test" ,"status : "+status+" actionid  :" +actionId+" groupId  :" +groupId+" subscriberType  :" +SubscriberType+" currency  :" +currency );
						Log.e("Test" ,"billingPlan : "+billingPlan+" bpName  :" +bpName+" billingType  :" +billingType+" message  :" +message );
						Log.e("Test" ,"groupRights : "+groupRights );
						Toast.makeText(SettingsActivity.this, "Login Successful", Toast.LENGTH_SHORT).show();
						 // apply writes the session id to disk asynchronously.
						 sharedpreferences.edit().putString("pref_session_id",JSessionId).apply();

					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(SettingsActivity.this, "Login Failed", Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	/**
	 * Maps a stored level from 1 to 9 onto a gain factor by indexing loud with the level minus
	 * one; the default 4 gives 1.0, level 7 gives 2.0 and level 1 gives 0.5.
	 */
	public static double getAudioLevel(Context context, String key) {

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		double[] loud = new double[]{0.5, 0.7, 0.9, 1.0, 1.12, 1.41, 2.0, 3.16, 5.623};
		int number = mPrefs.getInt(key, 4);
		number--;
		return loud[number];
	}
}
