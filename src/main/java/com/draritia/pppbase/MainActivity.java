package com.draritia.pppbase;

/**
 * The launcher activity: the tab host with the Protocols, Favorites, Contacts and Settings tabs.
 */
public class MainActivity extends TabsFragmentActivity {
}
