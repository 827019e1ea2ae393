/*
 * Lists the transitions open from an issue's current status, or picks one transition and runs it.
 * Each lookup first searches the actions of the workflow step linked to the issue's status,
 * matching either the action name or a meta attribute. Only when nothing matches there does it
 * search all workflow actions, and then it keeps only global ones. A found action runs on a
 * freshly loaded mutable copy of the issue through executeAction. Every public method catches and
 * logs its own exceptions, so callers never see a failure, and the list methods then return an
 * empty list.
 */
package com.evbeno.jira.plugin.emailissue.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilFactory;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class IssueTransitionerImpl implements IssueTransitioner {

    private Logger logger = Logger.getLogger(getClass());

    private final WorkflowManager workflowManager;
    private final WorkflowTransitionUtilFactory workflowTransitionUtilFactory;
    private final IssueManager issueManager;
    private final JiraAuthenticationContext authenticationContext;

    public IssueTransitionerImpl(
            WorkflowManager workflowManager,
            WorkflowTransitionUtilFactory workflowTransitionUtilFactory,
            IssueManager issueManager,
            JiraAuthenticationContext authenticationContext
    ) {
        this.workflowManager = workflowManager;
        this.workflowTransitionUtilFactory = workflowTransitionUtilFactory;
        this.issueManager = issueManager;
        this.authenticationContext = authenticationContext;
    }

    /**
     * Returns a new list copied from the actions of the step linked to the issue's current status.
     * The result is empty when that step has no actions (null) or when any lookup throws, for
     * example on a null linked step.
     */
    @Override
    public List<ActionDescriptor> getAllTransitions(Issue issue) {
        List<ActionDescriptor> actions = new ArrayList<ActionDescriptor>();

        try {
            JiraWorkflow workflow = workflowManager.getWorkflow(issue);
            Status status = issue.getStatus();

            List<ActionDescriptor> issueActions = workflow.getLinkedStep(status).getActions();

            if (issueActions != null)
                actions.addAll(issueActions);

        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        return actions;
    }

    /**
     * Filters only the current step's transitions by meta attribute; unlike the transitionIssue
     * lookups, it never adds global actions from elsewhere in the workflow.
     */
    @Override
    public List<ActionDescriptor> getTransitions(Issue issue, String transitionProperty, String transitionPropertyValue) {
        List<ActionDescriptor> actions = new LinkedList<ActionDescriptor>();
        try {
            JiraWorkflow workflow = workflowManager.getWorkflow(issue);
            actions.addAll(getActionsByProperty(workflow, getAllTransitions(issue), transitionProperty, transitionPropertyValue, false));

        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }

        return actions;
    }

    @Override
    public void transitionIssue(Issue issue, ApplicationUser defaultTransitioningUser) {
        // With a null value, any action that has this meta attribute key qualifies, whatever its
        // value; the first one in the current step wins, else the first global one.
        transitionIssue(issue, "jeti.on.email.transition", null, defaultTransitioningUser);
    }

    @Override
    public void transitionIssue(Issue issue, String nameOfTheTransition, ApplicationUser defaultTransitioningUser) {
        try {
            // A null or blank name ends the call before any lookup, and nothing is logged.
            if (StringUtils.isBlank(nameOfTheTransition))
                return;
            JiraWorkflow workflow = workflowManager.getWorkflow(issue);
            Status status = issue.getStatus();
            Collection<ActionDescriptor> issueActions = workflow.getLinkedStep(status).getActions();

            ActionDescriptor actionByName = getActionByName(workflow, issueActions, nameOfTheTransition, false);
            // Fallback over the whole workflow that accepts only global actions, so a same-named
            // non-global action belonging to another step is never chosen.
            if (actionByName == null) {
                issueActions = workflow.getAllActions();
                actionByName = getActionByName(workflow, issueActions, nameOfTheTransition, true);
            }
            if (actionByName != null) {
                logger.debug("Transition being called: " + nameOfTheTransition);
                // The issue is reloaded by id because executeAction needs a MutableIssue and the
                // parameter is typed only as Issue.
                executeAction(workflow, issueManager.getIssueObject(issue.getId()), actionByName, defaultTransitioningUser);
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns the first action whose name equals nameOfTheTransition ignoring case, so "close"
     * matches "Close". With globalOnly, a name match that is not global is skipped and the search
     * goes on. A null or empty collection yields null.
     */
    private ActionDescriptor getActionByName(JiraWorkflow workflow, Collection<ActionDescriptor> issueActions, String nameOfTheTransition, boolean globalOnly) {
        ActionDescriptor result = null;
        if (issueActions != null && !issueActions.isEmpty()) {
            for (Iterator iterator = issueActions.iterator(); iterator.hasNext(); ) {
                ActionDescriptor ad = (ActionDescriptor) iterator.next();
                if (ad.getName().equalsIgnoreCase(nameOfTheTransition)) {
                    if (!globalOnly || workflow.isGlobalAction(ad)) {
                        result = ad;
                        break;
                    }

                }
            }
        }
        return result;
    }

    /**
     * Collects, in input order, every action whose meta attributes contain the key
     * transitionProperty and, when transitionPropertyValue is non-null, whose value equals it
     * ignoring case. Example: meta {approve=Yes} matches property approve with value "yes" or
     * null, but not with "no". An action without the key never matches, even when the value sought
     * is null.
     */
    private Collection<ActionDescriptor> getActionsByProperty(JiraWorkflow workflow, Collection<ActionDescriptor> issueActions, String transitionProperty, String transitionPropertyValue, boolean globalOnly) {
        Collection<ActionDescriptor> result = new LinkedList<ActionDescriptor>();
        if (issueActions != null && !issueActions.isEmpty()) {

            for (ActionDescriptor ad : issueActions) {
                Map meta = ad.getMetaAttributes();
                String metaValue = meta.get(transitionProperty) == null ? null : meta.get(transitionProperty).toString();
                if (meta.containsKey(transitionProperty)
                        && (transitionPropertyValue == null || transitionPropertyValue.equalsIgnoreCase(metaValue))
                        && (!globalOnly || workflow.isGlobalAction(ad))) {
                    result.add(ad);
                }
            }
        }
        return result;
    }


    /**
     * Uses the same test as getActionsByProperty but returns the first match, or null, so
     * collection order decides which transition runs when several qualify.
     */
    private ActionDescriptor getActionByProperty(JiraWorkflow workflow, Collection<ActionDescriptor> issueActions, String transitionProperty, String transitionPropertyValue, boolean globalOnly) {
        ActionDescriptor result = null;
        if (issueActions != null && !issueActions.isEmpty()) {
            for (Iterator iterator = issueActions.iterator(); iterator.hasNext(); ) {
                ActionDescriptor ad = (ActionDescriptor) iterator.next();
                Map meta = ad.getMetaAttributes();
                String metaValue = meta.get(transitionProperty) == null ? null : meta.get(transitionProperty).toString();
                if (meta.containsKey(transitionProperty)
                        && (transitionPropertyValue == null || transitionPropertyValue.equalsIgnoreCase(metaValue))
                        && (!globalOnly || workflow.isGlobalAction(ad))) {
                    result = ad;
                    break;
                }
            }
        }
        return result;
    }


    @Override
    public void transitionIssue(Issue issue, String transitionProperty, String transitionPropertyValue, ApplicationUser defaultTransitioningUser) {
        try {
            JiraWorkflow workflow = workflowManager.getWorkflow(issue);
            Status status = issue.getStatus();
            Collection<ActionDescriptor> issueActions = workflow.getLinkedStep(status).getActions();

            // Tries the step's own actions first without the global filter, and falls back to the
            // workflow's global actions only on a miss, in the same way as the by-name lookup.
            ActionDescriptor actionByProperty = getActionByProperty(workflow, issueActions, transitionProperty, transitionPropertyValue, false);
            if (actionByProperty == null) {
                issueActions = workflow.getAllActions();
                actionByProperty = getActionByProperty(workflow, issueActions, transitionProperty, transitionPropertyValue, true);
            }
            if (actionByProperty != null)
                executeAction(workflow, issueManager.getIssueObject(issue.getId()), actionByProperty, defaultTransitioningUser);

        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds one WorkflowTransitionUtil with the issue, action id and empty params, then reuses it
     * for each attempt, changing only the user key. If all three candidate users are null, nothing
     * runs and nothing is logged.
     */
    private void executeAction(JiraWorkflow workflow, MutableIssue mutableIssue, ActionDescriptor action, ApplicationUser defaultTransitioningUser) {
        if (action == null)
            return;
        WorkflowTransitionUtil workflowProgress = workflowTransitionUtilFactory.create();
        workflowProgress.setIssue(mutableIssue);
        workflowProgress.setAction(action.getId());
        workflowProgress.setParams(new HashMap());

        // Try the logged-in user first, then the default user, then the reporter.
        if (authenticationContext.getLoggedInUser() != null) {
            // A failure here or for the default user is swallowed without logging so that the next
            // candidate is tried.
            try {
                workflowProgress.setUserkey(authenticationContext.getLoggedInUser().getKey());
                workflowManager.doWorkflowAction(workflowProgress);
                return;
            } catch (Exception e) {
            }
        }

        if (defaultTransitioningUser != null) {
            try {
                workflowProgress.setUserkey(defaultTransitioningUser.getKey());
                workflowManager.doWorkflowAction(workflowProgress);
                return;
            } catch (Exception e) {
            }
        }

        // Last candidate: only a failure at this stage is logged, and it ends the chain.
        if (mutableIssue.getReporter() != null) {
            try {
                workflowProgress.setUserkey(mutableIssue.getReporter().getKey());
                workflowManager.doWorkflowAction(workflowProgress);
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        }
    }

}
