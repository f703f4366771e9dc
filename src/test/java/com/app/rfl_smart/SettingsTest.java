/*
 * Drives the settings screen reached from MainActivity and checks what it does with changes and on
 * leaving. It covers the toolbar and summaries, the account checks that refuse leaving, the caller
 * id and levels handed to SettingsTunnel (read back from that stub's log), the opcode exit,
 * registering again, and logging in against a local SubscriberServer. Tests store preferences
 * first and open the screen through startMain and openSettings, so MainActivity's static state
 * exists before settings runs.
 */
package com.app.rfl_smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.app.provisioning.IncomingInformation;
import com.app.provisioning.Transport_Type;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stub.SubscriberServer;

@SuppressWarnings("deprecation")
public class SettingsTest extends AppTest {
	/**
	 * Credentials are stored before launch, so both the registration and the summaries see them.
	 */
	private ActivityController<SettingsActivity> settingsWithAccount(String username, String password) throws Exception {
		prefs().edit().putString("pref_key_username", username).putString("pref_key_password", password).commit();
		return openSettings(startMain().get());
	}

	/** The toolbar's child of the given kind: its title or its navigation button. */
	private static <T extends View> T toolbarChild(SettingsActivity settings, Class<T> kind) {
		// Relies on the list sitting three levels below a view whose first child is the toolbar;
		// another layout makes this cast fail.
		Toolbar bar = (Toolbar) ((ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
		// Returns the first child of the given kind, or null if there is none.
		for (int i = 0; i < bar.getChildCount(); i++) if (kind.isInstance(bar.getChildAt(i))) return kind.cast(bar.getChildAt(i));
		return null;
	}

	@Test
	public void screenShowsToolbarSummariesAndPutsCursorAtEnd() throws Exception {
		SettingsActivity settings = settingsWithAccount("alice", "secret").get();
		TextView title = toolbarChild(settings, TextView.class);
		assertEquals("Settings", title.getText().toString());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		assertEquals("alice", settings.findPreference("pref_key_username").getSummary());
		// Six asterisks for the six-letter password.
		assertEquals("******", settings.findPreference("pref_key_password").getSummary());

		((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		EditTextPreference username = (EditTextPreference) settings.findPreference("pref_key_username");
		// The cursor sits after the five letters of "alice".
		assertEquals(5, username.getEditText().getSelectionStart());
	}

	@Test
	public void leavingIsRefusedForABadAccount() throws Exception {
		ActivityController<SettingsActivity> controller = settingsWithAccount("", "secret");
		SettingsActivity settings = controller.get();
		String[][] cases = {{"", "secret", "Username can't be empty"}, {"al ice", "secret", "Space not allowed in Username"},
				{"alice", " ", "Password can't be empty"}, {"alice", "se cret", "Space not allowed in Password"}};
		for (String[] c : cases) {
			prefs().edit().putString("pref_key_username", c[0]).putString("pref_key_password", c[1]).commit();
			settings.onBackPressed();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertFalse(settings.isFinishing());
		}
		// The username is still "alice" from the last case, so the account is now valid.
		prefs().edit().putString("pref_key_password", "secret").commit();
		// The toolbar's navigation button should leave the same way as back.
		toolbarChild(settings, ImageButton.class).performClick();
		assertTrue(settings.isFinishing());
		// Finishing does not move the activity through its lifecycle here, so the test does it by
		// hand.
		controller.pause().stop().destroy();
	}

	@Test
	public void callerIdGoesToTheTunnelAndFallsBackToUsername() throws Exception {
		settingsWithAccount("alice", "secret");
		// Committing the preference alone, without leaving, should reach the tunnel.
		prefs().edit().putString("pref_key_callerid", "5551234").commit();
		assertEquals("setCallerId 5551234", lastLog("SettingsTunnel"));
		prefs().edit().putString("pref_key_callerid", "").commit();
		// An empty caller id falls back to the username.
		assertEquals("setCallerId alice", lastLog("SettingsTunnel"));
	}

	@Test
	public void opcodeChangeExitsTheApp() throws Exception {
		ActivityController<MainActivity> main = startMain();
		openSettings(main.get());
		prefs().edit().putString("pref_key_opcode", "42").commit();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Opcode has changed. Please click YES to exit the app ", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the YES click posted to the main thread before checking that the main activity
		// is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.get().isFinishing());

		// Second path: with no dialog click, leaving settings after an opcode change should also
		// finish the main activity.
		main = startMain();
		ActivityController<SettingsActivity> settings = openSettings(main.get());
		prefs().edit().putString("pref_key_opcode", "43").commit();
		prefs().edit().putString("pref_key_username", "alice").putString("pref_key_password", "secret").commit();
		leave(settings);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.get().isFinishing());
	}

	private static boolean loudnessHandedOn() {
		// The exact message expected for the mic level 9 stored in the test below.
		return ShadowLog.getLogsForTag("SettingsTunnel").stream().anyMatch(item -> item.msg.equals("setLoudnessValue 5.623 1.0"));
	}

	@Test
	public void leavingHandsLevelsToTheTunnelAndRegistersAgain() throws Exception {
		// With no provisioning info, the loudness levels must not reach the tunnel even though
		// isBsEnabled is true.
		Transport_Type.provInfo = null;
		IncomingInformation.isBsEnabled = true;
		MainActivity main = startMain().get();
		ActivityController<SettingsActivity> settings = openSettings(main);
		prefs().edit().putInt("pref_key_mic_level", 9).putBoolean("pref_key_debug", true).commit();
		prefs().edit().putString("pref_key_username", "alice").putString("pref_key_password", "secret").commit();
		leave(settings);
		// Debug on gives 1.
		assertEquals("setJitterAnalysis 1", lastLog("SettingsTunnel"));
		assertFalse(loudnessHandedOn());
		// Leaving with a valid account registers again and refreshes the main screen's label.
		assertEquals("Registered", ((TextView) main.findViewById(R.id.reg_status)).getText().toString());

		// Once provisioning info exists, leaving hands on the levels; debug off gives 0.
		Transport_Type.provInfo = "provisioned";
		prefs().edit().putBoolean("pref_key_debug", false).commit();
		leave(openSettings(main));
		assertEquals("setJitterAnalysis 0", lastLog("SettingsTunnel"));
		assertTrue(loudnessHandedOn());
		// These statics outlive the test, so they are reset for the next one.
		Transport_Type.provInfo = null;
		IncomingInformation.isBsEnabled = false;
	}

	@Test
	public void loginStoresTheSessionOnlyForTheRightPassword() throws Exception {
		// Port 0 picks a free port; the server accepts only alice with the password secret.
		HttpServer server = SubscriberServer.start(0, "alice", "secret");
		try {
			prefs().edit().putString("pref_key_server", "127.0.0.1:" + server.getAddress().getPort()).commit();
			leave(settingsWithAccount("alice", "wrong"));
			awaitLogins();
			// A wrong password shows no toast.
			assertNull(ShadowToast.getTextOfLatestToast());
			leave(settingsWithAccount("alice", "secret"));
			awaitLogins();
			assertEquals("Login Successful", ShadowToast.getTextOfLatestToast());
			assertNotNull(prefs().getString("pref_session_id", null));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void loginErrorIsShown() throws Exception {
		// The server preference from the @Before method points at port 1, so the login fails with
		// a connection refused error and no session is stored.
		leave(settingsWithAccount("alice", "secret"));
		awaitLogins();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
		assertNull(prefs().getString("pref_session_id", null));
	}

	@Test
	public void touchOutsideClosesSettings() throws Exception {
		SettingsActivity settings = settingsWithAccount("alice", "secret").get();
		long now = SystemClock.uptimeMillis();
		// An ACTION_OUTSIDE touch at 0,0 should be enough to close the screen.
		settings.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertTrue(settings.isFinishing());
	}
}
