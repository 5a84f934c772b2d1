package com.draritia.pppbase;

/**
 * The app's shared static helpers.
 */
public class Util {

	// region general (context, dialogs, intents, network, app identity, modes, logging)
	// endregion general

	// region storage and sets
	// endregion storage and sets
}
