/*
 * JQL function returning issues found in outgoing email audit entries. Only the first argument is
 * read. It is either a plain value, matched against any recipient field, or comma-separated
 * key=value pairs that set individual filters on an AuditLogSearcher of type OUTGOING.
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
import com.evbeno.jira.plugin.emailissue.action.EmailSource;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class IssuesSentInEmailJQLFunction extends AbstractJetiJqlFunction {

    public IssuesSentInEmailJQLFunction(ActiveObjects ao, UserResolver userResolver, IssueSearcher issueSearcher) {
        super(ao, userResolver, issueSearcher);
    }

    @Override
    public MessageSet validate(ApplicationUser user, @Nonnull final FunctionOperand functionOperand, @Nonnull final TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        List<String> args = functionOperand.getArgs();
        if (args.size() > 0 && StringUtils.isNotBlank(args.get(0))) {
        }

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
        AuditLogSearcher als = new AuditLogSearcher().as(AuditLogEntry.EmailType.OUTGOING);
        parseArgs(als, args);
        return als;
    }

    // The first argument is either a plain recipient or a comma separated list of key=value pairs
    private void parseArgs(AuditLogSearcher als, List<String> args) {
        if (!args.isEmpty() && StringUtils.isNotBlank(args.get(0))) {
            String params = args.get(0);
            // Example: "bob" has no comma or "=", so it calls sentTo("bob") and matches
            // RECIPIENTS, CC or BCC. A single "to=bob" contains "=", so it takes the pair path
            // instead.
            if (!params.contains(",") && !params.contains("=")) {
                als.sentTo(params);
            } else {
                // Example: "to=alice, dateFrom=-5d" splits into "to=alice" and "dateFrom=-5d"
                // after trimming. Keys are matched case-insensitively. Tokens without "=" and
                // unknown keys are ignored, and a repeated key keeps its last value.
                String[] tokens = params.split(",");
                for (String token: tokens) {
                    token = token.trim();
                    if (token.contains("=")) {
                        // The split is at the first "=", so a value may itself contain "=". Spaces
                        // around "=" are not trimmed, so "to = a" yields the key "to ", which
                        // matches nothing.
                        int pos = token.indexOf("=");
                        String key = token.substring(0, pos);
                        String val = token.substring(pos + 1);
                        if ("to".equalsIgnoreCase(key)) {
                            // Only one of to, cc and bcc takes effect in search, with to before cc
                            // before bcc.
                            als.to(val);
                        } else if ("cc".equalsIgnoreCase(key)) {
                            als.cc(val);
                        } else if ("bcc".equalsIgnoreCase(key)) {
                            als.bcc(val);
                        } else if ("sender".equalsIgnoreCase(key)) {
                            als.sender(val);
                        } else if ("dateFrom".equalsIgnoreCase(key)) {
                            // An unresolvable value gives null, which clears the lower bound
                            // instead of failing.
                            als.after(resolveDate(val));
                        } else if ("dateTo".equalsIgnoreCase(key)) {
                            // search adds one day to this bound, so a plain date includes the
                            // whole of that day.
                            als.before(resolveDate(val));
                        } else if ("source".equalsIgnoreCase(key)) {
                            als.source(EmailSource.valueOf(val, EmailSource.OPERATION));
                        } else if ("subject".equalsIgnoreCase(key)) {
                            als.containing(val);
                        } else if ("issue".equalsIgnoreCase(key)) {
                            als.issue(val);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // With zero required arguments, a call with no arguments matches every outgoing entry
        // whose issue exists.
        return 0;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

}
