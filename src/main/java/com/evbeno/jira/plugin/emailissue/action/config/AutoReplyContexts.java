/*
 * Backs the admin tab for auto-reply contexts: stored rows that tie an optional project and issue
 * type to templates, custom fields and a processing strategy. getContexts loads and sorts the
 * rows, fills in a missing strategy, and refreshes the cached list of mail services whose handler
 * is EmailThisIssueMailHandler. isContextHasMailHandler reads that cache, so getContexts must run
 * first; isNotAllContextHasHandler does this itself. A handler is matched to a context by parsing
 * the service's "handler.params" property for a project key and an issue type. doDelete removes a
 * context for administrators only, and the remaining lookups turn stored IDs into names, avatars
 * and event types for display.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.plugin.ComponentClassManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.service.services.file.AbstractMessageHandlingService;
import com.atlassian.jira.service.util.ServiceUtils;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.plugin.PluginAccessor;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParamsDao;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLogDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.handler.EmailThisIssueMailHandler;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AutoReplyContexts extends TabSupport {

    private Logger logger = Logger.getLogger(getClass());

    /**
     * Keys read from the map that parseHandlerParams builds from a service's handler.params.
     */
    public static final String KEY_PROJECT = "project";
    public static final String KEY_ISSUETYPE = "issuetype";

    private TemplateDao templateDao;
    
	/**
	 * Form values bound through the setters; they hold custom field and template IDs for a
	 * context.
	 */
	private Long senderFieldId;
	private Long senderNameFieldId;
	private Long recipientFieldId;
	private Long copyRecipientFieldId;
	private Long templateId;
	private Long commentTemplateId;
	private String splitregex;
	private String excludeEmailsRegex; // regex to exclude email (to whom reply) 
	private String processingStrategy; // type of processing of (mode of reply or create) 
	/**
	 * Project and issue type scope of a context; null means the context is not limited on that
	 * axis when handlers are matched.
	 */
	private Long projectId;
	private Long issueTypeId;
	/**
	 * ID of the context that doDelete removes; null or 0 means none.
	 */
	private Long autoReplyContextId;
    private AutoReplyParamsDao autoReplyParamsDao;
    private boolean overwriteContext;

    private ProjectManager projectManager;
    private IssueTypeManager issueTypeManager;
    private CustomFieldManager customFieldManager;
    
    

	private boolean treatUserRecipientsAsWatchers;

	private final ServiceManager serviceManager;
	private final PluginAccessor pluginAccessor;
	private final ComponentClassManager componentClassManager;
	/**
	 * Cache of matching mail services. It is filled only by getContexts and stays null until then,
	 * which isContextHasMailHandler depends on.
	 */
	private Collection<JiraServiceContainer> emailHandlerServices;

    private final EventTypeManager eventTypeManager;
    private final ServiceDeskManager serviceDeskManager;

    private final AvatarService avatarService;
    private final MailHandlerLogDao mailHandlerLogDao;

    public AutoReplyContexts(final Authorizer authorizer, final DateTimeFormatterFactory dateTimeFormatterFactory,
                             final CustomFieldManager customFieldManager, final TemplateDao templateDao,
                             final AutoReplyParamsDao autoReplyParamsDao, final ProjectManager projectManager,
                             final IssueTypeManager issueTypeManager, final ConfigurationManager configurationManager,
                             final ServiceManager serviceManager,
                             PluginAccessor pluginAccessor,
                             EventTypeManager eventTypeManager, ServiceDeskManager serviceDeskManager,
                             AvatarService avatarService, MailHandlerLogDao mailHandlerLogDao) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.autoReplyParamsDao = autoReplyParamsDao;
        this.serviceManager = serviceManager;
        this.pluginAccessor = pluginAccessor;
        this.eventTypeManager = eventTypeManager;
        this.serviceDeskManager = serviceDeskManager;
        this.avatarService = avatarService;
        this.mailHandlerLogDao = mailHandlerLogDao;
        // Taken from the static accessor rather than injected; getMailHandlers uses it to load
        // each service's class by name.
        this.componentClassManager = ComponentAccessor.getComponentClassManager();
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.customFieldManager = customFieldManager;
        this.templateDao = templateDao;
    }

    public String getContentPage() {
        return isBeforeJira6() ? "/templates/emailissue/operation/config/autoreply-contexts.vm" : "/templates/emailissue/operation/config/autoreply-contexts6.vm";
    }

    @Override
    public String getActiveTabClass(final String tabName) {
        return "autoReplyTab".equals(tabName) ? "active-tab" : "";
    }

    /**
     * Non-administrators get the error result before anything is looked up or deleted.
     */
    public String doDelete(){
    	if( !hasGlobalPermission(GlobalPermissionKey.ADMINISTER) ){
    		return error();
    	}
    	
    	// A null or 0 ID skips the delete, but the redirect back to the tab still happens.
    	if( autoReplyContextId != null && autoReplyContextId != 0 ){
    		AutoReplyParams ctx = autoReplyParamsDao.getById(autoReplyContextId);
			autoReplyParamsDao.delete(ctx);
    	}
    	
    	return getRedirect("/secure/admin/jeti/jetiAutoReply.jspa");
    }
    
    public Long getSenderFieldId() {
		return senderFieldId;
	}

	public void setSenderFieldId(Long senderFieldId) {
		this.senderFieldId = senderFieldId;
	}

	public Long getRecipientFieldId() {
		return recipientFieldId;
	}

	public void setRecipientFieldId(Long recipientFieldId) {
		this.recipientFieldId = recipientFieldId;
	}

	public Long getCopyRecipientFieldId() {
		return copyRecipientFieldId;
	}

	public void setCopyRecipientFieldId(Long copyRecipientFieldId) {
		this.copyRecipientFieldId = copyRecipientFieldId;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public Long getIssueTypeId() {
		return issueTypeId;
	}

	public void setIssueTypeId(Long issueTypeId) {
		this.issueTypeId = issueTypeId;
	}

	public Long getAutoReplyContextId() {
		return autoReplyContextId;
	}

	public void setAutoReplyContextId(Long autoReplyContextId) {
		this.autoReplyContextId = autoReplyContextId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public boolean isOverwriteContext() {
		return overwriteContext;
	}

	public void setOverwriteContext(boolean overwriteContext) {
		this.overwriteContext = overwriteContext;
	}

	public List<AutoReplyParams> getContexts(){
    	// The DAO returns an array, so it is copied into a mutable list before sorting with the
    	// entity's comparator.
    	ArrayList<AutoReplyParams> ctxs = new ArrayList<AutoReplyParams>(Arrays.asList(autoReplyParamsDao.findAll()));
    	Collections.sort( ctxs, new AutoReplyParams.EntityComparator() );

		// default the processing strategy where none is stored
    	for( AutoReplyParams arp : ctxs ){
    		// The default is set only on the loaded objects in memory; nothing here saves it.
    		if( arp.getProcessingStrategy() == null ){
    			arp.setProcessingStrategy( AutoReplyParams.ProcessingType.CREATE_OR_COMMENT );
    		}
    	}
    	
    	// reload each time custom handler configuration might be changed
    	emailHandlerServices = getMailHandlers();
    	
    	// Before returning, emailHandlerServices has been refreshed as a side effect.
    	return ctxs;
    }

	/**
	 * Runs getContexts, which also refreshes the handler cache, then stops at the first context
	 * with no matching service. An empty context list gives false.
	 */
	public boolean isNotAllContextHasHandler(){
		boolean notAll = false;
		
		for( AutoReplyParams ctx : getContexts() ){
			if( !isContextHasMailHandler(ctx) ){
				notAll = true;
				break;
			}
		}
		return notAll;
	}

	/**
	 * The add-on check runs once before the loop. The result is true only when a context uses
	 * SERVICEDESK while that check reports the add-on disabled, and false when there are no
	 * contexts.
	 */
	public boolean isServiceDeskNeededButNotFound(){
		boolean neededButNotFound = false;
		
		boolean serviceDeskAvailable = isServiceDeskAvailable();
		for( AutoReplyParams ctx : getContexts() ){
			if( ctx.getProcessingStrategy() != null && ctx.getProcessingStrategy() == AutoReplyParams.ProcessingType.SERVICEDESK && !serviceDeskAvailable ){
				neededButNotFound = true;
				break;
			}
		}
		return neededButNotFound;
	}

	/**
	 * Only cached services whose params resolve to both a project and an issue type are
	 * considered. If the context sets both IDs, both must match; if it sets one, only that one
	 * must match; if it sets neither, any such service counts. Example: a context with project
	 * 10000 and no issue type matches a service for project 10000 of any issue type.
	 */
	public boolean isContextHasMailHandler( @Nonnull AutoReplyParams autoReplyParams ){
		boolean hasHandler = false;
		
		for( JiraServiceContainer jsc : emailHandlerServices ){
			Project mailHandlerProject = getMailHandlerProject(jsc);
			IssueConstant mailHandlerIssueType = getMailHandlerIssueType(jsc);
			if( mailHandlerProject != null && mailHandlerIssueType != null ){
				if( autoReplyParams.getProjectId() != null && autoReplyParams.getIssueTypeId() != null ){
					// both project & issue type matches
					if( mailHandlerProject.getId().equals( autoReplyParams.getProjectId() ) && new Long( mailHandlerIssueType.getId() ).equals( autoReplyParams.getIssueTypeId() ) ){
						hasHandler = true;
						break;	
					}
				} else if( autoReplyParams.getProjectId() == null && autoReplyParams.getIssueTypeId() != null ){
					if( new Long( mailHandlerIssueType.getId() ).equals( autoReplyParams.getIssueTypeId() ) ){
						hasHandler = true;
						break;							
					}
				} else if( autoReplyParams.getProjectId() != null && autoReplyParams.getIssueTypeId() == null ){
					if( mailHandlerProject.getId().equals( autoReplyParams.getProjectId() ) ){
						hasHandler = true;
						break;							
					}
				} else {
					// both project & issue type are not defined
					hasHandler = true;
					break;
				}
			}
		}
		
		return hasHandler;
	}

	public List<Project> getProjects(){
    	// Copied into a new list, so callers get a list of their own to iterate or change.
    	ArrayList<Project> projects = new ArrayList<Project>(projectManager.getProjectObjects());
    	return projects;
    }

    public List<IssueType> getIssueTypes(){
    	ArrayList<IssueType> types = new ArrayList<IssueType>(issueTypeManager.getIssueTypes());
    	return types;
    }
    
    public List<Template> getTemplates(){
    	// The DAO already orders by NAME, but the list is then re-sorted with the entity
    	// comparator, so that comparator decides the order the page sees.
    	ArrayList<Template> templates = new ArrayList<Template>(Arrays.asList(templateDao.findAll("NAME ASC")));
    	Collections.sort( templates, new Template.EntityComparator() );
    	return templates;
    }
    
    /**
     * Keeps only fields whose type is RenderableTextCFType or a subclass of it. An
     * IssuePermissionException while loading gives an empty list.
     */
    public List<CustomField> getCustomFields(){
    	try {
			List<CustomField> fields = new ArrayList<CustomField>(customFieldManager.getCustomFieldObjects());
			// keep only renderable text fields
			for (Iterator<CustomField> it = fields.iterator(); it.hasNext(); ) {
				CustomField customField = it.next();
				CustomFieldType fieldType = customField.getCustomFieldType();
				if( !(fieldType instanceof RenderableTextCFType) ){
					it.remove();
				}
			}
			return fields;
		} catch( IssuePermissionException e ){
			return Collections.emptyList();
		}
    }
    
    /**
     * A null ID gives false; otherwise the result is true only while the manager still finds the
     * field.
     */
    public boolean isCustomFieldExists(Long customFieldId){
    	if( customFieldId == null ) return false;
    	CustomField cf = customFieldId == null ? null : customFieldManager.getCustomFieldObject(customFieldId);
    	return cf != null;
    }
    
    public String getCustomFieldName(Long customFieldId){
    	if( customFieldId == null ) return "";
    	CustomField cf = customFieldId == null ? null : customFieldManager.getCustomFieldObject(customFieldId);
    	// For a field that no longer exists, returns a red HTML marker in place of the name, so
    	// the result is raw HTML for the page.
    	return cf == null ? "<span style='color:red; font-style:italic;'>CustomField has been deleted</span>" : cf.getName();
    }
    
    public String getProjectName(Long projectId){
    	if( projectId == null ) return "";
    	Project p = projectId == null ? null : projectManager.getProjectObj(projectId);
    	// Same pattern as getCustomFieldName: an empty string for null, or an HTML marker when the
    	// project is gone.
    	return p == null ? "<span style='color:red; font-style:italic;'>Project has been deleted</span>" : p.getName();
    }
    
    public Project getProject(Long projectId){
    	return projectManager.getProjectObj(projectId);
    }
    
    public String getIssueTypeName(Long issueTypeId){
    	if( issueTypeId == null ) return "";
    	// This API keys issue types by string ID, so the Long is converted with toString. A found
    	// type yields its translated name.
    	IssueType t = issueTypeManager.getIssueType(issueTypeId.toString());
    	return t == null ? "<span style='color:red; font-style:italic;'>Issue type has been deleted</span>" : t.getNameTranslation();
    }
    
    public IssueType getIssueType(String issueTypeId){
    	return issueTypeManager.getIssueType(issueTypeId);
    }
    
	public boolean isTreatUserRecipientsAsWatchers() {
		return treatUserRecipientsAsWatchers;
	}

	public void setTreatUserRecipientsAsWatchers(
			boolean treatUserRecipientsAsWatchers) {
		this.treatUserRecipientsAsWatchers = treatUserRecipientsAsWatchers;
	}

	/**
	 * Lists the services the logged-in user may manage, then keeps those whose class loads,
	 * extends AbstractMessageHandlingService, and whose "handler" property equals
	 * EmailThisIssueMailHandler's class name, ignoring case.
	 */
	public Collection<JiraServiceContainer> getMailHandlers()
    {
        final Iterable<JiraServiceContainer> services = serviceManager.getServicesManageableBy(getLoggedInUser());

        // accepts mail services whose handler is the EmailThisIssue mail handler
        class IsMailHandlerFilter implements Predicate<JiraServiceContainer>
        {
            @Override
            public boolean apply(JiraServiceContainer jiraServiceContainer) {
                boolean matchFilter = false;
                try {
					// A service class that cannot be loaded throws ClassNotFoundException, which
					// is caught below and treated as no match.
					matchFilter = AbstractMessageHandlingService.class.isAssignableFrom(componentClassManager.loadClass(jiraServiceContainer.getServiceClass()));
					if (matchFilter) {
						// filter for EmailThisIssueHandler
						try {
							String handlerClass = jiraServiceContainer.getProperty("handler");
							// A blank or null handler becomes "", so the comparison cannot throw
							// and such a service is rejected.
							handlerClass = StringUtils.isBlank(handlerClass) ? "" : handlerClass;
							matchFilter = EmailThisIssueMailHandler.class.getName().equalsIgnoreCase(handlerClass);
						} catch(ObjectConfigurationException oce){}
					}
                    return matchFilter;
                } catch (ClassNotFoundException e){
                    return false;
                }
            }
        }

        // Iterables.filter is lazy. copyOf evaluates it once, so the predicate runs here per
        // service and not again on each later iteration of the cache.
        final ImmutableList<JiraServiceContainer> jiraServiceContainers = ImmutableList.copyOf(Iterables.filter(services, new IsMailHandlerFilter()));

        return jiraServiceContainers;
    }
	
    @Nullable
    public Project getMailHandlerProject( JiraServiceContainer service ){
    	// Resolves the uppercased key from handler.params. A null key, or a key with no project,
    	// gives null.
    	String id = getRelatedProjectKey(service);
        return (id == null) ? null : projectManager.getProjectObjByKey(id);
    }

    @Nullable
    public String getRelatedProjectKey( JiraServiceContainer service ){
        Map<String,String> params = parseHandlerParams(service);
        String project = (params == null) ? null : params.get(KEY_PROJECT);
        // Uppercases with the English locale so the key does not depend on the server's default
        // locale; for example, Turkish rules would map i to a dotted capital.
        return (project == null) ? null : project.toUpperCase(Locale.ENGLISH);
    }

	@Nullable
    public String getRelatedIssueId( JiraServiceContainer service ){
        Map<String,String> params = parseHandlerParams(service);
        // trimToNull turns a blank issuetype value into null, so it counts the same as a missing
        // one.
        return (params == null) ? null : StringUtils.trimToNull(params.get(KEY_ISSUETYPE));
    }
	 
	 
    @Nullable
    public IssueConstant getMailHandlerIssueType( JiraServiceContainer service ){
    	String issueType = getRelatedIssueId(service);        
    	// getConstantsManager comes from the parent class; the string ID from handler.params is
    	// passed through unchanged.
    	return (issueType == null) ? null : getConstantsManager().getIssueType(issueType);
    }
    
    @Nullable
    Map<String,String> parseHandlerParams( JiraServiceContainer service ){
        if (!service.isUsable())
            return null;
        String params;
        try
        {
            String key = "handler.params";
            params = service.getProperty(key);
            if (params == null)
                return null;
        }
        catch (ObjectConfigurationException e)
        {
            return null;
        }
	  
        return ServiceUtils.getParameterMap(params);
    }

    public Long getCommentTemplateId() {
		return commentTemplateId;
	}

	public void setCommentTemplateId(Long commentTemplateId) {
		this.commentTemplateId = commentTemplateId;
	}

	public String getSplitregex() {
		return splitregex;
	}

	public void setSplitregex(String splitregex) {
		this.splitregex = splitregex;
	}

	public String getProcessingStrategy() {
		return processingStrategy;
	}

	public void setProcessingStrategy(String processingStrategy) {
		this.processingStrategy = processingStrategy;
	}

	public List<AutoReplyParams.ProcessingType> getProcessingTypes(){
		// All enum values in declaration order, for the strategy choice on the page.
		return Arrays.asList( AutoReplyParams.ProcessingType.values() );
	}
	

	public String getExcludeEmailsRegex() {
		return excludeEmailsRegex;
	}

	public void setExcludeEmailsRegex(String excludeEmailsRegex) {
		this.excludeEmailsRegex = excludeEmailsRegex;
	}

	public String getEventTypeName(Long eventTypeId) {
		try {
			// A null ID skips the lookup. The manager signals an unknown ID with
			// IllegalArgumentException, which is caught below, so both cases return null.
			EventType eventType = eventTypeId != null ? eventTypeManager.getEventType(eventTypeId) : null;
			return eventType != null ? eventType.getName() : null;
		} catch( IllegalArgumentException e ){
			// unknown event type id
			return null;
		}
	}

	public boolean isServiceDeskAvailable(){
		return serviceDeskManager.isServiceDeskAddOnEnabled();
	}

	public ApplicationUser getUserByKey( String key ){
		// A null key short-circuits to null; otherwise the user is resolved by key through
		// ApplicationUsers.
		return key == null ? null : ApplicationUsers.byKey(key);
	}

	public String getAvatarUrl( ApplicationUser user ){
		// Uses the variant without a permission check, at small size; a null user gives null
		// instead of a URL.
		return user == null ? null : avatarService.getAvatarUrlNoPermCheck( user, Avatar.Size.SMALL ).toString();
	}

	public Long getSenderNameFieldId() {
		return senderNameFieldId;
	}

	public void setSenderNameFieldId(Long senderNameFieldId) {
		this.senderNameFieldId = senderNameFieldId;
	}

	/**
	 * Counts the DAO's mail handler log records for the given context.
	 */
	public long getMailHandlerLogCount( AutoReplyParams ctx ){
		return mailHandlerLogDao.count(ctx);
	}
}
