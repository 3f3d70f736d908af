/*
 * Acts as an OSGi weaving hook that rewrites the bytecode of three SWT browser classes as they
 * load. It adds a dynamic import to each one so the rewritten code can resolve the integration's
 * packages. Weaving is skipped when the injected ICheck says Chromium cannot run; with no check
 * set, the hook always weaves.
 */
package com.dortetra.chromium.eclipse.hook;

import com.dortetra.chromium.eclipse.ICheck;

import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;

public class WeavingService implements WeavingHook {
	
	private BrowserWeaving browserWeaving = new BrowserWeaving();
	private ICheck check;

	public void setCheck(ICheck check) {
		this.check = check;
	}


	@Override
	public void weave(WovenClass wovenClass) {
		// shouldWeave is called only after the class name matches, so the check, and any warning
		// it raises, runs only when one of these three classes loads.
		if ("org.eclipse.swt.browser.Browser".equals(wovenClass.getClassName()) //$NON-NLS-1$
				&& shouldWeave()) {
			byte[] byteCode = browserWeaving.weaveBrowser(wovenClass.getBytes());
			wovenClass.setBytes(byteCode);
			wovenClass.getDynamicImports().add("com.dortetra.chromium.eclipse.internal"); //$NON-NLS-1$
		} else if ("org.eclipse.swt.browser.OpenWindowListener".equals(wovenClass.getClassName()) //$NON-NLS-1$
				&& shouldWeave()) {
			byte[] byteCode = browserWeaving.weaveOpenListener(wovenClass.getBytes());
			wovenClass.setBytes(byteCode);
			wovenClass.getDynamicImports().add("com.dortetra.chromium.swt"); //$NON-NLS-1$
		} else if ("org.eclipse.swt.browser.BrowserFunction".equals(wovenClass.getClassName()) //$NON-NLS-1$
				&& shouldWeave()) {
			byte[] byteCode = browserWeaving.weaveFunction(wovenClass.getBytes());
			wovenClass.setBytes(byteCode);
			wovenClass.getDynamicImports().add("com.dortetra.chromium.swt"); //$NON-NLS-1$
		}
	}

	private boolean shouldWeave() {
		if (check != null && !check.canRunChromium())
			return false;
		return true;
	}
}
