/*
 * Wraps a stored notification event and derives from its raw columns what callers need: recipient
 * names per to/cc/bcc group, the Jira event types or service desk events it covers, whether an
 * incoming issue event matches, and which changelog fields filter it. Event ids come from the
 * single event type id, or from the comma-separated id list when that list is not blank. The
 * customer-notification flag decides whether those ids are resolved through ServiceDeskEvent or
 * through Jira's EventTypeManager. A recipient key is either a predefined key, resolved through
 * Recipient.buildRecipients, or a 'type:text' entry holding manually typed addresses.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.events.ServiceDeskEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class NotificationEventImpl {

    /**
     * Backing entity; every method reads its columns afresh on each call, so results follow the
     * entity's current values.
     */
    private NotificationEvent delegate;
    /**
     * Jira services are fetched through ComponentAccessor once per wrapper instance, when these
     * fields initialise.
     */
    private EventTypeManager eventTypeManager = ComponentAccessor.getEventTypeManager();
    private GroupManager groupManager = ComponentAccessor.getGroupManager();
    private CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
    private JiraAuthenticationContext authContext = ComponentAccessor.getJiraAuthenticationContext();
    private ProjectRoleManager projectRoleManager = (ProjectRoleManager) ComponentAccessor.getComponentOfType(ProjectRoleManager.class);

    public NotificationEventImpl(NotificationEvent delegate) {
        this.delegate = delegate;
    }

    /**
     * A missing sequence number reads as 1, and the setter stores 1 for null, so callers never get
     * null here.
     */
    public Integer getSequenceNumber() {
        return delegate.getSequenceNumber() == null? 1: delegate.getSequenceNumber();
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.delegate.setSequenceNumber(sequenceNumber == null? 1: sequenceNumber);
    }

    public List<String> getRecipientNames(){
        List<String> names = recipientNames( NotificationRecipient.TYPE_TO );
        return names;
    }

    public List<String> getCopyRecipientNames(){
        List<String> names = recipientNames( NotificationRecipient.TYPE_CC );
        return names;
    }

    public List<String> getBlindCopyRecipientNames(){
        List<String> names = recipientNames( NotificationRecipient.TYPE_BCC );
        return names;
    }

    /**
     * Returns the text after the 'type:' prefix of the first recipient of the given type that
     * holds manual addresses, or null when there is none; e.g. type "cc" and key "cc:abc" give
     * "abc".
     */
    protected String getManualRecipients(String type){
        String manual = null;
        for(NotificationRecipient r : delegate.getRecipients()){
            if(type.equals(r.getRecipientType()) && r.getRecipientKey().startsWith(type + ":")){
                manual = r.getRecipientKey().substring(type.length() + 1);
                break;
            }
        }
        return manual;
    }

    public EmailOptions getEmailOptionsObject() {
        return new EmailOptions(delegate.getEmailOptions());
    }

    /**
     * Collects display names for one recipient type and sorts them alphabetically. A manual entry
     * contributes its text with the prefix stripped. Any other key, null included, is passed alone
     * to Recipient.buildRecipients, and the display name of the first built recipient is added; a
     * null or empty map adds nothing.
     */
    protected List<String> recipientNames(String type){
        NotificationRecipient[] recipients = delegate.getRecipients();
        ArrayList<String> names = new ArrayList<String>();
        for(NotificationRecipient nr : recipients){
            if(type.equals(nr.getRecipientType())){
                if(nr.getRecipientKey() != null && nr.getRecipientKey().startsWith(type + ":")){
                    names.add(nr.getRecipientKey().substring(type.length() + 1));
                }else{
                    Map<String, Recipient> r = Recipient.buildRecipients(new String[]{nr.getRecipientKey()}, customFieldManager, groupManager, projectRoleManager, authContext.getI18nHelper());
                    if(r != null && !r.isEmpty()){
                        names.add(r.values().iterator().next().getDisplayName());
                    }
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * A null id, or an id not among the resolved event types' ids, gives false.
     */
    public boolean isIncludesEventType(Long eventTypeId) {
        if (eventTypeId != null) {
            for (EventType et : getEventTypes()) {
                if (eventTypeId.equals(et.getId()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Standard notifications match by event type id through isIncludesEventType. Customer
     * notifications ask each ServiceDeskEvent from getServiceDeskEventTypes whether it includes
     * the id, so each service desk event decides which Jira event ids it covers. A null event
     * gives false.
     */
    public boolean isIncludesIssueEvent(IssueEvent issueEvent) {
        if (issueEvent != null) {
            long eventTypeId = issueEvent.getEventTypeId();
            if (!isServiceDeskCustomerNotification()) {
                return isIncludesEventType(eventTypeId);
            } else {
                for(ServiceDeskEvent serviceDeskEvent: getServiceDeskEventTypes()) {
                    if (serviceDeskEvent.isIncludesEvent(eventTypeId))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves the single stored event type id. Null or 0 gives the default type. Any other id is
     * looked up in ServiceDeskEvent or in EventTypeManager, depending on the customer flag. An
     * unknown service desk id, or an IllegalArgumentException from the lookup, yields null, which
     * getEventTypes skips.
     */
    private EventType getEventType() {
        try {
            if (delegate.getEventTypeId() == null || delegate.getEventTypeId() == 0) {
                return NotificationEvent.DEFAULT_EVENT_TYPE;
            } else {
                if (isServiceDeskCustomerNotification()) {
                    ServiceDeskEvent serviceDeskEvent = ServiceDeskEvent.byId(delegate.getEventTypeId());
                    return serviceDeskEvent == null ? null : serviceDeskEvent.toEventType();
                } else {
                    return eventTypeManager.getEventType(delegate.getEventTypeId());
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Splits the comma-separated changelog filter without trimming. Custom field ids are kept only
     * while Jira still finds the field; other names pass through unchanged. E.g.
     * 'summary,customfield_10000' always keeps 'summary', and keeps the custom field id only if
     * getCustomFieldObject returns a field. A blank filter gives an empty set.
     */
    public Set<String> getChangelogFilterNames() {
        Set<String> fieldNames = new HashSet<String>();
        if (StringUtils.isNoneBlank(delegate.getChangelogFilter())) {
            for (String changelogFilter: delegate.getChangelogFilter().split(",")) {
                if (changelogFilter.startsWith("customfield_")) {
                    CustomField cf = customFieldManager.getCustomFieldObject(changelogFilter);
                    if (cf != null) {
                        fieldNames.add(changelogFilter);
                    }
                } else {
                    fieldNames.add(changelogFilter);
                }
            }
        }

        return fieldNames;
    }

    /**
     * When the id list is blank, the single event type id decides through getEventType. Otherwise
     * each listed id is parsed and compared with the default type's id before any lookup. Ids
     * whose lookup returns null, or throws IllegalArgumentException inside the try block, are left
     * out of the set.
     */
    public Set<EventType> getEventTypes() {
        HashSet<EventType> eventTypes = new HashSet<EventType>();
        if (StringUtils.isBlank(delegate.getEventTypeIds())) {
            final EventType eventType = getEventType();
            if (eventType != null) {
                eventTypes.add(eventType);
            }
        } else {
            for (String eventTypeId: delegate.getEventTypeIds().split(",")) {
                if (NotificationEvent.DEFAULT_EVENT_TYPE.getId().equals(Long.parseLong(eventTypeId))) {
                    eventTypes.add(NotificationEvent.DEFAULT_EVENT_TYPE);
                } else {
                    try {
                        EventType eventType = null;
                        if (isServiceDeskCustomerNotification()) {
                            ServiceDeskEvent serviceDeskEvent = ServiceDeskEvent.byId(Long.parseLong(eventTypeId));
                            eventType = serviceDeskEvent == null ? null : serviceDeskEvent.toEventType();
                        } else {
                                eventType = eventTypeManager.getEventType(Long.parseLong(eventTypeId));
                        }
                        if (eventType != null) {
                            eventTypes.add(eventType);
                        }
                    } catch (IllegalArgumentException ex) {

                    }

                }
            }
        }
        return eventTypes;
    }

    /**
     * Empty unless this is a customer notification. In that case it unions the single stored id,
     * ignored when null or 0, with every id in the comma-separated list, skipping ids that
     * ServiceDeskEvent.byId does not know.
     */
    public Set<ServiceDeskEvent> getServiceDeskEventTypes() {
        HashSet<ServiceDeskEvent> eventTypes = new HashSet<ServiceDeskEvent>();

        if (isServiceDeskCustomerNotification()) {
            if (delegate.getEventTypeId() != null && delegate.getEventTypeId() != 0) {
                ServiceDeskEvent serviceDeskEvent = ServiceDeskEvent.byId(delegate.getEventTypeId());
                if (serviceDeskEvent != null) {
                    eventTypes.add(serviceDeskEvent);
                }
            }

            if (StringUtils.isNotBlank(delegate.getEventTypeIds())) {
                for (String eventTypeId : delegate.getEventTypeIds().split(",")) {
                    ServiceDeskEvent serviceDeskEvent = ServiceDeskEvent.byId(Long.parseLong(eventTypeId));
                    if (serviceDeskEvent != null) {
                        eventTypes.add(serviceDeskEvent);
                    }
                }
            }
        }
        return eventTypes;
    }

    /**
     * The TreeSet sorts the names and merges duplicates before joining; e.g. types named 'Issue
     * Updated' and 'Issue Created' give 'Issue Created, Issue Updated'.
     */
    public String getEventTypeNames() {
        TreeSet<String> names = new TreeSet<String>();
        for (EventType et: getEventTypes()) {
            names.add(et.getName());
        }
        return StringUtils.join(names, ", ");
    }

    /**
     * A null flag counts as false.
     */
    public boolean isServiceDeskCustomerNotification() {
        return Boolean.TRUE.equals(delegate.isCustomerNotification());
    }

}
