/*
 * Checks that under Wayland the plug-in leaves the SWT browser unwoven and sets no Chromium
 * properties. It also checks that at workbench startup it shows a dialog whose text depends on
 * eclipse.ini. With the Chromium SWT library line commented out, the dialog advises
 * GDK_BACKEND=x11; with the line present, it asks the user to close and reopen. The dialog is
 * found by its title among the display's shells while the test pumps events, and then its text is
 * read and it is closed.
 */
package com.dortetra.chromium.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortetra.chromium.eclipse.Check;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a JVM of its own with XDG_SESSION_TYPE=wayland.
 */
class WaylandTest {
	@TempDir
	Path folder;

	@Test
	void chromiumIsRefusedAndTheUserIsWarned() throws Exception {
		System.setProperty("user.home", folder.toString());
		Check check = Example.startPlugin();
		assertFalse(com.dortetra.chromium.swt.Browser.class.isAssignableFrom(Browser.class));
		assertNull(System.getProperty("chromium.args"));
		assertNull(System.getProperty("chromium.setTextAsUrl"));

		// eclipse.launcher points into the same folder, and the ini written there is what chooses
		// the message.
		Path ini = folder.resolve("eclipse.ini");
		System.setProperty("eclipse.launcher", folder.resolve("eclipse").toString());
		Files.writeString(ini, "#-Dorg.eclipse.swt.library=com.dortetra.chromium.cef.gtk.linux\n");
		Example.startWorkbench(check);
		assertTrue(readAndCloseDialog().endsWith("with envionment variable GDK_BACKEND=x11."));

		Files.writeString(ini, "-Dorg.eclipse.swt.library=com.dortetra.chromium.cef.gtk.linux\n");
		Example.startWorkbench(check);
		assertEquals("To enable Chromium Integration for Eclipse please close and reopen (don't restart) the application.", readAndCloseDialog());
	}

	private static String readAndCloseDialog() {
		Display display = Display.getDefault();
		String[] message = new String[1];
		// Re-arms itself every 100 ms until a shell with the dialog's title appears, then records
		// its first label text and closes it.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("Chromium Integration for Eclipse".equals(shell.getText())) {
						message[0] = textOf(shell);
						shell.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		// Gives up after ten seconds and returns null, so a missing dialog fails the assertion
		// instead of hanging the test.
		long end = System.currentTimeMillis() + 10_000;
		while (message[0] == null && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return message[0];
	}

	private static String textOf(Composite composite) {
		for (Control control : composite.getChildren()) {
			// Depth-first: returns the first non-empty Label text found in nested composites,
			// while buttons and other controls count as empty.
			String text = control instanceof Label ? ((Label) control).getText() : control instanceof Composite ? textOf((Composite) control) : ""; //$NON-NLS-1$
			if (!text.isEmpty())
				return text;
		}
		return ""; //$NON-NLS-1$
	}
}
