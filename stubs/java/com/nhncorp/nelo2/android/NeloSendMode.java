/*
 * Stands in for the NELO2 crash/event logging library's send mode (com.nhncorp.nelo2.android.NeloSendMode),
 * which no registry serves. Log-only stand-in: nothing is sent.
 */
package com.nhncorp.nelo2.android;

public enum NeloSendMode {
	ALL, ONLY_WIFI, ONLY_WIFI_WITH_FILE_SAVE
}
