/*
 * Stand-in for the BrowserFunction of the Chromium browser library, which its maker does not
 * publish. No page runs script here, so the function is never called.
 */
package com.dortetra.chromium.swt;

/**
 * A Java function that a page of the given browser could call by name.
 */
public class BrowserFunction {
	public BrowserFunction(Browser browser, String name) {
		this(browser, name, true, null);
	}

	public BrowserFunction(Browser browser, String name, boolean top, String[] frameNames) {
	}
}
