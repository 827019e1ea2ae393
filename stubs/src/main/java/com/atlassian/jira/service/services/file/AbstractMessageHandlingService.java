/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.service.services.file;

/**
 * Base class of the host's mail-reading services; the plug-in only tests service classes
 * against it.
 */
public abstract class AbstractMessageHandlingService {
}
