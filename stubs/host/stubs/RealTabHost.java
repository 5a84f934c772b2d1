/*
 * RealTabHost: host configuration, not app code. Robolectric's own TabHost shadow keeps added
 * tabs in a list and never puts their indicator views into the TabWidget, which the app reads
 * (TabsFragmentActivity.setupTabs). These empty shadows replace it and its TabSpec shadow, so the
 * framework's real TabHost runs, as on a device. robolectric.properties registers it.
 */
package stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
