package com.app.provisioning;

/** Provisioning state: whether the provisioned service enables the loudness settings. */
public class IncomingInformation {
	public static boolean isBsEnabled = false;
}
