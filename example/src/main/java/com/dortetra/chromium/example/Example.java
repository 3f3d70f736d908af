/*
 * Runs the plug-in outside Eclipse. It weaves the SWT browser classes the way the OSGi framework
 * would, binds a workbench to Check and announces that startup is complete. It then opens a shell
 * whose SWT Browser loads each URL from the command line and prints whether a location listener
 * cancelled it. Order matters: the classes must be woven and defined before anything touches
 * Browser, and startWorkbench needs the Check that startPlugin returns.
 */
package com.dortetra.chromium.example;

import com.dortetra.chromium.eclipse.Check;
import com.dortetra.chromium.eclipse.hook.WeavingService;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Starts the plug-in as Eclipse would, then shows an SWT Browser that loads each URL given on the
 * command line.
 */
public class Example {
	/**
	 * In the order of loading: verifying a method that uses Browser can load it.
	 */
	private static final String[] SWT_BROWSER_CLASSES = { "OpenWindowListener", "Browser", "BrowserFunction" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static void main(String[] args) throws Exception {
		// Weaving comes first: once the JVM has loaded the unwoven Browser, defining it again
		// would fail with a LinkageError.
		startWorkbench(startPlugin());

		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText("Chromium Integration for Eclipse example"); //$NON-NLS-1$
		shell.setLayout(new FillLayout());
		// An SWTError while creating the browser or loading a URL is printed rather than thrown,
		// so the window still opens.
		try {
			loadUrls(shell, args);
		} catch (SWTError e) {
			System.out.println(e);
		}
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	/**
	 * What Declarative Services does with the plug-in's OSGI-INF/ descriptors, then what the OSGi
	 * framework does as it loads the SWT browser classes: each passes through the weaving hook
	 * before it is defined in SWT's package.
	 */
	public static Check startPlugin() throws IOException, IllegalAccessException {
		Check check = new Check();
		WeavingService weavingService = new WeavingService();
		weavingService.setCheck(check);
		// defineClass puts each class into the package and class loader of this lookup, which is
		// SWT's browser package.
		MethodHandles.Lookup swtBrowserPackage = MethodHandles.privateLookupIn(LocationAdapter.class, MethodHandles.lookup());
		for (String simpleName : SWT_BROWSER_CLASSES) {
			// Reads the unwoven class bytes as a resource beside LocationAdapter; a missing
			// resource gives a null stream and a NullPointerException on readAllBytes.
			try (InputStream in = LocationAdapter.class.getResourceAsStream(simpleName + ".class")) { //$NON-NLS-1$
				ExampleWovenClass wovenClass = new ExampleWovenClass(LocationAdapter.class.getPackageName() + "." + simpleName, in.readAllBytes()); //$NON-NLS-1$
				// The weaving service may replace the bytes through setBytes, so the class is
				// defined from getBytes afterwards, not from the bytes that were read.
				weavingService.weave(wovenClass);
				swtBrowserPackage.defineClass(wovenClass.getBytes());
			}
		}
		return check;
	}

	/**
	 * What the workbench does: it is bound to Check, then tells that it has started.
	 */
	public static void startWorkbench(Check check) {
		// The application's context carries only the event broker. The startup event is sent only
		// after setWorkbench, so anything subscribed during binding receives it, synchronously,
		// before send returns.
		IEclipseContext context = EclipseContextFactory.create();
		IEventBroker broker = new ExampleEventBroker();
		context.set(IEventBroker.class, broker);
		MApplication application = MApplicationFactory.INSTANCE.createApplication();
		application.setContext(context);
		check.setWorkbench(new ExampleWorkbench(application));
		broker.send(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, application);
	}

	public static Browser loadUrls(Shell shell, String[] urls) {
		// Each call creates a new Browser, and the return value of setUrl tells whether a location
		// listener let the URL load.
		Browser browser = new Browser(shell, SWT.NONE);
		for (String url : urls) {
			System.out.println((browser.setUrl(url) ? "loaded: " : "cancelled: ") + url); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return browser;
	}
}
