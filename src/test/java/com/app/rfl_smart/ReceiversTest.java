/*
 * Tests the app's broadcast receivers through the application: the boot broadcast with and without
 * autostart, Tor's log and status broadcasts, and TorReceiver's proxy check against local sockets.
 * broadcast() idles the main looper after sending, so the receivers have run before the asserts.
 */
package com.app.rfl_smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReceiversTest extends AppTest {
	private static final String STATUS = "org.torproject.android.intent.extra.STATUS";
	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsMainActivityOnlyWhenAutoStartIsChecked() {
		// With pref_key_autostart unset, no activity may be started.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedActivity());
		prefs().edit().putBoolean("pref_key_autostart", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void torBroadcastsSetPortConnectionAndFirstTime() throws Exception {
		// Launches the app first, so onCreate has set MainActivity's static fields.
		startMain();
		// Static fields keep their values between tests, so this is reset here.
		MainActivity.torConnected = false;
		broadcast(new Intent("log").putExtra("log", "SOCKS_PORT:9151").putExtra(STATUS, "STARTING"));
		assertEquals(9151, MainActivity.torSocksPort);
		assertEquals("9151", prefs().getString("storeTorPort", null));
		broadcast(new Intent("log").putExtra("log", "NOTICE: Bootstrapped 100%: Done").putExtra(STATUS, "STARTING"));
		assertTrue(MainActivity.torConnected);
		// Still true after bootstrap, because the default is true; only the later STATUS "ON" is
		// expected to set it false.
		assertTrue(prefs().getBoolean("connect_first_time", true));
		broadcast(new Intent("org.torproject.android.intent.action.STATUS").putExtra(STATUS, "ON"));
		assertFalse(prefs().getBoolean("connect_first_time", true));
	}

	@Test
	public void proxyCheckFollowsTheSocksPort() throws Exception {
		startMain();
		// Binding port 0 gets a free port, and closing the socket leaves a port where nothing
		// listens, so the check is expected to fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			MainActivity.torSocksPort = closed.getLocalPort();
		}
		MainActivity.torConnected = true;
		new TorReceiver().sendDummyProxyPacket();
		// The check runs in the background, hence the polling.
		waitFor(() -> !MainActivity.torConnected);

		try (ServerSocket proxy = new ServerSocket(0)) {
			new Thread(() -> acceptSocks5(proxy)).start();
			MainActivity.torSocksPort = proxy.getLocalPort();
			new TorReceiver().sendDummyProxyPacket();
			waitFor(() -> MainActivity.torConnected);
		}
	}

	/** A SOCKS5 proxy that grants one CONNECT without going further. */
	private static void acceptSocks5(ServerSocket proxy) {
		try (Socket client = proxy.accept()) {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			// The greeting is version 5, a method count, then that many method bytes; for 5,1,0
			// this skips one byte, and for any other version it skips none.
			in.readNBytes(in.read() == 5 ? in.read() : 0);
			// Version 5 and method 0, which means no authentication.
			out.write(new byte[] {5, 0});
			// Skips the request's version, command and reserved bytes.
			in.readNBytes(3);
			int type = in.read();
			// Address type 1 has 4 bytes and type 4 has 16; any other type is read as a length
			// byte and then that many bytes; 2 more are the port. For the domain "abc" this reads
			// length 3 and skips 5 bytes.
			in.readNBytes((type == 1 ? 4 : type == 4 ? 16 : in.read()) + 2);
			// Success reply: version 5, code 0, reserved 0, then an IPv4 address and port that are
			// all zero.
			out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
		} catch (Exception e) {
			// the check has closed its socket
		}
	}
}
