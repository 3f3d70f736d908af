/*
 * Stand-in for the WindowEvent of the Chromium browser library, which its maker does not publish.
 */
package com.dortetra.chromium.swt;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Widget;

/**
 * A request for a new browser window, with the same fields as SWT's WindowEvent.
 */
public class WindowEvent extends TypedEvent {
	private static final long serialVersionUID = 1L;
	public boolean required;
	public Browser browser;
	public Point location;
	public Point size;
	public boolean addressBar;
	public boolean menuBar;
	public boolean statusBar;
	public boolean toolBar;

	public WindowEvent(Widget widget) {
		super(widget);
	}
}
