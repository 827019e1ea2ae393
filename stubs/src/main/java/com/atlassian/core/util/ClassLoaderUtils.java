/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.core.util;

import java.io.InputStream;

/**
 * Reads a resource from the class path, trying the thread's context class loader, then this
 * class's loader, then the calling class's loader.
 */
public class ClassLoaderUtils {

	/**
	 * @return the resource's stream, or null when no loader finds it. A leading "/" is ignored.
	 */
	public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
		if (resourceName == null) {
			return null;
		}
		String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
		InputStream in = null;
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		if (context != null) {
			in = context.getResourceAsStream(name);
		}
		if (in == null && ClassLoaderUtils.class.getClassLoader() != null) {
			in = ClassLoaderUtils.class.getClassLoader().getResourceAsStream(name);
		}
		if (in == null && callingClass != null && callingClass.getClassLoader() != null) {
			in = callingClass.getClassLoader().getResourceAsStream(name);
		}
		return in;
	}
}
