package com.app.rfl_smart;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import opt.log.OmLogger;

/** The logger thread: hands each line it is given to logcat at the level that OmLogger is set to. */
public class MyLogger extends Thread implements OmLogger.Logger {
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	public MyLogger() {
		setDaemon(true);
	}

	@Override
	public void info(String message) {
		lines.add(message);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Log.println(OmLogger.logLevel, "RflSmart", lines.take());
			}
		} catch (InterruptedException e) {
			// the thread ends
		}
	}
}
