/*
 * Launches the app once and checks that four tabs were built and a dialog is showing.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void startBuildsFourTabsAndPromptsToAdd() {
		launch();
		assertEquals(4, activity.tabHost.getTabWidget().getTabCount());
		assertNotNull(dialog());
	}
}
