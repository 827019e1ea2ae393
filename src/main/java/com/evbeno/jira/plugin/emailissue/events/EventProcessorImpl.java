/*
 * Turns a Jira issue event into zero or more outgoing emails by matching it against the
 * notification rules of the context resolved for the issue. processIssueEvent reloads the issue,
 * optionally reindexes it and resolves the context. resolveNotification then walks the sorted
 * rules, applying event-type, JQL, changelog and service desk checks. buildEmailDefinition turns
 * each matched rule into an email definition, which is handed to the sender asynchronously. A
 * deletion event ends with the issue being deindexed inside a finally block, so this happens even
 * when matching returns early. Exceptions are logged rather than propagated to the caller.
 */
package com.evbeno.jira.plugin.emailissue.events;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.evbeno.jira.plugin.emailissue.action.AddAttachmentType;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.EmailSource;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.action.config.IssueField;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEvent;
import com.evbeno.jira.plugin.emailissue.entity.NotificationRecipient;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplate;
import com.evbeno.jira.plugin.emailissue.entity.RuleProcessorType;
import com.evbeno.jira.plugin.emailissue.mail.EmailSender;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;
import com.evbeno.jira.plugin.emailissue.template.MailTemplateManager;
import com.evbeno.jira.plugin.emailissue.util.AnonymousUser;
import com.evbeno.jira.plugin.emailissue.util.CollectionUtils;
import com.evbeno.jira.plugin.emailissue.workflow.EmailDefinitionImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class EventProcessorImpl implements EventProcessor {
    private static final String JQL_PATTERN = "({0}) AND (issuekey={1})";

    private Logger logger = Logger.getLogger(getClass());

    private final ContextDao contextDao;
    private final EmailSender emailSender;
    private final JiraAuthenticationContext authContext;
    private final GroupManager groupManager;
    private final ProjectRoleManager projectRoleManager;
    private final CustomFieldManager customFieldManager;
    private final MailTemplateManager mailTemplateManager;
    private final UserPreferencesManager userPreferencesManager;

    private final IssueIndexManager issueIndexManager;

    private final SearchService searchService;

    private final IssueSearcher issueSearcher;

    private final IssueManager issueManager;

    private final ServiceDeskManager serviceDeskManager;

    public EventProcessorImpl(
            UserPreferencesManager userPreferencesManager,
            ContextDao contextDao,
            EmailSender emailBuilder,
            JiraAuthenticationContext authContext,
            GroupManager groupManager,
            ProjectRoleManager projectRoleManager,
            CustomFieldManager customFieldManager,
            MailTemplateManager mailTemplateManager,
            IssueIndexManager issueIndexManager,
            SearchService searchService,
            IssueSearcher issueSearcher,
            IssueManager issueManager,
            ServiceDeskManager serviceDeskManager
    ) {
        this.contextDao = contextDao;
        this.authContext = authContext;
        this.emailSender = emailBuilder;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.customFieldManager = customFieldManager;
        this.mailTemplateManager = mailTemplateManager;
        this.userPreferencesManager = userPreferencesManager;
        this.searchService = searchService;
        this.issueIndexManager = issueIndexManager;
        this.issueSearcher = issueSearcher;
        this.issueManager = issueManager;
        this.serviceDeskManager = serviceDeskManager;
    }

    /**
     * Listener entry point: the issue is reindexed before rule matching.
     */
    @Override
    public void processIssueEvent(IssueEvent issueEvent) {
        processIssueEvent(issueEvent, true);
    }

    /**
     * Same processing as processIssueEvent, with the reindex step skipped.
     */
    @Override
    public void processIssueEventSynchronously(IssueEvent issueEvent) {
        processIssueEvent(issueEvent, false);
    }

    /**
     * reindexIssue decides only whether issueSearcher.reIndexIssue runs before the context is
     * resolved. Every later step is the same for both entry points.
     */
    private void processIssueEvent(final IssueEvent issueEvent, boolean reindexIssue) {
        try {

            ApplicationUser remoteUser = issueEvent.getUser();
            // Events without a user get an AnonymousUser, so the email definition and the sender
            // always receive a non-null user.
            if (remoteUser == null) {
                remoteUser = new AnonymousUser();
            }

            // skip events that should not send mail
            if (!issueEvent.isSendMail()) {
                return;
            }

            // process
            if (issueEvent != null && issueEvent.getIssue() != null) {
                try {

                    // The issue is reloaded by id so that matching and templates see its stored
                    // state rather than the event's copy.
                    Issue issueFromDb = issueManager.getIssueObject(issueEvent.getIssue().getId());

                    // if deleted
                    if (issueFromDb == null) {
                        issueFromDb = issueEvent.getIssue();
                    }

                    if (reindexIssue) {
                        issueSearcher.reIndexIssue(issueFromDb);
                    }

                    // Processing stops when there is no context or notification template, or the
                    // template is disabled. A null disabled flag counts as enabled because
                    // Boolean.TRUE.equals is used.
                    Context context = mailTemplateManager.resolveContext(issueFromDb, contextDao);

                    if (context == null || context.getNotification() == null || Boolean.TRUE.equals(context.getNotification().getDisabled())) {
                        return;
                    }

                    // check if service desk project
                    boolean serviceDeskProject = serviceDeskManager.isServiceDeskProject(issueFromDb.getProjectId());

                    RuleProcessorType ruleProcessorType = context.getNotification().getRuleProcessorType();
                    // A missing rule processor type means PROCESS_FIRST_MATCHING, so
                    // resolveNotification keeps at most one rule from its main loop.
                    ruleProcessorType = ruleProcessorType == null ? RuleProcessorType.PROCESS_FIRST_MATCHING : ruleProcessorType;

                    List<NotificationEvent> matchingEvents = Collections.EMPTY_LIST;

                    // matching notification events
                    if (context.getNotification().hasNotificationForEvent(issueEvent)) {
                        matchingEvents = resolveNotification(context.getNotification(), issueEvent.getEventTypeId(), issueEvent, issueFromDb, ruleProcessorType, serviceDeskProject);
                    } else {
                        matchingEvents = resolveNotification(context.getNotification(), NotificationEvent.DEFAULT_EVENT_TYPE.getId(), issueEvent, issueFromDb, ruleProcessorType, serviceDeskProject);
                    }

                    // if no matching events - quit
                    if (matchingEvents == null || matchingEvents.isEmpty()) {
                        return;
                    }

                    // send notification for matching events
                    if (matchingEvents != null) {
                        // Each matched rule produces its own email definition and asynchronous
                        // send, with remoteUser passed as the acting user.
                        for (NotificationEvent event : matchingEvents) {

                            // build email definition
                            EmailDefinition emailDefinition = this.buildEmailDefinition(event, issueFromDb, issueEvent, remoteUser);
                            // send emails
                            this.emailSender.sendEmailAsync(emailDefinition, remoteUser);
                        }
                    }
                } finally {
                    // This runs after every return above, so a deleted issue leaves the index even
                    // when no rule matched. The cast needs the injected index manager to also be
                    // an IssueIndexingService. Otherwise the ClassCastException reaches the outer
                    // catch and is logged. A failed deindex is ignored.
                    if (issueEvent.getEventTypeId() == EventType.ISSUE_DELETED_ID) {
                        try {
                            ((IssueIndexingService) this.issueIndexManager).deIndex(issueEvent.getIssue());
                        } catch (IndexException e1) {
                            // do nothing
                        }
                    }
                }
            }

        } catch (Exception e) {
            // log any unexpected failure
            logger.error(e.getMessage(), e);
        }
    }


    /**
     * Returns true unless a filter of the rule rejects the issue. The JQL filter is checked first,
     * and any exception while checking counts as no match. The changelog filter then passes only
     * if at least one listed field is in changedFields. For example, a filter naming
     * customfield_10000 whose field is called "Severity" passes when changedFields holds
     * "severity". The "changed" check is case-insensitive and accepts either the field name or the
     * field id.
     */
    private boolean isIssueIncludedInEventFilter(Long eventTypeId, IssueEvent issueEvent, Issue issue, NotificationEvent event, HashSet<String> changedFields) {
        boolean included = true;
        if (StringUtils.isNotBlank(event.getJQLFilter())) {
            try {
                // If this check throws, the issue is treated as not matching the filter.
                included = issueSearcher.issueMatchesJQL(event.getJQLFilter(), issue, true);
            } catch (Exception e) {
                included = false;
                logger.error(e.getMessage(), e);
            } finally {
                // For deletion events the JQL check is followed by deindexing the issue, whether
                // or not the check threw.
                if (eventTypeId == EventType.ISSUE_DELETED_ID) {
                    try {
                        ((IssueIndexingService) this.issueIndexManager).deIndex(issue);
                    } catch (IndexException e1) {
                        // do nothing
                    }
                }
            }
        }
        // Events without a changelog skip the changelog filter entirely and keep the JQL result.
        if (included && StringUtils.isNotBlank(event.getChangelogFilter()) && issueEvent.getChangeLog() != null) {
            included = false;
            for (String changelogFieldFilter : event.getChangelogFilterNames()) {
                if (changelogFieldFilter!=null) {
                    // A comment filter entry matches any event that carries a comment, even when
                    // the changelog has no comment item.
                    if(
                            IssueField.COMMENT.getId().equals(changelogFieldFilter)
                                    && issueEvent.getComment()!=null
                    ) {
                        included = true;
                        break;
                    }

                    // custom fields
                    if(changelogFieldFilter.startsWith("customfield_")) {
                        CustomField customField = customFieldManager.getCustomFieldObject(changelogFieldFilter);
                        if(customField!=null && (
                                CollectionUtils.containsIgnoreCase(changedFields, customField.getName())
                                        || CollectionUtils.containsIgnoreCase(changedFields, customField.getId())
                        )) {
                            included = true;
                            break;
                        }
                    } else {
                        // Other keys must name a known IssueField, which is matched by its
                        // changelog field name or its id.
                        IssueField issueField = IssueField.getById(changelogFieldFilter);
                        if(issueField!=null && (
                                CollectionUtils.containsIgnoreCase(changedFields, issueField.getChangelogFieldName())
                                        || CollectionUtils.containsIgnoreCase(changedFields, issueField.getId())
                        )) {
                            included = true;
                            break;
                        }

                    }
                }
            }
        }
        return included;
    }

    /**
     * Collects the "field" value of each change item into a set, so repeated changes to one field
     * collapse into one entry.
     */
    private HashSet<String> getChangedFields(List<GenericValue> changeItems) {
        HashSet<String> fields = new HashSet<String>();

        for (GenericValue changeItem : changeItems) {
            String field = changeItem.getString("field");
            fields.add(field);
        }

        return fields;
    }

    /**
     * Loads the ChangeItem rows whose group equals the changelog's id. A null changelog or a
     * failed query gives the immutable empty list, which callers only read.
     */
    private List<GenericValue> getChangeItems(GenericValue changeLog) {
        List<GenericValue> changeItems = Collections.EMPTY_LIST;
        try {
            if (changeLog == null) {
                return changeItems;
            }
            Map params = new HashMap();
            params.put("group", changeLog.get("id"));
            changeItems = changeLog.internalDelegator.findByAnd("ChangeItem", params);
        } catch (GenericEntityException e) {
            // do nothing
        }

        return changeItems;
    }

    /**
     * Sorts the rule's recipients into to, cc and bcc. A key prefixed with its own type and a
     * colon holds a literal value: "cc:list" gives cc "list", and a later such entry replaces an
     * earlier one. Any other key is resolved to a Recipient object, and keys that resolve to null
     * are dropped.
     */
    private EmailDefinition buildEmailDefinition(NotificationEvent event, Issue issueFromDb, IssueEvent issueEvent, ApplicationUser loggedInUser) {
        // options
        EmailOptions options = new EmailOptions(event.getEmailOptions());

        // recipients
        ArrayList<Recipient> recipients = new ArrayList<Recipient>();
        ArrayList<Recipient> copyRecipients = new ArrayList<Recipient>();
        ArrayList<Recipient> blindcopyRecipients = new ArrayList<Recipient>();

        String to = null;
        String cc = null;
        String bcc = null;

        for (NotificationRecipient r : event.getRecipients()) {
            if ("to".equals(r.getRecipientType())) {
                if (r.getRecipientKey() != null && r.getRecipientKey().startsWith("to:")) {
                    // "to".length() + 1 is 3, which strips exactly the "to:" prefix; the cc and
                    // bcc branches below do the same with their own prefix lengths.
                    to = r.getRecipientKey().substring("to".length() + 1);
                } else {
                    Recipient rec = Recipient.getRecipientObject(r.getRecipientKey(), customFieldManager, groupManager, projectRoleManager, authContext.getI18nHelper());
                    if (rec != null) {
                        recipients.add(rec);
                    }
                }
            } else if ("cc".equals(r.getRecipientType())) {
                if (r.getRecipientKey() != null && r.getRecipientKey().startsWith("cc:")) {
                    cc = r.getRecipientKey().substring("cc".length() + 1);
                } else {
                    Recipient rec = Recipient.getRecipientObject(r.getRecipientKey(), customFieldManager, groupManager, projectRoleManager, authContext.getI18nHelper());
                    if (rec != null) {
                        copyRecipients.add(rec);
                    }
                }
            } else if ("bcc".equals(r.getRecipientType())) {
                if (r.getRecipientKey() != null && r.getRecipientKey().startsWith("bcc:")) {
                    bcc = r.getRecipientKey().substring("bcc".length() + 1);
                } else {
                    Recipient rec = Recipient.getRecipientObject(r.getRecipientKey(), customFieldManager, groupManager, projectRoleManager, authContext.getI18nHelper());
                    if (rec != null) {
                        blindcopyRecipients.add(rec);
                    }
                }
            }
        }

        EmailDefinitionImpl def = new EmailDefinitionImpl(
                issueFromDb,
                recipients,
                copyRecipients,
                blindcopyRecipients,
                options,
                event.getEmailBody(),
                event.getEmailSubject(),
                loggedInUser,
                to,
                cc,
                bcc,
                authContext.getI18nHelper(),
                null,
                EmailSource.EVENT
        );
        // The customer notification flag is copied from the rule, so the sender can tell service
        // desk customer mail from internal mail.
        def.setCustomerNotification(event.isServiceDeskCustomerNotification());

        // add attachments setting
        if (StringUtils.isNotEmpty(event.getAddAttachmentsType()) && !AddAttachmentType.NONE.name().equalsIgnoreCase(event.getAddAttachmentsType())) {
            AddAttachmentType aat = AddAttachmentType.getByName(event.getAddAttachmentsType());
            if (aat != null) {
                def.setAttachmentObjects(aat.filterAttachments(issueFromDb, null).toArray(new Attachment[0]));
            }
        }

        // resolve email template
        def.setEmailTemplate(event.getTemplate());

        // service desk notifications
        if (event.isServiceDeskCustomerNotification() && event.getTemplate() == null) {
            // The fallback template is the default for the first service desk event type in the
            // rule's set. This expects the set to be non-empty.
            ServiceDeskEvent serviceDeskEvent = event.getServiceDeskEventTypes().iterator().next();
            def.setEmailTemplate(serviceDeskEvent.getDefaultTemplate());
        }

        // comment events
        if (
                issueEvent.getEventTypeId() == EventType.ISSUE_COMMENTED_ID
                        || issueEvent.getEventTypeId() == EventType.ISSUE_COMMENT_EDITED_ID
        ) {
            // suppress comment event publish
            options.setSuppressCommentEvent(true);
        }

        // send issue event
        def.setIssueEvent(issueEvent);

        // The comment body and the comment object are both passed on, so templates can use either.
        if (issueEvent.getComment() != null) {
            def.setComment(issueEvent.getComment().getBody());
            def.setCommentObject(issueEvent.getComment());
        }

        return def;
    }


    /**
     * Resolves the notification events of the template that match the issue event.
     */
    public List<NotificationEvent> resolveNotification(NotificationTemplate notification, Long eventTypeId, IssueEvent issueEvent, Issue issueFromDb, RuleProcessorType ruleProcessorType, boolean serviceDeskProject) {

        List<NotificationEvent> matchingEventNotifications = new LinkedList<NotificationEvent>();
        // Counts as a public comment only when the event has a comment that the service desk
        // manager does not mark as internal.
        boolean publicCommentInEvent = issueEvent.getComment() != null && !serviceDeskManager.isInternalComment(issueEvent.getComment());

        boolean customerNotificationMatched = false;

        // Change items are loaded once and shared by the changelog filter and the service desk
        // translation.
        List<GenericValue> changeItems = this.getChangeItems(issueEvent.getChangeLog());
        HashSet<String> changedFields = this.getChangedFields(changeItems);

        // Stays null outside service desk projects, and also for events that map to no service
        // desk event. In both cases every customer-notification rule is skipped by the
        // eventToResolve == null test below.
        IssueEvent sdIssueEvent = serviceDeskProject ? translateEventForServiceDesk(issueFromDb, issueEvent, changeItems) : null;

        List<NotificationEvent> notificationEvents = notification.getEventsSorted();
        for (NotificationEvent event : notificationEvents) {
            // skip disabled
            if (Boolean.TRUE.equals(event.getDisabled())) {
                continue;
            }

            // Customer-notification rules in a service desk project are checked against the
            // translated event, for example ISSUE_RESOLVED instead of ISSUE_UPDATED. All other
            // rules see the original event.
            IssueEvent eventToResolve = serviceDeskProject && event.isServiceDeskCustomerNotification() ? sdIssueEvent : issueEvent;
            // A rule is skipped in any of these cases: its event has no translation; it neither
            // includes the default type being resolved nor the event itself; its filters reject
            // the issue; it is a customer rule outside a service desk project; or it is a customer
            // comment rule while the event's comment is internal.
            if (
                    eventToResolve == null
                    || (!(NotificationEvent.DEFAULT_EVENT_TYPE.getId().equals(eventTypeId) && event.isIncludesEventType(eventTypeId))
                            && !event.isIncludesIssueEvent(eventToResolve)
                    )
                    || !isIssueIncludedInEventFilter(eventTypeId, eventToResolve, issueFromDb, event, changedFields)
                    || (
                    // non-sd request skip sd events
                    !serviceDeskProject && event.isServiceDeskCustomerNotification()
                            || (
                            // sd request process only public comment events
                            serviceDeskProject
                                    && event.isServiceDeskCustomerNotification()
                                    && event.getServiceDeskEventTypes().contains(ServiceDeskEvent.REQUEST_COMMENTED_ADDED)
                                    && issueEvent.getComment() != null
                                    && !publicCommentInEvent
                    )
            )
            ) {
                continue;
            }

            // customer notification ok
            if (event.isServiceDeskCustomerNotification()) {
                customerNotificationMatched = true;
            }

            // add to matches
            matchingEventNotifications.add(event);
            // Under first-matching, the loop stops after the first accepted rule, which is the
            // earliest in getEventsSorted order.
            if (ruleProcessorType != RuleProcessorType.PROCESS_ALL_MATCHING) {
                break;
            }
        }

        // process public comment notification for sd issue
        if (publicCommentInEvent && serviceDeskProject && !customerNotificationMatched) {
            // notification not matched - try matching public comment event
            for (NotificationEvent event : notificationEvents) {
                if (
                        // not disabled
                        !Boolean.TRUE.equals(event.getDisabled())
                        // not already matched
                        && !matchingEventNotifications.contains(event)
                        // customer request
                        && event.isServiceDeskCustomerNotification()
                        && event.getServiceDeskEventTypes().contains(ServiceDeskEvent.REQUEST_COMMENTED_ADDED)
                ) {
                    // add to matches
                    matchingEventNotifications.add(event);
                }
            }
        }


        return matchingEventNotifications;
    }

    /**
     * Returns null for events that map to no service desk event, and the original event for other
     * mapped events. An update whose resolution goes from empty to set becomes an ISSUE_RESOLVED
     * event. An update whose resolution goes from set to empty becomes ISSUE_REOPENED. All other
     * data is copied from the original event.
     */
    private IssueEvent translateEventForServiceDesk(Issue issueFromDb, IssueEvent issueEvent, List<GenericValue> changeItems) {

        IssueEvent translatedEvent = null;
        if (ServiceDeskEvent.isValidForServiceDesk(issueEvent)) {
            translatedEvent = issueEvent;
            if (EventType.ISSUE_UPDATED_ID.equals(issueEvent.getEventTypeId())) {
                GenericValue resolutionChangeItem = getChangeItem(changeItems, "resolution");
                if (resolutionChangeItem != null) {
                    String oldValue = resolutionChangeItem.getString("oldstring");
                    String newValue = resolutionChangeItem.getString("newstring");

                    if (StringUtils.isEmpty(oldValue) && StringUtils.isNotEmpty(newValue)) {
                        // Resolved
                        translatedEvent = new IssueEvent(
                                issueFromDb,
                                issueEvent.getUser(),
                                issueEvent.getComment(),
                                issueEvent.getWorklog(),
                                issueEvent.getChangeLog(),
                                issueEvent.getParams(),
                                EventType.ISSUE_RESOLVED_ID,
                                issueEvent.isSendMail(),
                                issueEvent.isSubtasksUpdated()
                        );
                    } else if (StringUtils.isNotEmpty(oldValue) && StringUtils.isEmpty(newValue)) {
                        // Reopened
                        translatedEvent = new IssueEvent(
                                issueFromDb,
                                issueEvent.getUser(),
                                issueEvent.getComment(),
                                issueEvent.getWorklog(),
                                issueEvent.getChangeLog(),
                                issueEvent.getParams(),
                                EventType.ISSUE_REOPENED_ID,
                                issueEvent.isSendMail(),
                                issueEvent.isSubtasksUpdated()
                        );
                    }
                }
            }
        }

        return translatedEvent;
    }

    /**
     * Returns the first change item whose field equals fieldName ignoring case, or null when none
     * does.
     */
    private GenericValue getChangeItem(List<GenericValue> changeItems, String fieldName) {
        for (GenericValue changeItem : changeItems) {
            if (changeItem.getString("field").equalsIgnoreCase(fieldName)) {
                return changeItem;
            }
        }

        return null;
    }
}
