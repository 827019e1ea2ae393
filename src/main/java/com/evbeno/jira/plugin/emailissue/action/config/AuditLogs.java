/*
 * Backs an admin tab that lists audit records of sent emails. getAuditLog asks the audit DAO for
 * entries sent on or after midnight of the day `when` days from today, newest ID first and capped
 * at `limit`. A non-blank `filter` narrows the query to entries that contain it in the issue or
 * email columns. Each entry is paired with its issue and wrapped in an AuditLogBean for the page.
 * The filter, limit and when values arrive through the setters and must be set before getAuditLog
 * runs.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.audit.AuditLogBean;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class AuditLogs extends TabSupport {

    private Logger logger = Logger.getLogger(getClass());

    private final AuditLogDao auditLogDao;
    
    private final ApplicationProperties applicationProperties;

    private final AvatarService avatarService;

    private final UserResolver userResolver;
    
    private final IssueManager issueManager;
    
    private final TemplateDao templateDao;
    
    /**
     * Cap on rows returned when the request supplies no limit.
     */
    private static final int DEFAULT_LIMIT=100;
    
    private String filter;
    private String emailFromDate;
    private String emailToDate;
    private int limit = DEFAULT_LIMIT;
    /**
     * The value is added to today's date, so it must be negative to look back: -7 starts the
     * window at midnight seven days ago.
     */
    private int when = -7; // days back from today

    public AuditLogs(final Authorizer authorizer, final DateTimeFormatterFactory dateTimeFormatterFactory,
                     final ConfigurationManager configurationManager,
                     final AuditLogDao auditLogDao, final AvatarService avatarService, 
                     final UserResolver userResolver, ApplicationProperties applicationProperties,
                     IssueManager issueManager, TemplateDao templateDao) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.auditLogDao = auditLogDao;
        this.avatarService = avatarService;
        this.applicationProperties = applicationProperties;
        this.userResolver = userResolver;
        this.issueManager = issueManager;
        this.templateDao = templateDao;
    }

    /**
     * Uses the older Velocity template when isBeforeJira6 reports an older host.
     */
    public String getContentPage() {
        return isBeforeJira6() ? "/templates/emailissue/operation/config/auditlog.vm" : "/templates/emailissue/operation/config/auditlog6.vm";
    }

    @Override
    public String getActiveTabClass(final String tabName) {
        return "auditLogTab".equals(tabName) ? "active-tab" : "";
    }

    public List<AuditLogBean> getAuditLog() {
    	ArrayList<AuditLogBean> auditLog = new ArrayList<AuditLogBean>();
    	try {
    		AuditLogEntry[] hits = null;
	    	// truncate to DAY_OF_MONTH drops the time of day. With when=-7 on a Wednesday
	    	// afternoon, the cutoff is the previous Wednesday at 00:00.
	    	Date laterThan = DateUtils.truncate(DateUtils.addDays(new Date(), when), Calendar.DAY_OF_MONTH);
	    	if( StringUtils.isNotBlank(filter) ){
	    		// Wrapping the filter in % turns LIKE into a substring match, and the same pattern
	    		// is bound to all eight placeholders after the date.
	    		String like = "%"+filter+"%";
	    		// TO is quoted because it is a reserved SQL word; the other column names are not.
	    		hits = auditLogDao.filterAndOrderAndLimit(
	    				"SEND_TIME_STAMP >= ? AND (ISSUE_KEY LIKE ? OR ISSUE_SUMMARY LIKE ? OR EMAIL_SUBJECT LIKE ? OR EMAIL_BODY LIKE ? OR \"TO\" LIKE ? OR RECIPIENTS LIKE ? OR CC LIKE ? OR BCC LIKE ?)", 
	    				"ID DESC", limit, laterThan, like, like, like, like, like, like, like, like);
	    	} else {
	    		hits = auditLogDao.filterAndOrderAndLimit("SEND_TIME_STAMP >= ?", "ID DESC", limit, laterThan);
	    	}
	    	
		    for( AuditLogEntry log : hits ){
		    	// Entries without an issue ID get a null issue instead of a lookup.
		    	Issue issue = log.getIssueId() != null ? issueManager.getIssueObject(log.getIssueId()) : null;
		    	// If one bean fails to build, it is logged together with its entry and skipped, so
		    	// a single bad row does not empty the list.
		    	try {
		    		auditLog.add(new AuditLogBean(issue, log, getDateTimeFormatter().forLoggedInUser(), getI18nHelper(), avatarService, userResolver, applicationProperties, templateDao));
		    	} catch(Exception e) {
		    		logger.error(e.getMessage() + ", "+log, e);
		    	}
		    }
    	} catch(Exception e) {
    		// A failure in the query itself is only logged, and the page gets an empty list rather
    		// than an error.
    		logger.error(e.getMessage(), e);
    		// Discards any beans built before the failure, so the page never shows a partial
    		// result.
    		auditLog = new ArrayList<AuditLogBean>();
    	}
    	
        return auditLog;
    }
    
    /**
     * Reads the base URL through the static ComponentAccessor, not through the injected SAL
     * properties.
     */
    public String getBaseUrl(){
    	return ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
    }

    /**
     * Only renders the success view. The results come from getAuditLog, which reads the bound
     * filter, limit and when fields.
     */
    public String doSearch(){
    	return success();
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
}
