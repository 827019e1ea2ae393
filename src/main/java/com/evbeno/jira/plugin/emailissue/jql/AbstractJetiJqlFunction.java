/*
 * Base class for JQL functions that turn email audit-log records into issue id literals. getValues
 * asks the subclass to build an AuditLogSearcher from the function's raw arguments. It runs that
 * searcher against the audit log DAO, keeps the ids of entries whose issue still exists according
 * to IssueSearcher, and wraps each id as a QueryLiteral. resolveDate is shared by subclasses to
 * read an argument as either a dd/MM/yyyy date or a duration counted back from now.
 */
package com.evbeno.jira.plugin.emailissue.jql;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractJetiJqlFunction extends AbstractJqlFunction {

    private final ActiveObjects ao;
    protected final UserResolver userResolver;
    protected final AuditLogDao auditLogDao;
    private static final String DATE_FORMAT = "dd/MM/yyyy";
    private final IssueSearcher issueSearcher;

    protected AbstractJetiJqlFunction(ActiveObjects ao, UserResolver userResolver, IssueSearcher issueSearcher) {
        this.ao = ao;
        this.userResolver = userResolver;
        this.issueSearcher = issueSearcher;
        // The DAO is built once per function instance from the same ActiveObjects service, so
        // every search made by this instance goes through it.
        this.auditLogDao = new AuditLogDao(ao);
    }

    protected Collection<AuditLogEntry> searchAuditLog(AuditLogSearcher searcher) {
        return searcher.search(auditLogDao);
    }

    protected Collection<Long> searchAuditLogForIssues(AuditLogSearcher searcher) {
        Collection<AuditLogEntry> entries = searchAuditLog(searcher);
        List<Long> issueIds = new ArrayList<Long>(entries.size());
        for (AuditLogEntry ale: entries) {
            // Entries with no issue id, or whose issue no longer exists, are dropped, so no
            // literal points at a missing issue. Two entries on the same issue add its id twice,
            // because the list is not deduplicated.
            if (null != ale.getIssueId() && issueSearcher.issueExists(ale.getIssueId())) {
                issueIds.add(ale.getIssueId());
            }
        }
        return issueIds;
    }

    @Override
    public List<QueryLiteral> getValues(@Nonnull final QueryCreationContext queryCreationContext, @Nonnull final FunctionOperand functionOperand, @Nonnull final TerminalClause terminalClause) {
        Assertions.notNull("queryCreationContext", queryCreationContext);
        final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        final List<String> args = functionOperand.getArgs();
        // The searcher is rebuilt from the arguments on each evaluation. validate runs separately,
        // so createSearcher must cope with blank or unresolvable arguments on its own.
        AuditLogSearcher als = createSearcher(args);
        Collection<Long> issueIds = searchAuditLogForIssues(als);
        for (Long iid: issueIds) {
            literals.add(new QueryLiteral(functionOperand, iid));
        }

        return literals;
    }

    protected abstract AuditLogSearcher createSearcher(List<String> args);

    /**
     * Tries a dd/MM/yyyy date first and falls back to a duration. "31/03/2014" parses directly,
     * while "-5d" fails as a date and goes to the duration path. Blank input, or text that is
     * neither a date nor a duration, gives null.
     */
    protected Date resolveDate(String dateString) {
        if (StringUtils.isNotBlank(dateString)) {
            Date date = parseDate(dateString);
            if (null == date) {
                dateString = dateString.trim();
                // The leading minus is optional, so "-5d" and "5d" both become "5d" and point to
                // the same moment in the past.
                dateString = dateString.startsWith("-") ? dateString.substring(1) : dateString;
                try {
                    long seconds = DateUtils.getDuration(dateString);
                    Calendar cal = Calendar.getInstance();
                    // DateUtils.getDuration returns seconds, which are narrowed to int for
                    // Calendar.add and subtracted from the current time.
                    cal.add(Calendar.SECOND, -1 * new Long(seconds).intValue());
                    date = cal.getTime();
                } catch (InvalidDurationException e) {
                    // seems parameter was neither date or duration
                }
            }
            return date;
        }
        return null;
    }

    protected Date parseDate(String dateString) {
        if (StringUtils.isBlank(dateString)) return null;
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It is
        // lenient by default, and parse(String) reads only a leading prefix, so trailing text
        // after a valid date is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        try {
            return sdf.parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

}
