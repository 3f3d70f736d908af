/*
 * Stand-in for the OpenWindowListener of the Chromium browser library, which its maker does not
 * publish.
 */
package com.dortetra.chromium.swt;

import java.util.EventListener;

/**
 * Told when a page asks for a new browser window.
 */
public interface OpenWindowListener extends EventListener {
	void open(WindowEvent event);
}
