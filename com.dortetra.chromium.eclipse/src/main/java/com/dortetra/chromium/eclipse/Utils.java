/*
 * Detects the operating system once when the class loads and builds a browser user-agent string
 * for it. The Chrome major version in that string comes from version.properties in the Chromium
 * bundle, and falls back to a fixed default when that bundle cannot be found or its file cannot be
 * read.
 */
package com.dortetra.chromium.eclipse;

import java.net.URL;
import java.util.Scanner;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class Utils {
	public static final boolean isWindows;
	public static final boolean isLinux;
	public static final boolean isMac;
	/**
	 * Used when the com.dortetra.chromium bundle or its version.properties cannot be read.
	 */
	private static String DEFAULT_CHROMIUM_MAJOR = "124"; //$NON-NLS-1$
	/**
	 * Static fields initialise in text order, so the default above is already set when
	 * getChromiumMajor runs.
	 */
	public static String chromiumMajor = getChromiumMajor();
	
	/**
	 * Semicolons are escaped with a backslash because Check joins chromium.args entries with ";".
	 */
	public static String getUserAgent() {
		if (isLinux)
			return "Mozilla/5.0 (X11\\; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" //$NON-NLS-1$
					+ chromiumMajor + ".0.0.0"; //$NON-NLS-1$
		
		if (isWindows) 
			return "Mozilla/5.0 (Windows NT 10.0\\; Win64\\; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" //$NON-NLS-1$
					+ chromiumMajor + ".0.0.0"; //$NON-NLS-1$
		
		// On macOS the dots of os.version become underscores, so "14.4.1" becomes "14_4_1";
		// without the property the string uses 10_0_0.
		String osVersion = "10_0_0"; //$NON-NLS-1$
		String osVersionProperty = System.getProperty("os.version"); //$NON-NLS-1$
		if (osVersionProperty != null) {
			osVersion = osVersionProperty.replace(".", "_"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return "Mozilla/5.0 (Macintosh\\; Intel Mac OS X " + osVersion //$NON-NLS-1$ 
				+ ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" //$NON-NLS-1$
				+ chromiumMajor + ".0.0.0"; //$NON-NLS-1$
	}
	
	static {
		boolean isWindowsValue = false;
		boolean isLinuxValue = false;
		boolean isMacValue = false;
		
		String osName = System.getProperty("os.name"); //$NON-NLS-1$
		// Only an exact "Linux" match counts as Linux; any name that is neither Linux nor Windows
		// is treated as Mac.
		if (osName.equals("Linux")) { //$NON-NLS-1$
			isLinuxValue = true;
		} else if (osName.contains("Windows")) { //$NON-NLS-1$
			isWindowsValue = true;
		} else {
			isMacValue = true;
		}
		isWindows = isWindowsValue;
		isLinux = isLinuxValue;
		isMac = isMacValue;
	}

	private static String getChromiumMajor() {
		Bundle b = Platform.getBundle("com.dortetra.chromium"); //$NON-NLS-1$
		if (b == null) {
			return DEFAULT_CHROMIUM_MAJOR;
		}
		URL resource = b.getResource("/version.properties"); //$NON-NLS-1$
		try (Scanner scanner = new Scanner(resource.openStream());) {
			// The first token, up to the first "=", is skipped as the key; the second is the
			// value, and the part before its first dot is the major, so "version=124.0.1" gives
			// "124". A missing resource throws, and the catch returns the default.
			scanner.useDelimiter("="); //$NON-NLS-1$
			scanner.next();
			String nextLine = scanner.next();
			if (!nextLine.isEmpty()) {
				return nextLine.split("\\.")[0]; //$NON-NLS-1$
			} else {
				return DEFAULT_CHROMIUM_MAJOR;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return DEFAULT_CHROMIUM_MAJOR;
		}
	}
}
