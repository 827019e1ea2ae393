/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.comments;

public interface MutableComment extends Comment {

	void setBody(String body);
}
