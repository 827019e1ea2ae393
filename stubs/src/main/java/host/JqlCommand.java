/* Part of the stand-in host (Jira is not rebuilt): the runner's "jql" command. */
package host;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * {@code jql FUNCTION [ARG ...]}: the values of a JQL function of the descriptor (arguments
 * separated by spaces, "quoted" when they hold spaces), as the issue keys they stand for, after
 * the function checked its arguments. {@code jql QUERY}: the issues a JQL query finds. Both as
 * the logged-in user.
 */
public class JqlCommand {

	private JqlCommand() {
	}

	public static String run(Host host, Commands commands, String args) throws Exception {
		Jira jira = host.jira;
		ApplicationUser user = (ApplicationUser) jira.loggedIn();
		String first = StringUtils.substringBefore(args.trim(), " ");
		MessageSet errors = new MessageSetImpl();
		List<Object> issues = new ArrayList<Object>();
		if (!first.isEmpty() && EventServices.functionModule(jira, first) != null) {
			List<String> arguments = new ArrayList<String>();
			Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(args.trim().substring(first.length()));
			while (m.find()) arguments.add(m.group(1) != null ? m.group(1) : m.group(2));
			AbstractJqlFunction function = EventServices.function(jira, first, arguments, user, errors);
			if (errors.hasAnyErrors()) return "errors: " + errors.getErrorMessages();
			for (QueryLiteral l : function.getValues(Proxies.record(QueryCreationContext.class), EventServices.operand(arguments),
					Proxies.record(TerminalClause.class))) {
				issues.add(jira.find("issue", "id", l.getLongValue()));
			}
		} else {
			Object index = host.services.get(com.atlassian.jira.issue.index.IssueIndexManager.class);
			EventServices.Search search = new EventServices.Search(jira, index instanceof EventServices.Index ? (EventServices.Index) index
					: new EventServices.Index());
			SearchService.ParseResult pr = search.parseQuery(user, args.trim());
			if (pr.getErrors().hasAnyErrors()) return "errors: " + pr.getErrors().getErrorMessages();
			issues.addAll(search.issues(pr.getQuery(), user, false));
		}
		List<String> keys = new ArrayList<String>();
		for (Object issue : issues) keys.add(issue == null ? "?" : ((Issue) issue).getKey());
		return keys.isEmpty() ? "no issues" : StringUtils.join(keys, ", ");
	}
}
