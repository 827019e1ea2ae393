/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.MutableIssue;
import java.util.Map;

/**
 * One transition to run: on which issue, which action, with which parameters, as which user.
 */
public interface WorkflowTransitionUtil {

	void setIssue(MutableIssue issue);

	void setAction(int actionId);

	void setParams(Map params);

	void setUserkey(String userKey);
}
