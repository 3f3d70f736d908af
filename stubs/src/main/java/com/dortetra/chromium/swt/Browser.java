/*
 * Stand-in for the Browser of the Chromium browser library, which its maker does not publish. It
 * asks its location listeners before it takes a URL, and renders no page.
 */
package com.dortetra.chromium.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;

/**
 * A browser widget that loads a URL unless one of its location listeners cancels it.
 */
public class Browser extends Composite {
	private final List<LocationListener> locationListeners = new ArrayList<>();
	private final List<OpenWindowListener> openWindowListeners = new ArrayList<>();
	private String url = ""; //$NON-NLS-1$

	public Browser(Composite parent, int style) {
		super(parent, style);
	}

	public void addLocationListener(LocationListener listener) {
		locationListeners.add(listener);
	}

	public void addOpenWindowListener(OpenWindowListener listener) {
		openWindowListeners.add(listener);
	}

	public void removeOpenWindowListener(OpenWindowListener listener) {
		openWindowListeners.remove(listener);
	}

	/**
	 * @return true when the URL was loaded, false when a location listener cancelled it
	 */
	public boolean setUrl(String url) {
		LocationEvent event = new LocationEvent(this);
		event.display = getDisplay();
		event.widget = this;
		event.location = url;
		event.top = true;
		event.doit = true;
		for (LocationListener listener : locationListeners) {
			listener.changing(event);
		}
		if (!event.doit)
			return false;
		this.url = url;
		return true;
	}

	public String getUrl() {
		return url;
	}
}
