/*
 * Connects license activation to a browser widget. The location listener added by configure
 * catches two kinds of navigation. The purchase page opens in the system browser with the OS user
 * appended as URL-safe Base64, and activation URLs go to Activation. The static isActive flag, set
 * only by checkLicense(), decides whether an activation URL activates or only reports the expiry
 * date.
 */
package com.dortetra.chromium.eclipse.internal;

import com.dortetra.chromium.swt.Browser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class BrowserConfigurer {
	/**
	 * Defaults to false and is not updated after an activation. A later activation URL in the same
	 * session reaches handleActivationUrl again, which returns false once checkActive finds the
	 * file.
	 */
	private static boolean isActive;

	/**
	 * Configures the location listener on the browser to check for purchase and
	 * activation URLs.
	 * 
	 * @param browser the browser to be configured.
	 */
	public static void configure(Browser browser) {
		checkLicense(browser);
	}

	/**
	 * Checks whether there is a valid activation file and sets up the variable
	 * <i>isActive</i> accordingly.
	 * 
	 */
	public static void checkLicense() {
		LocalDateTime currentDate = LocalDateTime.now();
		Activation activation = new Activation();
		isActive = activation.checkActive(currentDate);
	}

	private static void checkLicense(Browser browser) {
		browser.addLocationListener(new LocationAdapter() {

			@Override
			public void changing(LocationEvent event) {
				Activation activation = new Activation();
				if (event.location.equals("https://www.acme.example/chromium-for-eclipse")) {
					// Cancelling keeps the page out of the embedded browser.
					event.doit = false;
					String user = toUrlSafe(activation.getUser());
					Program.launch(event.location + "?u=" + user);
				} else if (activation.isUrlValid(event.location)) {
					event.doit = false;
					if (!isActive) {
						boolean activationComplete = activation.handleActivationUrl(event.location);
						if (activationComplete) {

							Display display = PlatformUI.getWorkbench().getDisplay();

							boolean confirmed = MessageDialog.openConfirm(display.getActiveShell(),
									"Chromium Integration for Eclipse",
									"Chromium Integration for Eclipse has been activated, restart for changes to take place.");
							// The workbench restarts only if the user confirms the dialog.
							if (confirmed) {
								PlatformUI.getWorkbench().restart();
							}
						}
					} else {
						Display display = PlatformUI.getWorkbench().getDisplay();
						MessageDialog.openInformation(display.getActiveShell(),
								"Chromium Integration for Eclipse",
								"Chromium Integration for Eclipse is already activated until " + activation.getExpirationDate());
					}
				}

			}
		});
	}

	private static String toUrlSafe(String property) {
		// The URL-safe alphabet without padding lets the value sit in a query unescaped, for
		// example "bob" becomes "Ym9i".
		return Base64.getUrlEncoder().withoutPadding().encodeToString(property.getBytes(StandardCharsets.UTF_8));
	}
}
