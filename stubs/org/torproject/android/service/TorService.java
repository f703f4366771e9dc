// Stand-in for the Tor service, which can't be had here: it answers Tor's usual SOCKS port.
package org.torproject.android.service;

import android.os.RemoteException;

public class TorService {
	public static int getSOCKSPort() throws RemoteException {
		return 9050;
	}
}
