/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.avatar;

/**
 * Looked up by type and handed to the host's mail attachments manager.
 */
public interface AvatarTranscoder {
}
