/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.Map;
import org.ofbiz.core.entity.GenericValue;

/**
 * An issue update to store: the issue before and after, the event to fire and who made it.
 */
public class IssueUpdateBean {

	private final GenericValue changedIssue;
	private final GenericValue originalIssue;
	private final Long eventTypeId;
	private final ApplicationUser user;
	private Collection<ChangeItemBean> changeItems;
	private boolean dispatchEvent;
	private Map params;

	public IssueUpdateBean(GenericValue changedIssue, GenericValue originalIssue, Long eventTypeId, ApplicationUser user) {
		this.changedIssue = changedIssue;
		this.originalIssue = originalIssue;
		this.eventTypeId = eventTypeId;
		this.user = user;
	}

	public void setChangeItems(Collection<ChangeItemBean> changeItems) {
		this.changeItems = changeItems;
	}

	public void setDispatchEvent(boolean dispatchEvent) {
		this.dispatchEvent = dispatchEvent;
	}

	public void setParams(Map params) {
		this.params = params;
	}
}
