package com.draritia.pppbase;

/**
 * The network state that AppState.networkStatus holds.
 */
public class NetworkStatus {
}
