package com.draritia.pppbase;

import android.os.Handler;
import android.os.Looper;

/**
 * Checks whether the user may keep a set, started after a download, from the "Acknowledge
 * Receipt" menu entries and after a failed sign-in. A set that needs an account the user has no
 * access to (the rule that keeps it from being downloaded) is removed as the Settings delete
 * removes it. Otherwise, if the user still has to acknowledge receipt of the set, the
 * acknowledgment is prompted; the set is kept whatever the answer.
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

		Handler main = new Handler(Looper.getMainLooper());
		if (set.lacksAccess())
			main.post(() -> AppState.getInstance().protocolAdapter.deleteProtocol(set));
		else if (UserAccount.needsAcknowledgment(set))
			main.post(() -> UserAccount.promptAcknowledgeReceipt(set, null));
	}
}
