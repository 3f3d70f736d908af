/*
 * Tests the jobs of the woven SWT browser classes. It checks that an SWT Browser is a Chromium
 * browser and that Chromium open-window events reach SWT listeners with every field mapped. It
 * also checks that the Chromium flags are set, that the purchase link is cancelled and handed to
 * the system browser, and that a forged activation link changes nothing. The plug-in is started
 * once for the whole class, since a class can be woven only before it is first loaded.
 */
package com.dortetra.chromium.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortetra.chromium.eclipse.Utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of a woven browser, after the example has started the plug-in in this JVM.
 */
class ExampleTest {
	@TempDir
	static Path home;
	static Shell shell;

	@BeforeAll
	static void startPlugin() throws Exception {
		// Set first, so that the activation file is looked for in the temporary folder and not in
		// the real home.
		System.setProperty("user.home", home.toString());
		Example.startPlugin();
		shell = new Shell(Display.getDefault());
	}

	@Test
	void swtBrowserRunsOnChromium() {
		Browser browser = Example.loadUrls(shell, new String[] { "https://example.org/" });

		assertInstanceOf(com.dortetra.chromium.swt.Browser.class, browser);
		assertEquals("https://example.org/", browser.getUrl());
		assertTrue(Files.isDirectory(home.resolve(".equo")), "checkLicense looked for the activation file");
		// The woven BrowserFunction and OpenWindowListener now extend or implement their Chromium
		// counterparts.
		assertInstanceOf(com.dortetra.chromium.swt.BrowserFunction.class, new BrowserFunction(browser, "f") {
		});
		assertTrue(com.dortetra.chromium.swt.OpenWindowListener.class.isAssignableFrom(OpenWindowListener.class));
	}

	@Test
	void openWindowEventReachesSwtListener() {
		Browser browser = Example.loadUrls(shell, new String[0]);
		WindowEvent[] received = new WindowEvent[1];
		OpenWindowListener listener = event -> received[0] = event;
		browser.addOpenWindowListener(listener);
		// menuBar and toolBar are left false, so the assertions below can tell copied true values
		// apart from defaults.
		com.dortetra.chromium.swt.WindowEvent event = new com.dortetra.chromium.swt.WindowEvent(shell);
		event.widget = shell;
		event.display = shell.getDisplay();
		event.time = 42;
		event.data = "data";
		event.browser = (com.dortetra.chromium.swt.Browser) (Object) browser;
		event.location = new Point(1, 2);
		event.size = new Point(3, 4);
		event.addressBar = true;
		event.statusBar = true;
		event.required = true;

		((com.dortetra.chromium.swt.OpenWindowListener) (Object) listener).open(event);

		// Holds what the SWT listener got when it was called through the Chromium interface, which
		// proves the event was mapped on the way.
		WindowEvent swtEvent = received[0];
		assertSame(shell, swtEvent.widget);
		assertSame(shell.getDisplay(), swtEvent.display);
		assertEquals(42, swtEvent.time);
		assertEquals("data", swtEvent.data);
		assertSame(browser, swtEvent.browser);
		assertEquals(new Point(1, 2), swtEvent.location);
		assertEquals(new Point(3, 4), swtEvent.size);
		assertTrue(swtEvent.addressBar && swtEvent.statusBar && swtEvent.required);
		assertFalse(swtEvent.menuBar || swtEvent.toolBar);
	}

	@Test
	void chromiumFlagsAreSet() {
		// Each flag goes in front of the earlier ones, so this order means
		// --disable-site-isolation-trials was added first and the user agent after it.
		assertEquals("--user-agent=" + Utils.getUserAgent() + ";--disable-site-isolation-trials", System.getProperty("chromium.args"));
		assertTrue(Utils.getUserAgent().endsWith("Chrome/124.0.0.0"));
		assertEquals("file:", System.getProperty("chromium.setTextAsUrl"));
	}

	@Test
	void purchaseLinkOpensInSystemBrowser() throws Exception {
		// XDG_DATA_HOME must be set for the test JVM. A desktop entry registered there as the
		// default https handler writes the URL it is given to launched-url.
		Path xdg = Paths.get(System.getenv("XDG_DATA_HOME"));
		Path launched = xdg.resolve("launched-url");
		Files.deleteIfExists(launched);
		Files.createDirectories(xdg.resolve("applications"));
		Files.writeString(xdg.resolve("applications/record-url.desktop"), "[Desktop Entry]\nType=Application\nName=Record URL\n"
				+ "Exec=sh -c \"echo \\\"$1\\\" > " + launched + "\" sh %u\nMimeType=x-scheme-handler/https;\n");
		Files.writeString(xdg.resolve("mimeapps.list"), "[Default Applications]\nx-scheme-handler/https=record-url.desktop\n");
		Browser browser = Example.loadUrls(shell, new String[0]);

		// false means the purchase address was cancelled in the widget; it is opened in the system
		// browser instead.
		assertFalse(browser.setUrl("https://www.acme.example/chromium-for-eclipse"));

		// The user name goes into the u parameter as URL-safe Base64 without padding.
		String user = Base64.getUrlEncoder().withoutPadding().encodeToString(System.getProperty("user.name").getBytes(StandardCharsets.UTF_8));
		// The handler runs in another process, so the test polls up to 100 times at 100 ms, about
		// ten seconds, until the file has content.
		for (int i = 0; i < 100 && (!Files.exists(launched) || Files.size(launched) == 0); i++) {
			Thread.sleep(100);
		}
		assertEquals("https://www.acme.example/chromium-for-eclipse?u=" + user, Files.readString(launched).trim());
	}

	@Test
	void forgedActivationLinkIsRefused() {
		// Set before the browser is created and checked afterwards, to show that creating it
		// clears the property when there is no activation file.
		System.setProperty("chromium.activate_equo_chromium", "set");
		Browser browser = Example.loadUrls(shell, new String[0]);
		assertNull(System.getProperty("chromium.activate_equo_chromium"), "no activation file, so not active");
		String payload = "u=" + System.getProperty("user.name") + "&d=2026-12-15T10:00&s=" + Base64.getEncoder().encodeToString(new byte[64]);
		String link = "https://acme.example/chromium_integration_for_eclipse?" + Base64.getUrlEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
		// Set again so that refusing the link is seen to clear it.
		System.setProperty("chromium.activate_equo_chromium", "set");

		assertFalse(browser.setUrl(link));

		assertFalse(Files.exists(home.resolve(".equo/.chromiumEclipse")));
		assertNull(System.getProperty("chromium.activate_equo_chromium"));
	}
}
