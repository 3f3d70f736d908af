/*
 * Tests how Check adds Chromium command-line flags and how it reads the property that disables the
 * integration, resetting Check's static state by reflection between cases.
 */
package com.dortetra.chromium.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class CheckTest {
	@Test
	void flagsGoInFrontOnce() {
		// Each new flag goes in front of those already present, and a repeated flag is dropped:
		// adding --a, --b, --a gives --a, then --b;--a, then --b;--a unchanged.
		Check.addFlagToChromiumArgs("test.args", "--a");
		Check.addFlagToChromiumArgs("test.args", "--b");
		Check.addFlagToChromiumArgs("test.args", "--a");

		assertEquals("--b;--a", System.getProperty("test.args"));
	}

	@Test
	void onlyFalseOrNoValueLeavesChromiumOn() throws Exception {
		// An empty value disables Chromium and adds no flags to chromium.args, while False or an
		// absent property keep Chromium on.
		assertFalse(canRunChromiumWith(""));
		assertNull(System.getProperty("chromium.args"));
		assertTrue(canRunChromiumWith("False"));
		assertTrue(canRunChromiumWith(null));
	}

	private static boolean canRunChromiumWith(String disable) throws Exception {
		if (disable == null)
			System.clearProperty("chromium.integration.eclipse.disable");
		else
			System.setProperty("chromium.integration.eclipse.disable", disable);
		// Resets the static isDisabled field to null so that canRunChromium reads the property
		// again instead of reusing an earlier answer.
		Field isDisabled = Check.class.getDeclaredField("isDisabled");
		isDisabled.setAccessible(true);
		isDisabled.set(null, null);
		return new Check().canRunChromium();
	}
}
