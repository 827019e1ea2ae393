/*
 * Checks one issue against a JQL condition and, if it matches, passes a prepared email definition
 * to the email sender. run() is the background path: it sets the stored user as the thread's
 * logged-in user, reloads the issue by id, reindexes it and then matches. It clears the logged-in
 * user in a finally block. executeSynchronously() matches against the issue already held in the
 * definition, without reloading or reindexing. Both paths log failures instead of throwing them to
 * the caller.
 */
package com.evbeno.jira.plugin.emailissue.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.mail.EmailSender;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AsyncPostFunctionExecutor implements Runnable {
	private static Logger logger = Logger.getLogger(AsyncPostFunctionExecutor.class);
    private final EmailSender emailBuilder;
    private final IssueSearcher issueSearcher;
    private final IssueManager issueManager;
    /**
     * Used twice: as the thread's logged-in user in run() and as the sending user passed to
     * sendEmailAsync.
     */
    private final ApplicationUser user;
    private final EmailDefinitionImpl emailDefinition;
    /**
     * When blank, execute does nothing, so no email is sent.
     */
    private final String jqlCondition;
    private final JiraAuthenticationContext authenticationContext;

    public AsyncPostFunctionExecutor(EmailSender emailBuilder,
            IssueSearcher issueSearcher,
            IssueManager issueManager,
            JiraAuthenticationContext authenticationContext,
            ApplicationUser user,
            EmailDefinitionImpl emailDefinition,
            String jqlCondition) {
        this.emailBuilder = emailBuilder;
        this.issueSearcher = issueSearcher;
        this.issueManager = issueManager;
        this.user = user;
        this.emailDefinition = emailDefinition;
        this.jqlCondition = jqlCondition;
        this.authenticationContext = authenticationContext;

    }

    public void run() {
    	try {
            // Set before execute so the search, reindex and send all see this user as the current
            // one.
            authenticationContext.setLoggedInUser(user);    	
            execute(true);
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        } finally {
        	// Cleared on every exit, including failures, so the thread does not keep this user for
        	// whatever it runs next.
        	authenticationContext.setLoggedInUser((ApplicationUser) null);
        }
    }

    public void executeSynchronously() {
        try {
            execute(false);
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }

    private void execute(boolean reindex) {
        try {
            // Needs both a definition and a non-blank condition; otherwise the call ends quietly.
            if (emailDefinition != null && StringUtils.isNotBlank(jqlCondition)) {
                Issue issueToSendInEmail = emailDefinition.getIssueObject();
                if(reindex){
                    // Reloading by id gets the issue's current stored state, and reindexing lets
                    // the JQL match see those values rather than older index data.
                    issueToSendInEmail = this.issueManager.getIssueObject(emailDefinition.getIssueObject().getId());
                    issueSearcher.reIndexIssue(issueToSendInEmail);
                }
                if (issueSearcher.issueMatchesJQL(jqlCondition, issueToSendInEmail, true)) {
                    // The possibly reloaded issue replaces the one in the definition, so the email
                    // is built from the same state that passed the match.
                    emailDefinition.setIssue(issueToSendInEmail);
                    emailBuilder.sendEmailAsync(emailDefinition, user);
                }
            }
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }

}
