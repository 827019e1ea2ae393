/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package org.ofbiz.core.entity;

/**
 * A failure of the entity layer.
 */
public class GenericEntityException extends Exception {

	private static final long serialVersionUID = 1L;

	public GenericEntityException(String message) {
		super(message);
	}

	public GenericEntityException(String message, Throwable cause) {
		super(message, cause);
	}
}
