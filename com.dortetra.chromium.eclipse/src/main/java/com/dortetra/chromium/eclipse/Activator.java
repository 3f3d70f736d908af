/*
 * Creates a preference store for the plug-in's instance scope when the bundle starts and drops it
 * when the bundle stops; in between, callers reach it through the static getter.
 */
package com.dortetra.chromium.eclipse;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the plug-in and keeps the preference store of its instance scope while it runs.
 */
public class Activator implements BundleActivator {
	private static ScopedPreferenceStore preferenceStore;

	@Override
	public void start(BundleContext context) throws Exception {
		// Keyed by the bundle's symbolic name, so the preferences sit under the plug-in's own
		// node.
		preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, context.getBundle().getSymbolicName());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		preferenceStore = null;
	}

	/**
	 * @return the store, or null while the bundle is not started
	 */
	public static ScopedPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}
}
