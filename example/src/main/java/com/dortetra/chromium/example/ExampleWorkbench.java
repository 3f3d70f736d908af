/*
 * Stand-in for the running Eclipse workbench, which cannot be had here: it only holds the
 * application model.
 */
package com.dortetra.chromium.example;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.IWorkbench;

/**
 * The workbench that the example binds to Check.
 */
class ExampleWorkbench implements IWorkbench {
	/**
	 * Returned unchanged by getApplication; its context is where the example puts the event
	 * broker.
	 */
	private final MApplication application;

	ExampleWorkbench(MApplication application) {
		this.application = application;
	}

	@Override
	public MApplication getApplication() {
		return application;
	}

	/**
	 * close and restart do nothing and report false, so the workbench can never be shut down
	 * through them.
	 */
	@Override
	public boolean close() {
		return false;
	}

	@Override
	public String getId() {
		return "example"; //$NON-NLS-1$
	}

	@Override
	public boolean restart() {
		return false;
	}
}
