package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;

/**
 * Stands in for "$context" in templates rendered for an event that carries a worklog. It offers
 * the time-logged helpers that MailTemplateManagerImpl gives templates, and the same helpers
 * without arguments for the event's own worklog.
 */
public class WorklogContext {

    private final IssueEvent issueEvent;
    private final JiraDurationUtils jiraDurationUtils;

    public WorklogContext(IssueEvent issueEvent, JiraDurationUtils jiraDurationUtils) {
        this.issueEvent = issueEvent;
        this.jiraDurationUtils = jiraDurationUtils;
    }

    public Worklog getWorklog() {
        return issueEvent == null ? null : issueEvent.getWorklog();
    }

    /**
     * The time logged by the event's worklog, formatted for the helper's locale; null when there
     * is no worklog or no time spent.
     */
    public String getTimeLogged(I18nHelper i18n) {
        return getTimeLogged(getWorklog(), i18n);
    }

    /**
     * Same as getTimeLogged(Worklog, I18nHelper) for the given event's worklog.
     */
    public String getCommentTimeLogged(I18nHelper i18n, IssueEvent event) {
        return getTimeLogged(event == null ? null : event.getWorklog(), i18n);
    }

    /**
     * Returns null when there is no worklog or no time spent.
     */
    public String getTimeLogged(Worklog worklog, I18nHelper i18n) {
        if (worklog != null && worklog.getTimeSpent() != null && jiraDurationUtils != null) {
            return jiraDurationUtils.getFormattedDuration(worklog.getTimeSpent(), i18n.getLocale());
        }
        return null;
    }
}
