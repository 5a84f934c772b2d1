package com.draritia.pppbase;

import android.os.Handler;
import android.os.Looper;

/**
 * Checks whether the user may keep a set, started after a download, from the "Acknowledge
 * Receipt" menu entries and after a failed sign-in. A set that needs an account the user has no
 * access to (the rule that keeps it from being downloaded) is removed as the Settings delete
 * removes it. The acknowledgment of receipt is not asked here: a download asks it itself.
 */
public class ProtocolRemover extends Thread {
	private final ProtocolSet set;

	public ProtocolRemover(ProtocolSet set) {
		this.set = set;
	}

	@Override
	public void run() {
		// The menu entries pass the chosen set, which may be none.
		if (set == null)
			return;

		if (set.lacksAccess())
			new Handler(Looper.getMainLooper()).post(() -> AppState.getInstance().protocolAdapter.deleteProtocol(set));
	}
}
