/*
 * Backs the admin form that creates or edits one mail handler context, a stored AutoReplyParams
 * entity tied to a project and an issue type. doEdit copies a stored context into this action's
 * bean properties so the page can show it. doSave validates the properties set from the submitted
 * form and writes them back through AutoReplyParamsDao. Both actions first require the global
 * ADMINISTER permission. The other getters fill the page's option lists from JIRA managers and the
 * template DAO, and getContentPage picks the Velocity template to render. The string properties
 * processingStrategy, sdCommentVisibility and fingerPrintStrategy carry enum constant names, and
 * mailHandlerUser carries a user name that is stored as a user key.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.desk.CustomerRequestType;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParamsDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps one form's worth of context settings as mutable bean properties. Requests fill them
 * through the public setters before doSave runs, and doEdit fills them from storage before the
 * page reads them.
 */
public class EditMailHandlerContext extends TabSupport
{

    /**
     * These are the values userRecipientsHandling can take. doSave sets the watchers flag only for
     * WATCHERS and keeps userRecipientFieldId only for FIELD, so EMAIL, or any other value, stores
     * neither.
     */
    public final static String WATCHERS = "WATCHERS";
    public final static String FIELD = "FIELD";
    public final static String EMAIL = "EMAIL";

    /**
     * Id of the context being edited; doEdit and doSave both treat null or 0 as a new context.
     */
    private Long contextId;
    private Long projectId;
    private Long issueTypeId;
    private Long templateId;
    private Long commentTemplateId;
    private Long senderFieldId;
    private Long senderNameFieldId;
    private Long recipientFieldId;
    private Long copyRecipientFieldId;
    private Long userRecipientFieldId;
    private String splitregex;
    private String excludeEmailsRegex;
    private String userRecipientsHandling;
    private Long linkType;
    private String commentCriteria;
    /**
     * Name of an AutoReplyParams.ProcessingType constant. getProcessingType and doSave convert it
     * with valueOf, so it has to match a constant name exactly.
     */
    private String processingStrategy;
    private Long eventOnEmail;
    private boolean filterEmails;
    private boolean executeTransition;
    private boolean initializeIssueFields;
    private boolean overrideIssueLookup;
    /**
     * Holds the user name shown on the form, while the entity stores the user key; doEdit and
     * doSave convert between the two.
     */
    private String mailHandlerUser;
    private boolean customersToParticipants;
    /**
     * Name of a ServiceDeskCommentVisibility constant; doEdit fills in DEFAULT when nothing is
     * stored.
     */
    private String sdCommentVisibility;
    private Long participantAddedTemplateId;
    private Long customerCreatedTemplateId;
    private String sdRequestType;
    /**
     * Name of a FingerPrintStrategy constant; blank or null means none.
     */
    private String fingerPrintStrategy;
    private boolean ignoreIssueInHeader;

    private final AutoReplyParamsDao autoReplyParamsDao;
    private final TemplateDao templateDao;
    private final ProjectManager projectManager;
    private final IssueTypeManager issueTypeManager;
    private final CustomFieldManager customFieldManager;
    private final IssueLinkTypeManager linkTypeManager;
    private final SearchService searchService;
    private final EventTypeManager eventTypeManager;
    private final ServiceDeskManager serviceDeskManager;
    private final UserManager userManager;

    public EditMailHandlerContext(Authorizer authorizer,
                                  DateTimeFormatterFactory dateTimeFormatterFactory,
                                  ConfigurationManager configurationManager,
                                  AutoReplyParamsDao autoReplyParamsDao,
                                  TemplateDao templateDao,
                                  ProjectManager projectManager,
                                  IssueTypeManager issueTypeManager,
                                  CustomFieldManager customFieldManager,
                                  IssueLinkTypeManager linkTypeManager,
                                  SearchService searchService,
                                  EventTypeManager eventTypeManager,
                                  ServiceDeskManager serviceDeskManager,
                                  UserManager userManager)
    {
        // The autocomplete generator is looked up through ComponentManager, while the other
        // dependencies are passed in and kept for the actions and the list getters.
        super(authorizer, dateTimeFormatterFactory, configurationManager, ComponentManager.getComponentInstanceOfType(AutoCompleteJsonGenerator.class));
        this.autoReplyParamsDao = autoReplyParamsDao;
        this.templateDao = templateDao;
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.customFieldManager = customFieldManager;
        this.linkTypeManager = linkTypeManager;
        this.searchService = searchService;
        this.eventTypeManager = eventTypeManager;
        this.serviceDeskManager = serviceDeskManager;
        this.userManager = userManager;
    }


    public String doEdit() throws Exception
    {
        // Non-administrators get error() before any lookup, so no context is loaded for them.
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER))
        {
            return error();
        }

        // Any non-zero id is looked up. If nothing is stored under it, the properties keep
        // whatever values the request set.
        if (contextId != null && contextId != 0)
        {
            final AutoReplyParams context = autoReplyParamsDao.getById(contextId);
            if (context != null)
            {
                setProjectId(context.getProjectId());
                setIssueTypeId(context.getIssueTypeId());
                // Template references become their ids so the form's selectors can preselect them;
                // a null reference becomes a null id.
                setTemplateId(context.getTemplate() == null ? null : new Long(context.getTemplate().getID() ));
                setSenderFieldId(context.getSenderFieldId());
                setSenderNameFieldId(context.getSenderNameFieldId());
                setRecipientFieldId(context.getRecipientFieldId());
                setCopyRecipientFieldId(context.getCopyRecipientFieldId());
                // Calls the private overload, which derives WATCHERS, FIELD or EMAIL from the
                // entity instead of copying a stored string.
                setUserRecipientsHandling(context);
                setUserRecipientFieldId(context.getUserRecipientFieldId());
                setCommentTemplateId(context.getCommentTemplate() == null ? null : new Long(context.getCommentTemplate().getID()));
                setSplitregex(context.getSplitregex());
                setExcludeEmailsRegex(context.getExcludeEmailsRegex());
                setCommentCriteria(context.getCommentCriteria());
                setLinkType(context.getLinkType());
                setEventOnEmail(context.getEventOnEmail());
                // Boolean.TRUE.equals gives false for both FALSE and null, so flags that were
                // never stored show as unticked.
                setFilterEmails(Boolean.TRUE.equals(context.isFilterEmails()));
                setExecuteTransition(Boolean.TRUE.equals(context.isExecuteTransition()));
                setInitializeIssueFields(Boolean.TRUE.equals(context.getInitializeIssueFields()));
                setOverrideIssueLookup(Boolean.TRUE.equals(context.getOverrideIssueLookup()));

                final AutoReplyParams.ProcessingType processingType = context.getProcessingStrategy();
                // The enum is exposed by its name because the form property is a string; a null
                // strategy stays null.
                setProcessingStrategy(processingType == null ? null : processingType.name());
                setCustomersToParticipants(Boolean.TRUE.equals(context.getCustomersToParticipants()));

                // A missing visibility is shown as DEFAULT, so saving the form unchanged passes a
                // valid constant name to valueOf in doSave.
                setSdCommentVisibility(context.getSdCommentVisibility() != null ?
                        context.getSdCommentVisibility().name() : AutoReplyParams.ServiceDeskCommentVisibility.DEFAULT.name());
                setCustomerCreatedTemplateId(context.getCustomerCreatedTemplateId());
                setParticipantAddedTemplateId(context.getParticipantAddedTemplateId());
                setSdRequestType(context.getRequestTypeKey());
                setFingerPrintStrategy(context.getFingerPrintStrategy() == null ? null : context.getFingerPrintStrategy().name());
                setIgnoreIssueInHeader(Boolean.TRUE.equals(context.getIgnoreIssueInHeader()));

                // A blank stored key skips the lookup and leaves mailHandlerUser as it was. A key
                // that matches no user sets it to null.
                if (StringUtils.isNotBlank(context.getMailHandlerUser()))
                {
                    final ApplicationUser au = ApplicationUsers.byKey(context.getMailHandlerUser());
                    setMailHandlerUser(au == null ? null : au.getName());
                }
            }
        }
        else
        {
            // New contexts start with EMAIL selected for handling user recipients.
            setUserRecipientsHandling(EMAIL);
        }

        return success();
    }

    /**
     * Checks in priority order: the watchers flag wins, then a field id whose custom field still
     * exists, then EMAIL. Example: watchers false with field id 10200 whose field was deleted
     * gives EMAIL, so the form never preselects a field that is gone.
     */
    private void setUserRecipientsHandling(final AutoReplyParams context)
    {
        if (context.isUserRecipientsAsWatchers())
        {
            setUserRecipientsHandling(WATCHERS);
        }
        else if (context.getUserRecipientFieldId() != null && 
                customFieldManager.getCustomFieldObject(context.getUserRecipientFieldId()) != null)
        {
            setUserRecipientsHandling(FIELD);
        }
        else
        {
            setUserRecipientsHandling(EMAIL);
        }
    }

    public String doSave() throws Exception {

        // Uses the same ADMINISTER check as doEdit, so a save is refused before any validation or
        // write.
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }

        // Finds any context already stored for this project and issue type pair, whatever its id.
        final AutoReplyParams existingContext = autoReplyParamsDao.findByProjectAndType(projectId, issueTypeId);
        // The duplicate check fails when another stored context already uses this project and issue type.
        if (existingContext != null && (contextId == null || contextId == 0 || existingContext.getID() != contextId.longValue()) ) {
            // Example: editing context 7 while context 7 holds the pair passes. Creating a new
            // context (id null or 0), or editing context 9 while context 7 holds the pair, adds
            // this message.
            addErrorMessage("Context exists for this combination of Project and Issue Type(s). " +
                    "Please delete the existing context first or set another project and/or issue type.");
        } else if (AutoReplyParams.ProcessingType.valueOf(getProcessingStrategy()) == AutoReplyParams.ProcessingType.SERVICEDESK)
        {
            // Reached only when there is no duplicate. getProcessingStrategy must name a constant
            // here, since valueOf throws on null or an unknown name. The Service Desk checks below
            // all run, so one save can collect several messages.
            if (getProjectId() == null || getProjectId() == 0) {
                addErrorMessage("Service Desk Processing Strategy requires you to select a Service Desk Project.");
            } else if (!serviceDeskManager.isServiceDeskProject(getProjectId())) {
                addErrorMessage("The selected Project is not a Service Desk Project. If you want to use Service Desk Processing Strategy, you must select a Service Desk Project.");
            }

            if (getIssueTypeId() == null || getIssueTypeId() == 0) {
                addErrorMessage("Service Desk Processing Strategy requires you to select an Issue Type.");
            }

            // Checked whatever project is chosen, so a valid Service Desk project is still
            // rejected when the add-on is disabled.
            if (!serviceDeskManager.isServiceDeskAddOnEnabled()) {
                addErrorMessage("You cannot configure Service Desk Processing Strategy without installing JIRA Service Desk. Please select a different strategy.");
            }

        } 
        
        // Runs for every strategy, but only when both ids are positive; a null or 0 project or
        // issue type skips it.
        if (getProjectId() != null && getProjectId() > 0 && getIssueTypeId() != null && getIssueTypeId() > 0 &&
                !isIssueTypeValidInProject()) { 
            addErrorMessage("The selected issue type is not available in the selected project.");
        }

        // Any message from the checks above stops the save: success() is returned instead of the
        // redirect, and nothing is written.
        if (getHasErrorMessages()) {
            return success();
        }
        // Comment criteria are parsed as a JQL query for the logged-in user only when the chosen
        // processing type enables them. Parse errors are reported and stop the save the same way.
        // For other types the text is stored without being parsed.
        if (StringUtils.isNotBlank(getCommentCriteria())
                && getProcessingType().isCommentCriteriaEnabled()) {
            final SearchService.ParseResult pr = searchService.parseQuery(getLoggedInUser(), getCommentCriteria());
            if (pr.getErrors().hasAnyErrors()) {
                addErrorMessages(pr.getErrors().getErrorMessages());
                return success();
            }
        }
        // A null or 0 id means no template; otherwise whatever the DAO returns for that id is
        // stored.
        final Template template = (getTemplateId() == null || getTemplateId() == 0) ? null
                : templateDao.getById(getTemplateId());
        final Template commentTemplate = (commentTemplateId == null || commentTemplateId == 0) ? null
                : templateDao.getById(commentTemplateId);
        
        String mailHandlerUserKey = null;
        // The form holds a user name, which is resolved to the user's key for storage. A name that
        // matches no user stores null and clears any earlier setting.
        if (StringUtils.isNotBlank(getMailHandlerUser()))
        {
            final ApplicationUser au = userManager.getUserByName(getMailHandlerUser());
            if (au != null)
            {
                mailHandlerUserKey = au.getKey();
            }
        }


        AutoReplyParams context = null;
        // An existing entity is loaded and reused so that update writes over it instead of adding
        // a second row.
        if (contextId != null && contextId != 0)
        {
            context = autoReplyParamsDao.getById(contextId);
        }
        // an unknown id falls back to a new context
        if (context == null)
        {
            context = autoReplyParamsDao.newEntity();
        }

        // Every property is copied, so values missing from the form overwrite stored ones with
        // null or false.
        context.setProjectId(getProjectId());
        context.setIssueTypeId(getIssueTypeId());
        context.setTemplate(template);
        context.setCommentTemplate(commentTemplate);
        context.setSenderFieldId(getSenderFieldId());
        context.setSenderNameFieldId(getSenderNameFieldId());
        context.setRecipientFieldId(getRecipientFieldId());
        context.setCopyRecipientFieldId(getCopyRecipientFieldId());
        // equals is called on userRecipientsHandling, so it must be set. Only FIELD keeps the
        // chosen field id; WATCHERS and EMAIL store null, so a stale field id is dropped.
        context.setUserRecipientsAsWatchers(getUserRecipientsHandling().equals(WATCHERS));
        context.setUserRecipientFieldId(getUserRecipientsHandling().equals(FIELD) ? getUserRecipientFieldId() : null);
        context.setSplitregex(getSplitregex());
        context.setExcludeEmailsRegex(getExcludeEmailsRegex());
        // Converts the strategy name back to the enum. Any request that gets here has already
        // passed valueOf in the validation branch.
        context.setProcessingStrategy(AutoReplyParams.ProcessingType.valueOf(getProcessingStrategy()));
        context.setCommentCriteria(getCommentCriteria());
        context.setLinkType(getLinkType());
        context.setEventOnEmail(getEventOnEmail());
        context.setFilterEmails(isFilterEmails());
        context.setExecuteTransition(isExecuteTransition());
        context.setInitializeIssueFields(isInitializeIssueFields());
        context.setOverrideIssueLookup(isOverrideIssueLookup());
        context.setMailHandlerUser(mailHandlerUserKey);
        // Must hold a constant name; doEdit's DEFAULT fallback supplies one for stored contexts
        // that have no visibility.
        context.setSdCommentVisibility(AutoReplyParams.ServiceDeskCommentVisibility.valueOf(getSdCommentVisibility()));
        context.setCustomerCreatedTemplateId(getCustomerCreatedTemplateId());
        context.setParticipantAddedTemplateId(getParticipantAddedTemplateId());
        context.setRequestTypeKey(getSdRequestType());
        // Blank means no fingerprint strategy and stores null; any other value must match a
        // constant name.
        context.setFingerPrintStrategy(StringUtils.isBlank(getFingerPrintStrategy()) ? null : AutoReplyParams.FingerPrintStrategy.valueOf(getFingerPrintStrategy()));
        context.setIgnoreIssueInHeader(isIgnoreIssueInHeader());

        // One update call persists both new and existing entities. The action then redirects to
        // the auto-reply list page instead of showing the form again.
        autoReplyParamsDao.update(context);
        return getRedirect("/secure/admin/jeti/jetiAutoReply.jspa");
    }




    public String getContentPage() {
        // isBeforeJira6 comes from the superclass; true selects the older template, and false
        // selects the one with the 6 suffix.
        return isBeforeJira6() ? "/templates/emailissue/operation/config/edit-mailhandlercontext.vm" :
                "/templates/emailissue/operation/config/edit-mailhandlercontext6.vm";
    }

    @Override
    public String getActiveTabClass(final String tabName)
    {
        // Only autoReplyTab is marked active, so this page is shown under that tab.
        return "autoReplyTab".equals(tabName) ? "active-tab" : "";
    }

    public Long getContextId()
    {
        return contextId;
    }

    public void setContextId(final Long contextId)
    {
        this.contextId = contextId;
    }

    public Long getProjectId()
    {
        return projectId;
    }

    public void setProjectId(final Long projectId)
    {
        this.projectId = projectId;
    }

    public Long getIssueTypeId()
    {
        return issueTypeId;
    }

    public void setIssueTypeId(final Long issueTypeId)
    {
        this.issueTypeId = issueTypeId;
    }

    public Long getTemplateId()
    {
        return templateId;
    }

    public void setTemplateId(final Long templateId)
    {
        this.templateId = templateId;
    }

    public Long getSenderFieldId()
    {
        return senderFieldId;
    }

    public void setSenderFieldId(final Long senderFieldId)
    {
        this.senderFieldId = senderFieldId;
    }

    public Long getRecipientFieldId()
    {
        return recipientFieldId;
    }

    public void setRecipientFieldId(final Long recipientFieldId)
    {
        this.recipientFieldId = recipientFieldId;
    }

    public Long getCopyRecipientFieldId()
    {
        return copyRecipientFieldId;
    }

    public void setCopyRecipientFieldId(final Long copyRecipientFieldId)
    {
        this.copyRecipientFieldId = copyRecipientFieldId;
    }

    public boolean isSelectedType(final String issueType)
    {
        // Compares string forms so the template can pass option values directly. Example:
        // issueTypeId 10001 matches "10001"; a null id matches only a null argument.
        return issueTypeId != null ? issueTypeId.toString().equals(issueType) : issueType == null;
    }

    public List<Project> getProjects()
    {
        final ArrayList<Project> projects;
        // Copies the manager's collection into a new list for the page.
        projects = new ArrayList<Project>(projectManager.getProjectObjects());
        return projects;
    }

    public List<IssueType> getIssueTypes()
    {
        final ArrayList<IssueType> types = new ArrayList<IssueType>(issueTypeManager.getIssueTypes());
        return types;
    }

    public List<Template> getTemplates()
    {
        // findAll already orders by NAME, then EntityComparator sorts again, so the comparator
        // decides the final order.
        final ArrayList<Template> templates = new ArrayList<Template>(Arrays.asList(templateDao.findAll("NAME ASC")));
        Collections.sort(templates, new Template.EntityComparator());
        return templates;
    }
    
    public List<Template> getCustomersCreatedTemplates()
    {
    	// Only templates with the Service Desk customer invitation label are offered. No match
    	// gives the immutable empty list; otherwise the result is a fixed-size list backed by the
    	// DAO's array.
    	List<Template> cutomersCreateTemplates = Collections.EMPTY_LIST;
    	final Template[] templates = templateDao.filterAndOrder("LABELS = ?", "NAME ASC", "Service Desk Customer Invitation");
    	if (templates != null && templates.length > 0)
    	{
    		cutomersCreateTemplates = Arrays.asList(templates);
    	}
    	
    	return cutomersCreateTemplates;
    }
    
    public List<Template> getParticipantsAddedTemplates()
    {
    	List<Template> participantsAddedTemplates = Collections.EMPTY_LIST;
    	// Same as the customer list, filtered on the participant-added notification label instead.
    	final Template[] templates = templateDao.filterAndOrder("LABELS = ?", "NAME ASC", "Service Desk Request Participant Added Notification");
    	if (templates != null && templates.length > 0)
    	{
    		participantsAddedTemplates = Arrays.asList(templates);
    	}
    	
    	return participantsAddedTemplates;
    }

    public List<CustomField> getCustomFields()
    {
        try
        {
            // Works on a copy and removes every field whose type is not RenderableTextCFType or a
            // subclass of it, so only renderable text fields are offered. An
            // IssuePermissionException from the lookup gives an empty list.
            final List<CustomField> fields = new ArrayList<CustomField>(customFieldManager.getCustomFieldObjects());

            for (final Iterator<CustomField> it = fields.iterator(); it.hasNext();) 
            {
                final CustomField customField = it.next();
                final CustomFieldType fieldType = customField.getCustomFieldType();
                if (!(fieldType instanceof RenderableTextCFType))
                {
                    it.remove();
                }
            }
            return fields;
        }
        catch (IssuePermissionException e)
        {
            return Collections.EMPTY_LIST;
        }
    }

    public List<CustomField> getMultiUserPickerFields()
    {
        try
        {
            // Same filtering as getCustomFields, keeping only fields whose type is MultiUserCFType
            // or a subclass of it.
            final List<CustomField> fields = new ArrayList<CustomField>(customFieldManager.getCustomFieldObjects());

            for (final Iterator<CustomField> it = fields.iterator(); it.hasNext();) 
            {
                final CustomField customField = it.next();
                final CustomFieldType fieldType = customField.getCustomFieldType();
                if (!(fieldType instanceof MultiUserCFType))
                {
                    it.remove();
                }
            }
            return fields;
        }
        catch (IssuePermissionException e)
        {
            return Collections.EMPTY_LIST;
        }
    }

    public Long getCommentTemplateId()
    {
        return commentTemplateId;
    }

    public void setCommentTemplateId(final Long commentTemplateId)
    {
        this.commentTemplateId = commentTemplateId;
    }

    public String getSplitregex()
    {
        return splitregex;
    }

    public void setSplitregex(final String splitregex)
    {
        this.splitregex = splitregex;
    }

    public String getProcessingStrategy()
    {
        return processingStrategy;
    }

    public void setProcessingStrategy(final String processingStrategy)
    {
        this.processingStrategy = processingStrategy;
    }

    public List<AutoReplyParams.ProcessingType> getProcessingTypes()
    {
        // Lists every ProcessingType constant in declaration order; their names are the values
        // processingStrategy accepts.
        return Arrays.asList(AutoReplyParams.ProcessingType.values());
    }

    public String getExcludeEmailsRegex()
    {
        return excludeEmailsRegex;
    }

    public void setExcludeEmailsRegex(final String excludeEmailsRegex)
    {
        this.excludeEmailsRegex = excludeEmailsRegex;
    }

    public Collection<IssueLinkType> getLinkTypes()
    {
        // Sorts a copy by IssueLinkType's natural ordering, so the manager's own collection is
        // left as it is.
        final List<IssueLinkType> linkTypes = new ArrayList<IssueLinkType>(linkTypeManager.getIssueLinkTypes());
        Collections.sort(linkTypes);
        return linkTypes;
    }

    public Long getLinkType()
    {
        return linkType;
    }

    public void setLinkType(final Long linkType)
    {
        this.linkType = linkType;
    }

    public String getCommentCriteria()
    {
        return commentCriteria;
    }

    public void setCommentCriteria(final String commentCriteria)
    {
        this.commentCriteria = commentCriteria;
    }

    public AutoReplyParams.ProcessingType getProcessingType()
    {
        // Throws if processingStrategy is null or not a constant name. doSave calls it only after
        // its strategy check has passed.
        return AutoReplyParams.ProcessingType.valueOf(getProcessingStrategy());
    }

    public Long getUserRecipientFieldId() {
        return userRecipientFieldId;
    }

    public void setUserRecipientFieldId(final Long userRecipientFieldId) {
        this.userRecipientFieldId = userRecipientFieldId;
    }

    public String getUserRecipientsHandling() {
        return userRecipientsHandling;
    }

    public void setUserRecipientsHandling(final String userRecipientsHandling) {
        this.userRecipientsHandling = userRecipientsHandling;
    }

    public List<EventType> getEventTypes()
    {
        // Copies the manager's event types into a new list for the event selector.
        final ArrayList<EventType> types = new ArrayList<EventType>(eventTypeManager.getEventTypes());
        return types;
    }
    
    public Long getEventOnEmail() {
        return eventOnEmail;
    }

    public void setEventOnEmail(final Long eventOnEmail) {
        this.eventOnEmail = eventOnEmail;
    }

    public boolean isExecuteTransition() {
        return executeTransition;
    }

    public void setExecuteTransition(final boolean executeTransition) {
        this.executeTransition = executeTransition;
    }

    public boolean isInitializeIssueFields() {
        return initializeIssueFields;
    }

    public void setInitializeIssueFields(final boolean initializeIssueFields) {
        this.initializeIssueFields = initializeIssueFields;
    }

    public boolean isOverrideIssueLookup() {
        return overrideIssueLookup;
    }

    public void setOverrideIssueLookup(final boolean overrideIssueLookup) {
        this.overrideIssueLookup = overrideIssueLookup;
    }
    
    public boolean isCustomersToParticipants()
    {
        return customersToParticipants;
    }

    public void setCustomersToParticipants(boolean customersToParticipants)
    {
        this.customersToParticipants = customersToParticipants;
    }

    private boolean isIssueTypeValidInProject()
    {
        // Starts false, so a missing project or issue type counts as invalid.
        boolean valid = false;

        // Ids of 0 or below are treated as absent and skip the lookup.
        final Project project = (getProjectId() == null || getProjectId() <= 0) ? null : projectManager.getProjectObj(getProjectId());
        final IssueType issueType = (getIssueTypeId() == null || getIssueTypeId() <= 0) ? null :
                issueTypeManager.getIssueType(getIssueTypeId().toString());
        if (project != null && issueType != null)
        {
            // The issue type has to be one of the project's own issue types. Example: if project
            // 10000 does not offer issue type 3, the result is false.
            valid = project.getIssueTypes().contains(issueType);
        }

        return valid;
    } 
    public String getMailHandlerUser() {
        return mailHandlerUser;
    }

    public void setMailHandlerUser(final String mailHandlerUser) {
        this.mailHandlerUser = mailHandlerUser;
    }

    public boolean isFilterEmails() {
        return filterEmails;
    }

    public void setFilterEmails(final boolean filterEmails) {
        this.filterEmails = filterEmails;
    }

    public Long getSenderNameFieldId() {
        return senderNameFieldId;
    }

    public void setSenderNameFieldId(final Long senderNameFieldId) {
        this.senderNameFieldId = senderNameFieldId;
    }

    public String getSdCommentVisibility() {
        return sdCommentVisibility;
    }

    public void setSdCommentVisibility(final String sdCommentVisibility) {
        this.sdCommentVisibility = sdCommentVisibility;
    }

    public Long getParticipantAddedTemplateId() {
        return participantAddedTemplateId;
    }

    public void setParticipantAddedTemplateId(final Long participantAddedTemplateId) {
        this.participantAddedTemplateId = participantAddedTemplateId;
    }

    public Long getCustomerCreatedTemplateId() {
        return customerCreatedTemplateId;
    }

    public void setCustomerCreatedTemplateId(final Long customerCreatedTemplateId) {
        this.customerCreatedTemplateId = customerCreatedTemplateId;
    }

    public String getSdRequestType() {
        return sdRequestType;
    }

    public void setSdRequestType(final String sdRequestType) {
        this.sdRequestType = sdRequestType;
    }

    public Collection<CustomerRequestType> getCustomerRequestTypes() {
        // Needs both ids to be non-null, but passes 0 through unchanged. The issue type id is sent
        // as a string, so 10001 becomes "10001".
        if (getProjectId() != null && getIssueTypeId() != null) {
            return serviceDeskManager.getCustomerRequestTypes(getProjectId(), String.valueOf(getIssueTypeId()));
        } else {
            // The typed empty list lets the page render an empty selector before a project and
            // issue type are chosen.
            return Collections.emptyList();
        }
    }
    
    public String getFingerPrintStrategy() {
        return fingerPrintStrategy;
    }

    public void setFingerPrintStrategy(final String fingerPrintStrategy) {
        this.fingerPrintStrategy = fingerPrintStrategy;
    }

    public boolean isIgnoreIssueInHeader() {
        return ignoreIssueInHeader;
    }

    public void setIgnoreIssueInHeader(final boolean ignoreIssueInHeader) {
        this.ignoreIssueInHeader = ignoreIssueInHeader;
    }

}
