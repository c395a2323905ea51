// Stand-in for the SIP engine: keeps started/registered state and the last number dialled,
// in place of the device-level telephony stack.
package org.sipdroid.sipua;

public class SipdroidEngine {

	private boolean started;
	private boolean registered;
	private String lastCalled;

	public synchronized boolean StartEngine() {
		started = true;
		return true;
	}

	public synchronized void register() {
		if (started) {
			registered = true;
		}
	}

	public synchronized void registerMore() {
		if (started) {
			registered = true;
		}
	}

	public synchronized void unregister(int profile) {
		registered = false;
	}

	public synchronized void halt() {
		started = false;
		registered = false;
	}

	public synchronized boolean isRegistered() {
		return registered;
	}

	public synchronized boolean call(String number, boolean force) {
		if (!started) {
			return false;
		}
		lastCalled = number;
		return true;
	}

	public synchronized String lastCalled() {
		return lastCalled;
	}
}
