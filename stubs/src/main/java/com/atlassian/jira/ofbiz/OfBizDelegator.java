/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.DelegatorInterface;

/**
 * The host's entity layer.
 */
public interface OfBizDelegator {

	DelegatorInterface getDelegatorInterface();
}
