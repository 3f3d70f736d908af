/*
 * Decides once per JVM whether the Chromium browser integration may run, and warns the user when
 * it may not. canRunChromium first honours a disable system property, then caches the result of
 * calcCanRunChromium, which rejects Wayland sessions on Linux and otherwise adds launch flags to
 * system properties. If the check fails after a workbench is set, the warning dialog opens at
 * once; if no workbench is set, the showWarning flag holds it until startupComplete runs on the
 * startup-complete event. The dialog's toggle stores its answer under PREF_KEY, and later warnings
 * are skipped once that key has a value.
 */
package com.dortetra.chromium.eclipse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class Check implements ICheck {
	private static final String PREF_KEY = "chromium.eclipse.warn"; //$NON-NLS-1$
	/**
	 * Static, so one cached answer is shared by every instance for the life of the JVM; null means
	 * the property has not been read yet.
	 */
	private static Boolean isDisabled;
	/**
	 * Also static and cached; null means calcCanRunChromium has not run yet.
	 */
	private static Boolean canRun;
	private IWorkbench workbench;
	private boolean showWarning;
	private Object lock = new Object();

	public void setWorkbench(IWorkbench workbench) {
		if (this.workbench != null)
			this.workbench = workbench;
		MApplication app = workbench.getApplication();
		if (app != null) {
			IEclipseContext context = app.getContext();
			if (context != null) {
				IEventBroker broker = context.get(IEventBroker.class);
				// Lets a warning that canRunChromium deferred through showWarning appear once
				// application startup completes.
				broker.subscribe("org/eclipse/e4/ui/LifeCycle/appStartupComplete", event -> {
					startupComplete(app, workbench);
				});
			}
		}
	}

	public void unsetWorkbench(IWorkbench workbench) {
		this.workbench = null;
	}
	
	protected void startupComplete(MApplication app, IWorkbench workbench) {
		this.workbench = workbench;
		if (showWarning)
			showWarning();
	}
	
	private void showWarning() {
		Display display = Display.getDefault();
		ScopedPreferenceStore store = Activator.getPreferenceStore();
		// An empty value means the user has not yet ticked the toggle; with a null store the
		// dialog still opens, but nothing is saved here.
		if (store == null || store.getString(PREF_KEY).isEmpty()) {
			// The dialog is opened on the display thread because canRunChromium can be reached
			// from a class-weaving hook rather than from UI code.
			display.asyncExec(() -> {
				String msg;
				if (hasOwnLauncherLibrary()) {
					msg = "To enable Chromium Integration for Eclipse please close and reopen (don't restart) the application."; //$NON-NLS-1$
				} else {
					msg = "To enable Chromium Integration for Eclipse please close and reopen (don't restart) the application with envionment variable GDK_BACKEND=x11."; //$NON-NLS-1$
				}
				Shell activeShell = display.getActiveShell();
				MessageDialogWithToggle.openInformation(activeShell,
						"Chromium Integration for Eclipse", msg, "Don't ask again", //$NON-NLS-1$ //$NON-NLS-2$
						false, store, PREF_KEY); 
				if (store != null) {
					try {
						store.save();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Reads the ini file beside the launcher, so a launcher at /opt/app/eclipse gives
	 * /opt/app/eclipse.ini. The result is false only when that file exists, can be read and has no
	 * uncommented line naming the GTK Linux CEF bundle; every other case gives true.
	 */
	private boolean hasOwnLauncherLibrary() {
		String launcher = System.getProperty("eclipse.launcher", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (!launcher.isEmpty()) {
			Path launcherPath = Paths.get(launcher);
			Path ini = launcherPath.getParent().resolve(""+launcherPath.getFileName()+".ini"); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				return !Files.exists(ini) || !Files.readAllLines(ini).stream().noneMatch(Check::isLauncherLibrary);
			} catch (IOException e) {
				return true;
			}
		}
		return true;
	}

	private static boolean isLauncherLibrary(String line) {
		if (!line.trim().startsWith("#") //$NON-NLS-1$
			&& line.contains("com.dortetra.chromium.cef.gtk.linux")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Any value other than a case-insensitive "false" disables the integration, so both "" and
	 * "yes" do. Only the first read counts.
	 */
	private boolean isDisabled() {
		if (isDisabled != null)
			return isDisabled;

		String chromiumDisabled = System.getProperty("chromium.integration.eclipse.disable"); //$NON-NLS-1$
		if (chromiumDisabled == null) {
			isDisabled = false;
		} else if ("false".equalsIgnoreCase(chromiumDisabled)) { //$NON-NLS-1$
			isDisabled = false;
		} else {
			isDisabled = true;
		}
		return isDisabled;
	}

	@Override
	public boolean canRunChromium() {
		// warn is set only by the one call that computes canRun inside the lock, so the warning is
		// raised at most once; later calls return the cached value early.
		boolean warn = false;
		synchronized (lock) {
			if (isDisabled()) {
				// isDisabled is true at this point, so this always returns false.
				return !isDisabled;
			}
			if (canRun != null)
				return canRun;
			canRun = calcCanRunChromium();
			warn = !canRun;
		}
		if (!canRun && warn) {
			if (workbench != null) 
				showWarning();
			else 
				showWarning = true;
		}
		return canRun;
	}
	
	/**
	 * System properties are changed only on the success path; a Wayland session returns before any
	 * flag is added.
	 */
	private static boolean calcCanRunChromium() {
		if (Utils.isLinux && isWayland()) {
			return false;
		}

		addFlagToChromiumArgs("chromium.args", "--disable-site-isolation-trials"); //$NON-NLS-1$ //$NON-NLS-2$
			
		addFlagToChromiumArgs("chromium.args", "--user-agent=" + Utils.getUserAgent()); //$NON-NLS-1$ //$NON-NLS-2$

		addFlagToChromiumArgs("chromium.setTextAsUrl", "file:"); //$NON-NLS-1$ //$NON-NLS-2$
		return true;
	}

	/**
	 * The new flag is put in front, joined by ";", unless the existing value already contains it
	 * as a substring. For example, "a" plus "--x" gives "--x;a", and a second call with "--x"
	 * changes nothing.
	 */
	public static void addFlagToChromiumArgs(String propertyName, String flag) {
		String existingPropertyValue = System.getProperty(propertyName);
		if (existingPropertyValue != null) {
			if (!existingPropertyValue.contains(flag)) {
				existingPropertyValue = flag + ";" + existingPropertyValue; //$NON-NLS-1$
				System.setProperty(propertyName, existingPropertyValue);
			}
		} else {
			System.setProperty(propertyName, flag);
		}
	}

	private static boolean isWayland() {
		// An explicit x11 backend for SWT overrides the session type.
		if ("x11".equals(System.getProperty("org.eclipse.swt.internal.gdk.backend", ""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return false;
		}
		// A session counts as Wayland only when its type is "wayland" and GDK_BACKEND does not
		// force x11.
		if ("wayland".equals(System.getenv("XDG_SESSION_TYPE")) //$NON-NLS-1$ //$NON-NLS-2$
				&& !"x11".equals(System.getenv("GDK_BACKEND"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}


}
