/*
 * Backs the admin page that edits one stored notification event: its triggering event types,
 * template, subject and body, recipients, email options, JQL filter, sequence number, description
 * and changelog filter. Setting notificationEventId loads the entity. doExecute copies its stored
 * values into the action's fields for the form, and doSave writes the submitted fields back,
 * replaces the recipient rows and redirects to the event list of the owning notification template.
 * Recipient choices are held both as the submitted key arrays and as key sets, which the page
 * reads for selection state and doSave persists. Service desk customer notifications narrow the
 * event types, templates, roles and custom fields offered, and doCopy, doToggle and doSave all
 * require global administer permission.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.EmailSupport;
import com.evbeno.jira.plugin.emailissue.action.EmailSupportOptionsInitializer;
import com.evbeno.jira.plugin.emailissue.action.GlobalConfigHelper;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEvent;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEventDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationRecipient;
import com.evbeno.jira.plugin.emailissue.entity.NotificationRecipientDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.events.ServiceDeskEvent;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class NotificationEventEdit extends TabSupport implements EmailSupport {

	/**
	 * Static and replaceable through setLogger, so a replacement applies to every instance of this
	 * action.
	 */
	private static Logger logger = Logger.getLogger(NotificationEventEdit.class);

	private GlobalPermissionManager globalPermissionManager;

    private ProjectRoleManager projectRoleManager;
    private GroupManager groupManager;
    private CustomFieldManager customFieldManager;
    private TemplateDao templateDao;
	private NotificationEventDao notificationEventDao;
	private NotificationRecipientDao recipientDao;
    private UserResolver userResolver;
	private final EventTypeManager eventTypeManager; 

	/**
	 * Kept in step with event by setNotificationEventId and doCopy; most page getters dereference
	 * event, so it must be loaded before rendering.
	 */
	private Long notificationEventId; 
	private NotificationEvent event;
	/**
	 * Submitted selection of event type ids; doSave persists nothing unless this holds at least
	 * one id.
	 */
	private Long[] eventTypeIds;
	private Long templateId;
    
    /**
     * Free-text To, Cc and Bcc addresses, filled by doExecute from stored recipient keys that
     * carry a matching prefix and saved back as separate arguments of replaceRecipients.
     */
    private String emailIssueTo;
    private String emailIssueCc;
    private String emailIssueBcc;
    
    private String[] recipients;
    /**
     * Selected recipient keys, filled by setRecipients from the form or added to by doExecute from
     * stored rows; isRecipientSelected reads it and doSave persists it.
     */
    private Set<String> recipientIndex = new HashSet<String>();
	private String[] blindcopyrecipients;
    private Set<String> blindcopyrecipientIndex = new HashSet<String>();
	private String[] copyrecipients;
	private Set<String> copyrecipientIndex = new HashSet<String>();
	/**
	 * Starts from an options string that is empty; setOptions swaps in a new object, while the
	 * individual flag setters below change the current one.
	 */
	private EmailOptions emailOptions = new EmailOptions("");

    private String addAttachments;
	private String emailIssueSubject;
	private String emailIssueBody;
	private String jqlQuery;
	/**
	 * Held as text for the form; doExecute shows a missing value as "1" and doSave parses it back.
	 */
	private String sequenceNumber;
	/**
	 * Field ids picked for the changelog filter, stored on the entity as one comma-joined string.
	 */
	private String[] changelogFilter;
	private String description;

	public NotificationEventEdit(Authorizer authorizer,
			DateTimeFormatterFactory dateTimeFormatterFactory,
			CustomFieldManager customFieldManager, ProjectRoleManager projectRoleManager,
			GroupManager groupManager, ConfigurationManager configurationManager,
			GlobalPermissionManager globalPermissionManager,
			NotificationEventDao notificationEventDao,
			TemplateDao templateDao, 
			NotificationRecipientDao recipientDao, UserResolver userResolver, EventTypeManager eventTypeManager) {
		// The autocomplete generator is looked up through ComponentAccessor, unlike the other
		// collaborators, which are passed in.
		super(authorizer, dateTimeFormatterFactory, configurationManager, ComponentAccessor.getComponentOfType(AutoCompleteJsonGenerator.class));
		this.customFieldManager = customFieldManager;
		this.globalPermissionManager = globalPermissionManager;
		this.projectRoleManager = projectRoleManager;
		this.groupManager = groupManager;
		this.notificationEventDao = notificationEventDao;
		this.templateDao = templateDao;
		this.recipientDao = recipientDao;
		this.userResolver = userResolver;
		this.eventTypeManager = eventTypeManager;
	}

	@Override
	public String getActiveTabClass(String tabName) {
		return "notificationsTab".equals(tabName) ? "active-tab" : "";
	}

	public String getContentPage() {
		// Needs event to be loaded; customer notifications get their own edit template.
		return event.isServiceDeskCustomerNotification() ? 
				"/templates/emailissue/operation/config/customer-notification-edit.vm" :
				"/templates/emailissue/operation/config/notification-event-edit.vm";
	}


	public static Logger getLogger() {
		return logger;
	}

	public static void setLogger(Logger logger) {
		NotificationEventEdit.logger = logger;
	}
    
	public Long getNotificationEventId() {
		return notificationEventId;
	}

	public void setNotificationEventId(Long notificationEventId) {
		this.notificationEventId = notificationEventId;
		// Every call reloads the entity, and a null id clears it, so the actions below see a null
		// event and skip their entity work.
		this.event = this.notificationEventId != null ? notificationEventDao.getById(this.notificationEventId) : null;
	}
	

	public NotificationEvent getNotificationEvent() {
		return event;
	}

	public List<EventType> getEventTypes() {
		ArrayList<EventType> types = new ArrayList<EventType>();
		
		// Customer notifications may only use service desk events, and the list is built fresh on
		// each call so inserting the default type at index 0 changes no shared list.
		if(event.isServiceDeskCustomerNotification())
			types.addAll(ServiceDeskEvent.toEventTypes());
		else {
			types.addAll(eventTypeManager.getEventTypes());
			
			// the default event type goes first in the list
			types.add(0, NotificationEvent.DEFAULT_EVENT_TYPE);
		}
		
		return types;
	}
	
	public List<Template> getTemplates() {

		ArrayList<Template> templates = new ArrayList<Template>();
		// Fetched ordered by name, then sorted again with the template comparator, whose order
		// decides the final list.
		templates.addAll(Arrays.asList(templateDao.findAll("NAME ASC")));
		Collections.sort(templates, new Template.EntityComparator());
		
		if(event.isServiceDeskCustomerNotification()) {
			Set<EventType> events = event.getEventTypes();

			// A customer notification with no event types yet is offered no templates at all.
			if(events == null || events.isEmpty()) {
				templates.clear();
			} else {
				// Only the first event type in the set's iteration order picks the theme; an id
				// that matches no service desk event falls back to REQUEST_UPDATED, and templates
				// of any other theme are dropped.
				ServiceDeskEvent requestEvent = ServiceDeskEvent.byIdOr(events.iterator().next().getId(), ServiceDeskEvent.REQUEST_UPDATED);
				for(Iterator<Template> it = templates.iterator(); it.hasNext();) {
					if(it.next().getTheme() != requestEvent.getTemplateTheme())
						it.remove();
				}
			}
		}
		
		return templates;
	}
	
	public Long[] getEventTypeIds() {
		return eventTypeIds;
	}

	public void setEventTypeIds(Long[] eventTypeIds) {
		this.eventTypeIds = eventTypeIds;
	}

	public Long getTemplateId() {
		return templateId;
	}
	
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public String getEmailIssueTo() {
		return emailIssueTo;
	}

	public void setEmailIssueTo(String emailIssueTo) {
        this.emailIssueTo = emailIssueTo;
	}

	public String getEmailIssueBcc() {
		return emailIssueBcc;
	}

	public void setEmailIssueBcc(String emailIssueBcc) {
		this.emailIssueBcc = emailIssueBcc;
	}

	public String getEmailIssueCc() {
		return emailIssueCc;
	}

	public void setEmailIssueCc(String emailIssueCc) {
        this.emailIssueCc = emailIssueCc;
	}

    public String[] getRecipients() {
        return recipients;
    }

    public void setRecipients(String[] recipients) {
		this.recipients = recipients;
        // The index keeps only keys that come back in the map built from the submitted keys, so
        // selection checks and doSave see the same keys.
        recipientIndex = new HashSet<String>(buildRecipients(recipients).keySet());
	}

    public String[] getCopyrecipients() {
        return copyrecipients;
    }

    public void setCopyrecipients(String[] copyrecipients) {
		this.copyrecipients = copyrecipients;
        copyrecipientIndex = new HashSet<String>(buildRecipients(copyrecipients).keySet());
	}
    
    public String[] getBlindcopyrecipients() {
        return blindcopyrecipients;
    }

    public void setBlindcopyrecipients(String[] blindcopyrecipients) {
    	this.blindcopyrecipients = blindcopyrecipients;
        blindcopyrecipientIndex = new HashSet<String>(buildRecipients(blindcopyrecipients).keySet());
	}
	
	public EmailOptions getEmailOptions() {
		return emailOptions;
	}

	public void setEmailOptions(EmailOptions emailOptions) {
		this.emailOptions = emailOptions;
	}

	public String getAddAttachments() {
		return addAttachments;
	}

	public void setAddAttachments(String addAttachments) {
		this.addAttachments = addAttachments;
	}

	public String getEmailIssueSubject() {
		return emailIssueSubject;
	}

	public String getEmailIssueSubjectEscaped() {
		// Double quotes become &quot; so the subject can sit inside a quoted attribute, for
		// example Say "Hi" becomes Say &quot;Hi&quot;.
		return emailIssueSubject == null ? null : emailIssueSubject.replaceAll("\"", "&quot;");
	}
	
	public void setEmailIssueSubject(String emailIssueSubject) {
        this.emailIssueSubject = emailIssueSubject;
	}

	public String getEmailIssueBody() {
		return emailIssueBody;
	}

	public void setEmailIssueBody(String emailIssueBody) {
        this.emailIssueBody = emailIssueBody;
	}

	/**
	 * Persists a clone of the loaded event and switches the action over to it, so doExecute fills
	 * the form from the copy; if the clone comes back null, the original is shown.
	 */
	public String doCopy() throws Exception {
		if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
			return error();
		}

		NotificationEvent ne = getNotificationEvent();
		if (ne != null) {
			NotificationEvent clone = notificationEventDao.clone(ne);

			if (clone != null) {
				// The entity id is an int and is widened to the Long this action tracks.
				notificationEventId = (long)clone.getID();
				event = clone;
			}
		}

		return doExecute();
	}
	
	public String doToggle() throws Exception {
		if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
			return error();
		}

		NotificationEvent ne = getNotificationEvent();
		if (ne != null) {
			// A null disabled flag counts as enabled, so toggling it disables the event.
			if(Boolean.TRUE.equals(ne.getDisabled()))
				ne.setDisabled(false);
			else
				ne.setDisabled(true);

			notificationEventDao.update(ne);
			return getRedirect("/secure/admin/jeti/jetiNotificationEvents.jspa?notificationTemplateId="+ne.getNotificationTemplate().getID());
		}

		// Reached only when no event is loaded; the page renders instead of redirecting.
		return doExecute();
	}
	
	@Override
	protected String doExecute() throws Exception {
		// This local hides the field of the same name but reads the same entity through the
		// getter.
		NotificationEvent event = getNotificationEvent();
		if (event != null) {
			setEmailIssueSubject(event.getEmailSubject());
			setEmailIssueBody(event.getEmailBody());
			setAddAttachments(event.getAddAttachmentsType());
			setJqlQuery(event.getJQLFilter()); 
			setSequenceNumber(event.getSequenceNumber() == null ? "1" : event.getSequenceNumber().toString());
			setDescription(event.getDescription());
			
			// A stored options string is parsed as is; without one, options are set from the
			// global configuration with no request overrides.
			if(StringUtils.isNotEmpty(event.getEmailOptions())) {
				setOptions(event.getEmailOptions());
			} else {
				EmailSupportOptionsInitializer.initalizeEmailOptions(this, 
						Collections.<String, String>emptyMap(), getGlobalConfiguration());
			}
			
			// The stored comma-joined list is split back, so "summary,priority" becomes two
			// selected field ids.
			this.changelogFilter = event.getChangelogFilter() == null ? null : event.getChangelogFilter().split(",");

            for (NotificationRecipient nr : event.getRecipients()) {
                // A "to" key that begins with "to" is a free-text address: substring(3) drops the
                // prefix and one more character, and any other key is a selection added to the
                // index. A later matching row overwrites the address.
                if("to".equals(nr.getRecipientType())) {
                    if(nr.getRecipientKey() != null && nr.getRecipientKey().startsWith("to"))
                        emailIssueTo = nr.getRecipientKey().substring(3);
                    else
                		recipientIndex.add(nr.getRecipientKey());
                } else if("cc".equals(nr.getRecipientType())) {
                    // Same rule for Cc: the two-letter prefix plus one character is removed, and
                    // other keys go to the copy index.
                    if(nr.getRecipientKey() != null && nr.getRecipientKey().startsWith("cc"))
                        emailIssueCc = nr.getRecipientKey().substring(3);
                    else
                    	copyrecipientIndex.add(nr.getRecipientKey());
                } else { // bcc
                    // Any other recipient type, null included, is treated as Bcc; its three-letter
                    // prefix plus one character is cut with substring(4).
                    if(nr.getRecipientKey() != null && nr.getRecipientKey().startsWith("bcc"))
                        emailIssueBcc = nr.getRecipientKey().substring(4);
                    else
                    	blindcopyrecipientIndex.add(nr.getRecipientKey());
                }
            }
		}

		return super.doExecute();
	}
	
	public String doSave() {
		if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
			return error();
		}

		NotificationEvent event = getNotificationEvent();
		// Missing event or no chosen event types ends the save silently with success, leaving
		// stored data unchanged.
		if (event == null || eventTypeIds == null || eventTypeIds.length <= 0) {
			return success();
		}
		
		// A null or zero template id clears the template.
		Template template = templateId == null || templateId == 0L ? null : templateDao.getById(templateId);
		event.setTemplate(template);
		
		// Ids are joined with commas, for example {3, 7} becomes "3,7", and the single event type
		// id is set to null so the selection lives only in the list.
		event.setEventTypeIds(StringUtils.join(Arrays.asList(eventTypeIds), ","));
		event.setEventTypeId(null);
		
		event.setEmailSubject(emailIssueSubject);
		event.setEmailBody(emailIssueBody);
		event.setAddAttachmentsType(addAttachments);
		// Serialized with toString, the same form that setOptions parses when the page is loaded
		// again.
		event.setEmailOptions(emailOptions.toString());
		event.setJQLFilter(jqlQuery);
		event.setSequenceNumber(NumberUtils.toInt(getSequenceNumber(), 1));
		event.setDescription(description);
		event.setChangelogFilter(changelogFilter == null ? null : StringUtils.join(changelogFilter, ","));
		notificationEventDao.update(event);
		// The entity is updated first, then its recipient rows are replaced from the free-text
		// addresses and the three key sets.
		recipientDao.replaceRecipients(event, emailIssueTo, emailIssueCc, emailIssueBcc, recipientIndex, copyrecipientIndex, blindcopyrecipientIndex);

		return getRedirect("/secure/admin/jeti/jetiNotificationEvents.jspa?notificationTemplateId="+event.getNotificationTemplate().getID());
	}
	
    public boolean isHasBrowseUserPermission() {
        // Browsing users needs a logged-in user who holds the user picker global permission.
        return (getLoggedInUser() != null && globalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, getLoggedInUser()));
    }
    
    public boolean isRecipientSelected(String key) {
    	return recipientIndex.contains(key);
    }
    
    public boolean isCopyRecipientSelected(String key) {
    	return copyrecipientIndex.contains(key);
    }
    
    public boolean isBlindCopyRecipientSelected(String key) {
    	return blindcopyrecipientIndex.contains(key);
    }

	public I18nHelper getI18n() {
		return getI18nHelper();
	}
	
    @Override
    public Collection<ProjectRole> getProjectRoles() {
        Collection<ProjectRole> roles = new ArrayList<ProjectRole>();

        if(event.isServiceDeskCustomerNotification()) {
            // The customer role is looked up by its exact name; if none exists the list is empty.
            ProjectRole customerRole = projectRoleManager.getProjectRole("Service Desk Customers");

            if(customerRole != null)
                roles.add(customerRole);
        } else {
            roles.addAll(projectRoleManager.getProjectRoles());
            // Roles excluded in the global configuration are removed from the offered list.
            GlobalConfigHelper.excludeRoles(getGlobalConfiguration(), roles);
        }

        return roles;
    }

    @Override
    public Collection<Group> getGroups() {
        // Copied into a new list so the exclusion works on this list only.
        Collection<Group> groups = new ArrayList<Group>(userResolver.getAllUserGroups());
        GlobalConfigHelper.excludeGroups(getGlobalConfiguration(), groups);
        return groups;
    }

    @Override
    public List<CustomField> getCustomFields() {
    	try {
    		List<CustomField> fields = CustomFieldUtil.filterFields(getGlobalConfiguration(), customFieldManager.getCustomFieldObjects());

    		if(event.isServiceDeskCustomerNotification()) {
				// The participants field is taken from the configuration-filtered list before the
				// type filter, then added back after it.
				CustomField requestParticipantField = CustomFieldUtil.getServiceDeskRequestParticipantsField(fields);

    			// customer notifications offer only renderable text fields plus the request participants field
    			fields = new ArrayList<>(CustomFieldUtil.filterByType(fields, RenderableTextCFType.class));
    			if(requestParticipantField != null)
    				fields.add(requestParticipantField);
    		}
    		
			return fields;
		} catch (IssuePermissionException e) {
			return Collections.<CustomField> emptyList();
		}
    }

    public CustomField getRequestParticipantField() {
		// Same lookup as getCustomFields but without the customer notification narrowing.
		List<CustomField> fields = CustomFieldUtil.filterFields(getGlobalConfiguration(), customFieldManager.getCustomFieldObjects());

		CustomField requestParticipantField = CustomFieldUtil.getServiceDeskRequestParticipantsField(fields);
		return requestParticipantField;
    }

    public Map<String, Recipient> buildRecipients(String[] recipientKeys) {
        return Recipient.buildRecipients(recipientKeys, customFieldManager, groupManager, projectRoleManager, getI18nHelper());
    }

	@Override
	public boolean isBypassCommentAllowed() {
		// Allowed only when the configured value is exactly 1.
		return getGlobalConfiguration().getBypassComment() == 1;
	}

	@Override
	public Collection<ProjectRole> getUserRoles() {
		return projectRoleManager.getProjectRoles();
	}
	
	@Override
	public boolean isCommentVisibilityGroups() {
		// Reads the Jira application option that enables group visibility for comments.
		return ComponentAccessor.getApplicationProperties().getOption("jira.comment.level.visibility.groups");
	}
	
	@Override
	public Collection<String> getUserGroups() {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Anonymous requests get no groups instead of a lookup for a null user.
        if (user == null) {
            return Collections.emptyList();
        }
		return groupManager.getGroupNamesForUser(user);
	}
	
	public boolean isUserOptionsEnabled() {
		return !getGlobalConfiguration().isUserOptionsDisabled();
	}
	
	/**
	 * The flag accessors from here on read and write the current emailOptions object.
	 */
	public boolean isAddToWatchers() {
		return emailOptions.isAddToWatchers();
	}
	
	public void setAddToWatchers(boolean addToWatchers) {
		emailOptions.setAddToWatchers(addToWatchers);
	}
	
	public boolean isReplyToMe() {
		return emailOptions.isReplyToMe();
	}
	
	public void setReplyToMe(boolean replyToMe) {
		emailOptions.setReplyToMe(replyToMe);
	}
	
	public boolean isMailAsMe() {
		return emailOptions.isMailAsMe();
	}
	
	public void setMailAsMe(boolean mailAsMe) {
		emailOptions.setMailAsMe(mailAsMe);
	}
	
	public boolean isAddComments() {
		return emailOptions.isAddComments();
	}
	
	public void setAddComments(boolean addComments) {
		emailOptions.setAddComments(addComments);
	}
	
	public boolean isSuppressCommentEvent() {
		return emailOptions.isSuppressCommentEvent();
	}
	
	public void setSuppressCommentEvent(boolean suppressCommentEvent) {
		emailOptions.setSuppressCommentEvent(suppressCommentEvent);
	}
	
	public String getEmailFormat() {
		return emailOptions.getEmailFormat();
	}
	
	public void setEmailFormat(String emailFormat) {
		emailOptions.setEmailFormat(emailFormat);
	}
	
	public String getCommentVisibility() {
		return emailOptions.getCommentVisibility();
	}
	
	public void setCommentVisibility(String commentVisibility) {
		emailOptions.setCommentVisibility(commentVisibility);
	}
	
	public boolean isBypassComment() {
		return emailOptions.isBypassComment();
	}
	
	public void setBypassComment(boolean bypassComment) {
		emailOptions.setBypassComment(bypassComment);
	}

	@Override
	public boolean isCommentVisibilitySelected(String cv) {
		// A null visibility matches no option.
		return getCommentVisibility() != null && getCommentVisibility().equals(cv);
	}

	@Override
	public String getOptions() {
		return emailOptions.toString();
	}

	@Override
	public void setOptions(String options) {
		// Replaces the whole options object, so flags set through the individual setters before
		// this call are lost.
		this.emailOptions = new EmailOptions(options);
	}
	
	public Collection<String> getErrorMessages() {
		return super.getErrorMessages();
	}

	public Map<String, String> getErrors() {
		return super.getErrors();
	}
	
	public String getJqlQuery() {
		return jqlQuery;
	}
	
	public void setJqlQuery(String jqlQuery) {
		this.jqlQuery = jqlQuery;
	}
	
	public boolean isBccEnabled() {
		return getGlobalConfiguration().isBccEnabled();
	}
	
	public String getSequenceNumber() {
		return sequenceNumber;
	}
	
	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	public boolean isIgnoreMyChanges() {
		return emailOptions.isIgnoreMyChanges();
	}

	public void setIgnoreMyChanges(boolean ignoreMyChanges) {
		emailOptions.setIgnoreMyChanges(ignoreMyChanges);
	}
	
	public List<IssueField> getIssueFields() {
		// A mutable copy of every IssueField constant.
		List<IssueField> issueFields = new ArrayList<>(Arrays.asList(IssueField.values()));
		return issueFields;
	}
	
	public List<CustomField> getCustomFieldsForChangelogFilter() {
		// Unlike getCustomFields, every custom field is offered here, without the global
		// configuration filter.
		List<CustomField> fields = new ArrayList<>(customFieldManager.getCustomFieldObjects());
		return fields;
	}

	public void setChangelogFilter(String[] changelogFilter) {
		this.changelogFilter = changelogFilter;
	}
	
	public boolean isSelectedInChangelogFilter(String fieldId) {
		// Builds a set on each call; a null filter means no field is selected.
		HashSet<String> fields = new HashSet<>();
		if (this.changelogFilter != null) {
			fields.addAll(Arrays.asList(this.changelogFilter));
		}
		return fields.contains(fieldId);
	}

	public GlobalPermissionManager getGlobalPermissionManager() {
		return globalPermissionManager;
	}

	public void setGlobalPermissionManager(GlobalPermissionManager globalPermissionManager) {
		this.globalPermissionManager = globalPermissionManager;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
}
