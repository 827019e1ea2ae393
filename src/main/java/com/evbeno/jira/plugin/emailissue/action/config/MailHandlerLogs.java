/*
 * Serves an admin page that lists and purges the processed-mail log entries of one auto-reply
 * context. Setters bind the request's context id, text filter, row limit and day offset, and
 * getHandlerLog turns them into a single DAO query, newest first. The template named by
 * getContentPage renders that list along with the context's project and issue type, which are
 * resolved from the ids stored on the context. Both purge actions redirect back to the log page
 * for the same context id.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParamsDao;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLog;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLogDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

public class MailHandlerLogs extends TabSupport {

    /**
     * Default row cap for one log query, kept in limit unless the request sets another value.
     */
    private static final int DEFAULT_LIMIT = 100;

    private String filter;

    private String emailFromDate;
    private String emailToDate;
    private int limit = DEFAULT_LIMIT;

    /**
     * Day offset added to the current date to find the start of the log window; the default -7
     * shows about the last week.
     */
    private int when = -7;

    private Long mailHandlerContextId;

    private Long mailHandlerLogId;

    private final ProjectManager projectManager;

    private final IssueTypeManager issueTypeManager;

    private final MailHandlerLogDao mailHandlerLogDao;

    private final AutoReplyParamsDao autoReplyParamsDao;

    public MailHandlerLogs(Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory, ConfigurationManager configurationManager,
            ProjectManager projectManager, IssueTypeManager issueTypeManager, MailHandlerLogDao mailHandlerLogDao,
            AutoReplyParamsDao autoReplyParamsDao,
            DateTimeFormatterFactory dateTimeFormatter) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.mailHandlerLogDao = mailHandlerLogDao;
        this.autoReplyParamsDao = autoReplyParamsDao;
    }

    /**
     * Deletes only the entries that the current filter, day window and limit select, because it
     * recomputes them through getHandlerLog.
     */
    public String doPurgePage() throws Exception {
        mailHandlerLogDao.deleteAll(getHandlerLog());
        return getRedirect("/secure/admin/jeti/jetiMailHandlerLog.jspa?mailHandlerContextId=" + mailHandlerContextId);
    }

    /**
     * Unlike doPurgePage, it passes no entries or conditions to the DAO.
     */
    public String doPurgeAll() throws Exception {
        mailHandlerLogDao.deleteAll();
        return getRedirect("/secure/admin/jeti/jetiMailHandlerLog.jspa?mailHandlerContextId=" + mailHandlerContextId);
    }

    public AutoReplyParams getMailHandlerContext() {
        return mailHandlerContextId == null ? null : autoReplyParamsDao.getById(mailHandlerContextId);
    }

    /**
     * Builds the visible log for the bound context and returns an empty list if the context is not
     * found or the query throws, so the page still renders.
     */
    public List<MailHandlerLog> getHandlerLog() {
        final ArrayList<MailHandlerLog> auditLog = new ArrayList<MailHandlerLog>();
        try {
            final AutoReplyParams mailHandlerContext = autoReplyParamsDao.getById(mailHandlerContextId);
            if (mailHandlerContext != null) {
                MailHandlerLog[] hits = null;

                // Adds the offset to now and truncates to midnight, so the window starts at a
                // whole day. For example, with when = -7 at 15:30, every entry processed since
                // 00:00 seven days earlier qualifies.
                final Date laterThan = DateUtils.truncate(DateUtils.addDays(new Date(), when), Calendar.DATE);

                //wildcard?
                if (StringUtils.isNotBlank(filter)) {
                    // The message id must match the filter exactly, while the other text columns
                    // are searched for the filter anywhere in them, wrapped in % wildcards.
                    final String like = "%" + filter + "%";
                    // The ten values fill the placeholders in order: context ID, window start, raw
                    // filter for MESSAGE_ID, then the wildcard pattern for each of the seven LIKE
                    // columns.
                    hits = mailHandlerLogDao.filterAndOrderAndLimit("MAIL_HANDLER_CONTEXT_ID = ? AND PROCESSED_DATE >= ? AND (MESSAGE_ID = ? OR ISSUE_KEY LIKE ? OR ISSUE_SUMMARY LIKE ? OR EMAIL_SUBJECT LIKE ? OR EMAIL_BODY LIKE ? OR RECIPIENTS LIKE ? OR CC LIKE ? OR BCC LIKE ?)", "ID DESC", limit,
                            mailHandlerContext.getID(), laterThan, filter, like, like, like, like, like, like, like);
                } else {
                    // A blank or whitespace-only filter falls through to a query on context and
                    // date alone.
                    hits = mailHandlerLogDao.filterAndOrderAndLimit("MAIL_HANDLER_CONTEXT_ID = ? AND PROCESSED_DATE >= ?", "ID DESC", limit,
                            mailHandlerContext.getID(), laterThan);

                }

                auditLog.addAll(Arrays.asList(hits));
            }
        } catch (Exception e) {
            // The exception is logged, not rethrown, so the caller cannot tell a failed query from
            // an empty log.
            logger.error(e.getMessage(), e);
        }
        return auditLog;
    }

    public Long getMailHandlerContextId() {
        return mailHandlerContextId;
    }

    public void setMailHandlerContextId(Long mailHandlerContextId) {
        this.mailHandlerContextId = mailHandlerContextId;
    }

    public static int getDefaultLimit() {
        return DEFAULT_LIMIT;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getEmailFromDate() {
        return emailFromDate;
    }

    public void setEmailFromDate(String emailFromDate) {
        this.emailFromDate = emailFromDate;
    }

    public String getEmailToDate() {
        return emailToDate;
    }

    public void setEmailToDate(String emailToDate) {
        this.emailToDate = emailToDate;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getWhen() {
        return when;
    }

    public void setWhen(int when) {
        this.when = when;
    }

    @Override
    public String getActiveTabClass(String tabName) {
        // Marks only the auto-reply tab as active, so this page shows under that tab.
        return "autoReplyTab".equals(tabName) ? "active-tab" : "";
    }

    public String getContentPage() {
        return "/templates/emailissue/operation/config/mailhandlerlog.vm";
    }

    public Long getMailHandlerLogId() {
        return mailHandlerLogId;
    }

    public void setMailHandlerLogId(Long mailHandlerLogId) {
        this.mailHandlerLogId = mailHandlerLogId;
    }

    @Override
    public String formatDate(Date date) {
        // A null date renders as an empty string rather than failing in the formatter.
        return date == null ? "" : dateTimeFormatter.format(date);
    }

    /**
     * Each call reloads the context through the DAO, and it yields null when the context or its
     * project id is missing.
     */
    public Project getMailHandlerProject() {
        final AutoReplyParams mhc = getMailHandlerContext();
        return mhc != null && mhc.getProjectId() != null ? projectManager.getProjectObj(mhc.getProjectId()) : null;
    }

    public IssueType getMailHandlerIssueType() {
        final AutoReplyParams mhc = getMailHandlerContext();
        // The issue type manager is looked up by string id, so the stored numeric id is converted
        // first.
        return mhc != null && mhc.getIssueTypeId() != null ? issueTypeManager.getIssueType(mhc.getIssueTypeId().toString()) : null;
    }
}
