/*
 * Contract used to ask whether Chromium integration may run.
 */
package com.dortetra.chromium.eclipse;

public interface ICheck {
	boolean canRunChromium();
}
