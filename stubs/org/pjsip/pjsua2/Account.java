// Stand-in for pjsua2's SIP account: pjsip's native library and the SIP server can't be had here.
// The account registers when it has a username and a password.
package org.pjsip.pjsua2;

public class Account {
	private boolean registered;

	public void create(String username, String password) {
		registered = !username.isEmpty() && !password.isEmpty();
	}

	public boolean isRegistered() {
		return registered;
	}
}
