/*
 * Stand-in for the OSGi framework's record of a class being loaded, which the example has no
 * framework to make: it carries the name, the bytes and the dynamic imports.
 */
package com.dortetra.chromium.example;

import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.hooks.weaving.WovenClass;
import org.osgi.framework.wiring.BundleWiring;

/**
 * A class on its way through the weaving hook.
 */
class ExampleWovenClass implements WovenClass {
	private final String className;
	/**
	 * Not final: setBytes replaces the array, and getBytes returns whatever was set last, without
	 * copying.
	 */
	private byte[] bytes;
	/**
	 * A mutable list, because weaving hooks add dynamic package imports to the one that
	 * getDynamicImports returns.
	 */
	private final List<String> dynamicImports = new ArrayList<>();

	ExampleWovenClass(String className, byte[] bytes) {
		this.className = className;
		this.bytes = bytes;
	}

	@Override
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public void setBytes(byte[] newBytes) {
		bytes = newBytes;
	}

	@Override
	public List<String> getDynamicImports() {
		return dynamicImports;
	}

	@Override
	public boolean isWeavingComplete() {
		// Weaving is never complete and the state is always TRANSFORMING, because the example
		// defines the class itself after weaving.
		return false;
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public ProtectionDomain getProtectionDomain() {
		// There is no protection domain, defined class or bundle wiring to offer, so a hook that
		// asks for any of them gets null.
		return null;
	}

	@Override
	public Class<?> getDefinedClass() {
		return null;
	}

	@Override
	public BundleWiring getBundleWiring() {
		return null;
	}

	@Override
	public int getState() {
		return TRANSFORMING;
	}
}
