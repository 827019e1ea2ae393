/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * Something that happened to an issue: its type, who did it, and what came with it (a comment, a
 * work log, the change log of the fields changed, free parameters).
 */
public class IssueEvent {

	private final Issue issue;
	private final ApplicationUser user;
	private final Comment comment;
	private final Worklog worklog;
	private final GenericValue changeLog;
	private final Map<String, Object> params;
	private final Long eventTypeId;
	private final boolean sendMail;
	private final boolean subtasksUpdated;

	/**
	 * An event with no comment, work log or change log.
	 */
	public IssueEvent(Issue issue, Map<String, Object> params, ApplicationUser user, Long eventTypeId, boolean sendMail) {
		this(issue, user, null, null, null, params, eventTypeId, sendMail, false);
	}

	public IssueEvent(Issue issue, ApplicationUser user, Comment comment, Worklog worklog, GenericValue changeLog,
			Map<String, Object> params, Long eventTypeId, boolean sendMail, boolean subtasksUpdated) {
		this.issue = issue;
		this.user = user;
		this.comment = comment;
		this.worklog = worklog;
		this.changeLog = changeLog;
		this.params = params;
		// Kept through Long.valueOf, so small ids are the cached instances callers compare with ==.
		this.eventTypeId = eventTypeId == null ? null : Long.valueOf(eventTypeId.longValue());
		this.sendMail = sendMail;
		this.subtasksUpdated = subtasksUpdated;
	}

	public Issue getIssue() {
		return issue;
	}

	public ApplicationUser getUser() {
		return user;
	}

	public Comment getComment() {
		return comment;
	}

	public Worklog getWorklog() {
		return worklog;
	}

	public GenericValue getChangeLog() {
		return changeLog;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public Long getEventTypeId() {
		return eventTypeId;
	}

	public boolean isSendMail() {
		return sendMail;
	}

	public boolean isSubtasksUpdated() {
		return subtasksUpdated;
	}
}
