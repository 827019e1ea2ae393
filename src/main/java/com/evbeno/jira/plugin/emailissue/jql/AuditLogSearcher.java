/*
 * Builder that collects optional email filters through chained setters and turns them into one
 * parameterised WHERE clause for AuditLogDao.filter. search always filters on the email type.
 * Every other condition is added only when its value is non-blank or non-null, joined with AND,
 * with its arguments appended in the same order as its placeholders. Results come back as a set of
 * entries, which is empty when the DAO returns null.
 */
package com.evbeno.jira.plugin.emailissue.jql;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.evbeno.jira.plugin.emailissue.action.EmailSource;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.time.DateUtils;

public class AuditLogSearcher {
    private String from;
    private Date dateFrom;
    private Date dateTo;
    private String subject;
    private AuditLogEntry.EmailType emailType;
    /**
     * Matches any of the to, cc or bcc columns, and when set it takes precedence over the to, cc
     * and bcc filters in search.
     */
    private String recipient;
    private String to;
    private String cc;
    private String bcc;
    private String sender;
    private EmailSource source;
    private String issueKey;

    public AuditLogSearcher issue(String key) {
        this.issueKey = key;
        return this;
    }

    public AuditLogSearcher sentTo(String recipient) {
        this.recipient = recipient;
        return this;
    }

    public AuditLogSearcher to(String to) {
        this.to = to;
        return this;
    }

    public AuditLogSearcher cc(String cc) {
        this.cc = cc;
        return this;
    }

    public AuditLogSearcher bcc(String bcc) {
        this.bcc = bcc;
        return this;
    }

    public AuditLogSearcher sender(String sender) {
        this.sender = sender;
        return this;
    }

    public AuditLogSearcher source(EmailSource source) {
        this.source = source;
        return this;
    }

    public AuditLogSearcher from(String from) {
        this.from = from;
        return this;
    }

    public AuditLogSearcher after(Date from) {
        this.dateFrom = from;
        return this;
    }

    public AuditLogSearcher before(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    /**
     * Passing null for either date clears that bound, leaving the range open on that side.
     */
    public AuditLogSearcher between(Date from, Date to) {
        this.dateFrom = from;
        this.dateTo = to;
        return this;
    }

    public AuditLogSearcher containing(String text) {
        this.subject = text;
        return this;
    }

    public AuditLogSearcher as(AuditLogEntry.EmailType emailType) {
        this.emailType=emailType;
        return this;
    }

    /**
     * The placeholders in where and the values in args must stay in step. Each condition appends
     * exactly one value per "?", in the same order.
     */
    public Collection<AuditLogEntry> search(@Nonnull AuditLogDao auditLogDao) {
        List<Object> args = new ArrayList<Object>();
        StringBuilder where = new StringBuilder();

        where.append("TYPE = ?");
        // The type condition is always present. If as() was never called, null is passed as its
        // argument.
        args.add(emailType);
        if (StringUtils.isNotBlank(from)) {
            append(where, "FROM = ?");
            args.add(from);
        }
        if (null != dateFrom) {
            append(where, "SEND_TIME_STAMP >= ?");
            args.add(dateFrom);
        }
        if (null != dateTo) {
            // upper bound is exclusive, so the whole end day is included
            append(where, "SEND_TIME_STAMP < ?");
            // Example: dateTo 31/03/2014 00:00 becomes "< 01/04/2014 00:00". A date resolved from
            // a duration carries the current time of day, so its bound moves a full calendar day
            // later.
            args.add(DateUtils.addDays(dateTo, 1));
        }
        if (StringUtils.isNotBlank(subject)) {
            append(where, "EMAIL_SUBJECT LIKE ?");
            // The text is wrapped in % wildcards for a substring match. Any % or _ inside it also
            // acts as a LIKE wildcard.
            args.add("%" + subject + "%");
        }
        if (StringUtils.isNotBlank(issueKey)) {
            append(where, "ISSUE_KEY = ?");
            args.add(issueKey);
        }
        if (StringUtils.isNotBlank(recipient)) {
            // The three placeholders need three copies of the same pattern.
            append(where, "(RECIPIENTS LIKE ? OR CC LIKE ? OR BCC LIKE ?)");
            args.add("%" + recipient + "%");
            args.add("%" + recipient + "%");
            args.add("%" + recipient + "%");
        } else if (StringUtils.isNotBlank(to)) {
            append(where, "RECIPIENTS LIKE ?");
            args.add("%" + to + "%");
        } else if (StringUtils.isNotBlank(cc)) {
            append(where, "CC LIKE ?");
            args.add("%" + cc + "%");
        } else if (StringUtils.isNotBlank(bcc)) {
            append(where, "BCC LIKE ?");
            args.add("%" + bcc + "%");
        }
        if (StringUtils.isNotBlank(sender)) {
            // The sender must equal either the stored name or the stored key exactly; no wildcard
            // is used here.
            append(where, "(SENDER_NAME = ? OR SENDER_KEY = ?)");
            args.add(sender);
            args.add(sender);
        }
        if (null != source) {
            append(where, "SOURCE = ?");
            // The source is compared by its enum constant name.
            args.add(source.name());
        }
        AuditLogEntry[] hits = auditLogDao.filter(where.toString(), args.toArray());
        // The HashSet collapses entries that are equal by their equals method.
        return null != hits ? new HashSet<AuditLogEntry>(Arrays.asList(hits)) : Collections.<AuditLogEntry>emptySet();
    }

    /**
     * An AND is added only when something precedes. Since the type condition is always written
     * first, every later condition is joined with AND.
     */
    private void append(StringBuilder sb, String newValue) {
        if (sb.length() > 0) sb.append(" AND ");
        sb.append(newValue);
    }

}
