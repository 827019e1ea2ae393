/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.session;

import com.atlassian.jira.web.bean.PagerFilter;

/**
 * The pager the user's issue navigator keeps in the session.
 */
public interface SessionPagerFilterManager {
	/** The session's pager; null when the session has none. */
	PagerFilter getCurrentObject();
}
