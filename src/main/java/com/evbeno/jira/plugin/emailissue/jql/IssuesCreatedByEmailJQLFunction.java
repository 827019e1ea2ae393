/*
 * JQL function returning issues created from incoming email. Its positional arguments are sender
 * address, start date, end date and subject text, and any of them may be blank or left out.
 * validate checks each supplied argument and appends usage text when any check fails.
 * createSearcher maps the same positions onto an AuditLogSearcher of type INCOMING_ISSUE.
 */
package com.evbeno.jira.plugin.emailissue.jql;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class IssuesCreatedByEmailJQLFunction extends AbstractJetiJqlFunction {

    public IssuesCreatedByEmailJQLFunction(ActiveObjects ao, UserResolver userResolver, IssueSearcher issueSearcher) {
        super(ao, userResolver, issueSearcher);
    }

    @Override
    public MessageSet validate(ApplicationUser user, @Nonnull final FunctionOperand functionOperand, @Nonnull final TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        List<String> args = functionOperand.getArgs();
        // A blank first argument is skipped, so "" can hold the place of an unused sender.
        if (args.size() > 0 && StringUtils.isNotBlank(args.get(0))) {
            String sender = args.get(0);
            // Both the plain and the extended address forms recognised by UserResolver are
            // accepted.
            if (!userResolver.isEmailAddress(sender) && !userResolver.isExtendedEmailAddress(sender)) {
                messageSet.addErrorMessage("The first parameter of " + this.getFunctionName() + " must be a valid email address");
            }
        }
        if (args.size() > 1 && StringUtils.isNotBlank(args.get(1))) {
            // The resolved date is used only for the check. createSearcher resolves the argument
            // again, so a duration gives a slightly later moment at search time.
            Date dateFrom = resolveDate(args.get(1));
            if (null == dateFrom) {
                messageSet.addErrorMessage("The second parameter of " + this.getFunctionName() + " must be a date (e.g. 31/03/2014) or a valid duration (e.g. -5d)");
            }
        }
        if (args.size() > 2 && StringUtils.isNotBlank(args.get(2))) {
            Date dateTo = resolveDate(args.get(2));
            if (null == dateTo) {
                messageSet.addErrorMessage("The third parameter of " + this.getFunctionName() + " must be a date (e.g. 31/03/2014) or a valid duration (e.g. -5d)");
            }
        }

        // The usage text is added after the specific errors, so the user sees both.
        if (messageSet.hasAnyErrors()) {
            messageSet.addErrorMessage("The usage is: " + this.getFunctionName()
                + "(Email sddress of the sender, Date from, Date to, email subject containing)"
                + ", all parameters are optional, user \"\" for empty parameters"
                + ". Date parameters must be of format "
                + "dd/MM/yyyy"
                + " or of durations like -5d");
        }
        return messageSet;
    }

    @Override
    protected AuditLogSearcher createSearcher(List<String> args) {
        // The type is set first so that a subclass can replace it after calling this method.
        AuditLogSearcher als = new AuditLogSearcher().as(AuditLogEntry.EmailType.INCOMING_ISSUE);
        if (null != args && !args.isEmpty()) {
            if (args.size() > 0 && StringUtils.isNotBlank(args.get(0))) {
                als.from(args.get(0));
            }
            // The subject is the fourth argument, at index 3. Setting it before the dates has no
            // effect on the result.
            if (args.size() > 3 && StringUtils.isNotBlank(args.get(3))) {
                als.containing(args.get(3));
            }
            String from = args.size() > 1 && StringUtils.isNotBlank(args.get(1)) ? args.get(1) : null;
            String to = args.size() > 2 && StringUtils.isNotBlank(args.get(2)) ? args.get(2) : null;
            // between is always called, with null for a missing or unresolvable date, leaving that
            // side open. Example: ("", "-7d") sets the start to seven days ago and leaves no end
            // bound.
            als.between(resolveDate(from), resolveDate(to));
        }
        return als;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // With zero required arguments, a call with no arguments matches every incoming-issue
        // entry.
        return 0;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
