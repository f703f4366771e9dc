package com.app.provisioning;

/** Provisioning state: the provisioning information received, null until provisioning has run. */
public class Transport_Type {
	public static String provInfo = null;
}
