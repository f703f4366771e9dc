/*
 * Launches the app twice, first with no account and then with stored credentials and a Tor port.
 * It checks the registration label and the port that MainActivity read, then that the settings
 * button starts SettingsActivity; screenText prints each screen's text into the test output.
 */
package com.app.rfl_smart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherShowsAccountStateAndOpensSettings() throws Exception {
		MainActivity main = startMain().get();
		System.out.println("Main screen:" + screenText(main.getWindow().getDecorView()));
		assertEquals("Not registered", ((TextView) main.findViewById(R.id.reg_status)).getText().toString());
		// With storeTorPort unset, the default port 9050 is used.
		assertEquals(9050, MainActivity.torSocksPort);

		prefs().edit().putString("pref_key_username", "alice").putString("pref_key_password", "secret")
				.putString("storeTorPort", "9151").commit();
		// Launching again runs onCreate again, so the new preferences are read.
		main = startMain().get();
		System.out.println("Main screen with an account:" + screenText(main.getWindow().getDecorView()));
		assertEquals("Registered", ((TextView) main.findViewById(R.id.reg_status)).getText().toString());
		assertEquals(9151, MainActivity.torSocksPort);

		main.findViewById(R.id.settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static String screenText(View view) {
		// Walks the tree depth-first and brackets each TextView's text; a TextView's own children
		// are not visited, and other leaf views add nothing.
		if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
		String text = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text += screenText(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}
}
