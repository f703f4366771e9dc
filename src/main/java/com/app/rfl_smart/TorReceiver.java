/*
 * Tracks the state of an embedded Tor service from its broadcasts and publishes the outcome into
 * MainActivity's static fields. onReceive turns each "log", "bandwidth" or status intent into a
 * Message for mStatusUpdateHandler, which keeps the last known status and calls updateStatus.
 * updateStatus marks Tor connected on known bootstrap messages and stores a reported SOCKS port.
 * sendDummyProxyPacket separately probes the proxy from a background thread and sets
 * MainActivity.torConnected from the result.
 */
package com.app.rfl_smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import opt.log.OmLogger;

import org.torproject.android.service.TorService;

public class TorReceiver extends BroadcastReceiver {
    public final String TAG = this.getClass().getName();
    /**
     * Message codes for the handler; only MESSAGE_TRAFFIC_COUNT gets special treatment there.
     */
    private static final int STATUS_UPDATE = 1;
    private static final int MESSAGE_TRAFFIC_COUNT = 2;
    /**
     * Last status seen; null until a broadcast carries one, and updateStatus does nothing while it
     * stays null. It lasts only as long as this receiver instance.
     */
    private String torStatus = null;
    private boolean autoStartFromIntent = false;
    private Intent lastStatusIntent;
    /**
     * Opens a socket through the local SOCKS port and tries port 443 of a public web host with a 3
     * s connect timeout; success sets torConnected true and any failure sets it false. The socket
     * is closed in every case, and the work runs on its own thread so the blocking connect stays
     * off the caller.
     */
    public void sendDummyProxyPacket() {
        new Thread() {
            @Override
            public void run() {

                // The port is read when the thread runs, so a port stored by updateStatus is used
                // by the next probe.
                int tSocksPort = MainActivity.torSocksPort;
                OmLogger.logger.info("[CARRIER] : Checking connection 127.0.0.1 : " + tSocksPort);
                SocketAddress sockaddr = new InetSocketAddress("127.0.0.1", tSocksPort);

                Proxy torProxy = new Proxy(Proxy.Type.SOCKS, sockaddr);

                Socket socket = new Socket(torProxy);

                try {
                    // 5 s read timeout; failing to set it is only logged and the connect is still
                    // tried.
                    socket.setSoTimeout(5000);

                } catch (SocketException e) {
                    OmLogger.logger.info("[CARRIER] : " + Log.getStackTraceString(e));
                }

                SocketAddress httpSockAddr = new InetSocketAddress("www.google.com", 443);
                try {
                    socket.connect(httpSockAddr, 3000);
                    MainActivity.torConnected = true;
                } catch (Exception e) {
                    OmLogger.logger.info("[CARRIER] Connect Failure");
                    MainActivity.torConnected = false;

                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        OmLogger.logger.info("[CARRIER] : " + Log.getStackTraceString(e));
                    }
                }
            }
        }.start();
    }

    /**
     * Code to process onReceive() broadcasts on the UI (main) thread
     */
    private Handler mStatusUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            String newStatus = msg.getData().getString("status");
            String message = (String) msg.obj;
            OmLogger.logger.info("Tor Status: " + torStatus);
            OmLogger.logger.info("New Tor Status: " + newStatus);

            OmLogger.logger.info("Log: " + message);
            // The first status seen is adopted and a later different one replaces it; with no new
            // status but a log line, updateStatus runs against the stored status. E.g. ON followed
            // by ON plus a message takes the third branch.
            if (torStatus == null && newStatus != null) {
                torStatus = newStatus;
                updateStatus(message);

            } else if (newStatus != null && torStatus.equals(newStatus) == false) {
                torStatus = newStatus;
                updateStatus(message);
            } else if (message != null) {
                updateStatus(message);
            }

            // Traffic messages have their totals read here and are not passed to the base class;
            // every other code is.
            if (msg.what == MESSAGE_TRAFFIC_COUNT) {
                Bundle bundle = msg.getData();

                long readTotal = bundle.getLong("readTotal");
                long writeTotal = bundle.getLong("writeTotal");

            } else {
                super.handleMessage(msg);
            }
        }

    };

    private void updateStatus(String message) {
        // Nothing is reported until the handler has recorded some status.
        if (torStatus == null) {
            return;
        }
        if (message != null && message.length() > 0) {
            OmLogger.logger.info(message);
            // Any of these log texts is taken as proof that Tor is up. torConnected is set before
            // the port lookup, so a RemoteException from that lookup leaves it true.
            if (message.contains("Bootstrapped 100%") || message.contains("found existing Tor process") || message.contains("Tor (1)") || message.contains("Ignoring start request, already started")) {
                try {
                    MainActivity.torConnected = true;

                    OmLogger.logger.info("" + TorService.getSOCKSPort());

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            try {
                if (message.contains("SOCKS_PORT")) {
                    // Takes the segment between the first and second colon, e.g. "SOCKS_PORT:
                    // 9050" gives 9050, which becomes the live port and is saved as a string under
                    // storeTorPort. A message without a colon or with a non-numeric port throws,
                    // is caught, and leaves the old port.
                    String port = message.split(":")[1].trim();
                    MainActivity.torSocksPort = Integer.parseInt(port);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("storeTorPort", port);
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Status values are compared as exact strings; any other value gets only the message
        // handling above.
        if (torStatus.equals("ON")) {

            if (message != null) {
                if (message.contains("NOTICE")) {
                    OmLogger.logger.info("Message is NULL.");
                    if (message.contains("Bootstrapped 100%")) {
                        OmLogger.logger.info("Finally BootStrap Done.");
                    }
                }
            } else {
                OmLogger.logger.info("status_activated");
            }

            // connect_first_time defaults to true, so the first ON status ever seen clears it and
            // logs once; later ON statuses leave it alone.
            if (MainActivity.mPrefs.getBoolean("connect_first_time", true)) {
                SharedPreferences.Editor ed = MainActivity.mPrefs.edit();
                ed.putBoolean("connect_first_time", false);
                ed.commit();
                OmLogger.logger.info("Connect First Time.");
            }

            if (autoStartFromIntent) {
                autoStartFromIntent = false;
                lastStatusIntent.putExtra("org.torproject.android.intent.extra.STATUS", torStatus);
                OmLogger.logger.info("autoStartFromIntent finish");
            }
        } else if (torStatus.equals("STARTING")) {
            if (message != null) {
                if (message.contains("Bootstrapped")) {
                    OmLogger.logger.info(message);
                }
            } else {
                OmLogger.logger.info("Orbot Starting");
            }
        } else if (torStatus.equals("STOPPING")) {
            if (message != null) {
                if (message.contains("NOTICE")) {
                    OmLogger.logger.info(message);
                }
            }

        } else if (torStatus.equals("OFF")) {
            if (message != null) {
                OmLogger.logger.info(message);
            } else {
                OmLogger.logger.info("Orbot Starting");
            }
        }
    }

    /**
     * Receive Intent with information from Tor
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        // A new MyLogger is created, installed as the global OmLogger and started on every
        // broadcast, before the action is checked.
        MyLogger myLogger = new MyLogger();
        OmLogger.setLogger(myLogger);
        OmLogger.setLogLevel(MainActivity.LOG_LEVEL);
        myLogger.start();


        myLogger.info("Intent Action: " + action);

        // Intents without an action are ignored after being logged.
        if (action == null) {
            return;
        }
        if (action.equals("log")) {

            // Log lines carry the text in obj and the status in the data bundle, matching what
            // handleMessage reads.
            Message msg = mStatusUpdateHandler.obtainMessage(STATUS_UPDATE);
            msg.obj = intent.getStringExtra("log");
            msg.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
            mStatusUpdateHandler.sendMessage(msg);

        } else if (action.equals("bandwidth")) {
            // Missing extras default to 0; the handler reads back only readTotal and writeTotal.
            long upload = intent.getLongExtra("up", 0);
            long download = intent.getLongExtra("down", 0);
            long written = intent.getLongExtra("written", 0);
            long read = intent.getLongExtra("read", 0);

            Message msg = mStatusUpdateHandler.obtainMessage(MESSAGE_TRAFFIC_COUNT);
            msg.getData().putLong("download", download);
            msg.getData().putLong("upload", upload);
            msg.getData().putLong("readTotal", read);
            msg.getData().putLong("writeTotal", written);
            msg.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
            mStatusUpdateHandler.sendMessage(msg);

        } else if (action.equals("org.torproject.android.intent.action.STATUS")) {
            // Status broadcasts carry no log text, so a repeated status leaves the handler nothing
            // to do; the intent is kept in lastStatusIntent.
            lastStatusIntent = intent;
            Message msg = mStatusUpdateHandler.obtainMessage(STATUS_UPDATE);
            msg.getData().putString("status", intent.getStringExtra("org.torproject.android.intent.extra.STATUS"));
            mStatusUpdateHandler.sendMessage(msg);
        }

    }


}
