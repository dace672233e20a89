/*
 * Receives the consent outcome: true when consent was obtained or accepted.
 */
package com.briviria.cmplib;

public interface ICMPCallback {
	public void onConsentDone(boolean isSuccess);
}
