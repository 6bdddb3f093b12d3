/*
 * Declares how a plugin jar, named by path, is installed into or removed from an OSGi framework
 * through a BundleContext.
 */
package com.belsatro.platform.internal.api;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public interface PluginInstaller {
	public Bundle installPlugin(BundleContext bundleContext, String jarFile) throws BundleException; 
	/**
	 * Uninstall also returns a Bundle and, like install, may throw BundleException.
	 */
	public Bundle uninstallPlugin(BundleContext bundleContext, String jarFile) throws BundleException;
}
