/*
 * Copies every field of a Chromium browser window event into a new SWT WindowEvent, so that SWT
 * open-window listeners on the woven browser receive the event type they declare.
 */
package com.dortetra.chromium.eclipse.internal;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.WindowEvent;

/**
 * Maps the Chromium browser's events to SWT's for the listeners of the woven SWT classes.
 */
public class Listeners {
	public static WindowEvent mapEvent(com.dortetra.chromium.swt.WindowEvent event) {
		WindowEvent swtEvent = new WindowEvent(event.widget);
		// The constructor records the widget only as the event source, so the public widget field
		// has to be set as well.
		swtEvent.widget = event.widget;
		swtEvent.display = event.display;
		swtEvent.time = event.time;
		swtEvent.data = event.data;
		// The woven SWT Browser extends the Chromium one, so the browser is an SWT Browser.
		swtEvent.browser = (Browser) (Object) event.browser;
		swtEvent.location = event.location;
		swtEvent.size = event.size;
		swtEvent.addressBar = event.addressBar;
		swtEvent.menuBar = event.menuBar;
		swtEvent.statusBar = event.statusBar;
		swtEvent.toolBar = event.toolBar;
		swtEvent.required = event.required;
		return swtEvent;
	}
}
