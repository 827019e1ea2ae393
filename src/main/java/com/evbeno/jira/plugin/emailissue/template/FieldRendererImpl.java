/*
 * Turns issue data into display strings for email templates: custom fields, versions, components,
 * labels, users, dates and time tracking, plus helpers for locales, user properties, workflow
 * actions and customer-portal links. Most render methods return null, not an empty string, when
 * given null or empty input. String custom field values go through the renderer set in the issue's
 * field layout unless that renderer is plain text. Portal links come from a service-desk manager
 * that the constructor builds itself rather than receiving it as an argument.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.I18nBean;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskDetails;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManagerImpl;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericValue;

public class FieldRendererImpl implements FieldRenderer {

	private final CustomFieldManager customFieldManager;
	private final JiraAuthenticationContext authContext;
	private final FieldLayoutManager fieldLayoutManager;
	private final RendererManager rendererManager;
	private final UserPropertyManager userPropertyManager;
	private final IssueTransitioner issueTransitioner;
	private final DateTimeFormatterFactory dateTimeFormatterFactory;
	/**
	 * Built in the constructor from ComponentAccessor lookups, so it is the only collaborator not
	 * passed in by the caller.
	 */
	private final ServiceDeskManager serviceDeskManager;
	
	public FieldRendererImpl(
			CustomFieldManager customFieldManager,
			JiraAuthenticationContext authContext,
			FieldLayoutManager fieldLayoutManager,
			RendererManager rendererManager,
			UserPropertyManager userPropertyManager,
			IssueTransitioner issueTransitioner,
			DateTimeFormatterFactory dateTimeFormatterFactory) {
		super();
		
		this.customFieldManager=customFieldManager;
		this.authContext=authContext;
		this.fieldLayoutManager=fieldLayoutManager;
	    this.rendererManager=rendererManager;
	    this.userPropertyManager=userPropertyManager;
	    this.issueTransitioner=issueTransitioner;
	    this.dateTimeFormatterFactory=dateTimeFormatterFactory;
	    // The last two constructor arguments are passed as null.
	    this.serviceDeskManager = new ServiceDeskManagerImpl(
	    		ComponentAccessor.getProjectManager(), 
	    		ComponentAccessor.getOfBizDelegator(), 
	    		ComponentAccessor.getPluginAccessor(), 
	    		ComponentAccessor.getComponent(ProjectRoleManager.class), 
	    		null,
	    		null
	    		);
	}

	@Override
	public String renderCustomField(Issue issue, String fieldKey) {
		
		// A null issue or an empty key gives null before any lookup is made.
		if ((issue != null) && !StringUtils.isEmpty(fieldKey)) {

			CustomField cf = customFieldManager.getCustomFieldObject(fieldKey); 
			if (cf == null) {
				return null;
			}
			
			Object value = issue.getCustomFieldValue(cf);
			// Only String values are rendered. Any other type falls through to toString below.
			if ( (value != null) && (value instanceof String)) {
				String stringValue = (String) value;
				// The renderer type comes from the layout item for this field in this issue's own
				// field layout.
				String renderType = fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem(cf).getRendererType();
				// A blank renderer type or the TEXT renderer keeps the raw text. Any other
				// renderer key turns the text into rendered content using the issue's render
				// context.
				String renderedValue = (StringUtils.isBlank(renderType) || Renderer.getByKey(renderType) == Renderer.TEXT) ? 
						stringValue
						: rendererManager.getRenderedContent(renderType, stringValue, issue.getIssueRenderContext());
				return renderedValue;
			}
			// Non-string values, such as option or date objects, are shown with their toString.
			return (value == null) ? null : value.toString();
			
		} else {
			return null;
		}
		
	}
	
	@Override
	public Object renderCustomFieldAsObject(Issue issue, String fieldKey) {
		
			if ((issue != null) && !StringUtils.isEmpty(fieldKey)) {

				CustomField cf = customFieldManager.getCustomFieldObject(fieldKey); 
				if (cf == null) {
					return null;
				}
				
				// Returns the raw value without rendering, so a template can read the object's own
				// properties.
				return issue.getCustomFieldValue(cf);
				
			} else {
				return null;
			}
			
	}

	@Override
	public String renderVersions(Collection<Version> versions) {
		
		if (versions != null && !versions.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			// Names are joined with ", " and no separator follows the last one. For example,
			// versions 1.0 and 2.0 give "1.0, 2.0".
			for (Iterator<Version> it = versions.iterator(); it.hasNext();) {
				Version v = it.next();
				sb.append( v.getName() );
				if (it.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		} else {
			return null;
		}
	}
	
	@Override
	public String renderComponents(Collection<ProjectComponent> components) {
		if (components != null && !components.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Iterator<ProjectComponent> it = components.iterator(); it.hasNext();) {
				ProjectComponent v = it.next();
				sb.append( v.getName() );
				if (it.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	@Override
	public String renderLabels(Collection<Label> labels) {
		if (labels != null && !labels.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Iterator<Label> it = labels.iterator(); it.hasNext();) {
				Label v = it.next();
				sb.append( v.getLabel() );
				if (it.hasNext()) {
					sb.append(", ");
				}
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	@Override
	public String renderSecurityLevel(GenericValue securityLevel) {
		// Reads the "name" field of the security level entity.
		return (securityLevel== null) ? null : securityLevel.getString("name");
	}

	@Override
	public String renderIssueConstant(IssueConstant issueConstant) {
		// Uses the constant's translated name rather than its stored name.
		return (issueConstant == null) ? null : issueConstant.getNameTranslation();
	}

	@Override
	public String renderUser(ApplicationUser user) {
		return (user == null) ? null : user.getDisplayName();
	}
	
	@Override
	public String renderUser(User user) {
		// Converts the Crowd user to an ApplicationUser and reuses the overload above.
		return renderUser(ApplicationUsers.from(user));
	}

	@Override
	public String renderDateTime(Timestamp ts) {
		if (ts == null) {
			return null;
		}
		// Formats with the factory's default formatter.
		return dateTimeFormatterFactory.formatter().format(ts);
	}
	
	@Override
	public String renderEstimate(TemplateIssue ti, I18nHelper i18n) {
		// Original estimate formatted as a duration with the given i18n helper.
		return (ti == null) ? null : ti.getNiceTimeOriginalEstimate(i18n);
	}
	
	@Override
	public String renderRemainingEstimate(TemplateIssue ti, I18nHelper i18n) {
		// Remaining estimate, formatted the same way as the original estimate.
		return (ti == null) ? null : ti.getNiceTimeEstimate(i18n);
	}
	
	@Override
	public String renderWorklog(TemplateIssue ti, I18nHelper i18n) {
		// Time already logged, formatted the same way as the estimates.
		return (ti == null) ? null : ti.getNiceTimeSpent(i18n);
	}
	
		
	/**
	 * Returns the value unchanged.
	 */
	public String asHtml(String value) {
		return value;
	}
	
    public PropertySet getUserProperties(ApplicationUser user)
    {
        return userPropertyManager.getPropertySet(user);
    }

    public PropertySet getUserProperties(User user)
    {
        // A null user gives null here, while the ApplicationUser overload passes the user straight
        // to the manager.
        if (user != null)
            return userPropertyManager.getPropertySet(ApplicationUsers.from(user));
        else
            return null;
    }
    
   /**
    * Returns i18nbean for specific language in <language>_<country>_<variant> format or 
    * the language of user if language string is not specified.
    * 
    * example:
    * el
    * el_GR
    * en
    * 
    */
    @Override
    public I18nHelper getI18nBean(String localeString) {
    	// Falls back to the current user's i18n helper when no locale string is given.
    	I18nHelper i18n = authContext.getI18nHelper();
    	if (StringUtils.isNotBlank(localeString)) {
    		Locale locale = null;
        	// For example, "el" gives one part and Locale("el"), and "el_GR" gives
        	// Locale("el","GR"). "en_US_POSIX" fills language, country and variant, and any parts
        	// after the third are ignored.
        	String[] localeParts = localeString.split("_");
        	if (localeParts.length > 2) {
        		locale = new Locale(localeParts[0], localeParts[1] , localeParts[2]);
        	}  else if 	(localeParts.length == 2) {
        		locale = new Locale(localeParts[0], localeParts[1]);
        	} else {
        		locale = new Locale(localeString);
        	}
        	if (locale != null) {
        		i18n = new I18nBean(locale);
        	}
    	}
    	return i18n;
    }

    @Override
    public List reverse(List list) {
    	if (list != null) {
    		// The list is reversed in place, so the caller's list is changed and the same
    		// reference is returned.
    		Collections.reverse(list);
    	}
    	return list;
    }
    
    @Override
	public List<ActionDescriptor> getWorkflowActions(Issue issue) {
		// Delegates to the transitioner for every transition on the issue.
		return issueTransitioner.getAllTransitions(issue);
	}
    
    @Override
	public String getLinkToCustomerPortal(Issue issue) {
    	String relativeLink = null;
    	
    	if (issue != null) {
    		
    		// Finds the service desk by the issue's project id. Without a desk the link stays
    		// null.
    		ServiceDeskDetails desk = serviceDeskManager.getServiceDeskDetails(issue.getProjectId());
	    	if (desk != null) {
	    		relativeLink = serviceDeskManager.getLinkToCustomerPortal(desk);
	    	}
    	}
    	return relativeLink;
    }

    @Override
	public String getLinkToIssueInCustomerPortal(Issue issue) {
    	String relativeLink = getLinkToCustomerPortal(issue);
    	// Appends the issue key to the portal link, so "/x" and "ABC-1" give "/x/ABC-1". A null
    	// issue already gave a null link, so getKey is not reached.
    	return StringUtils.isNotBlank(relativeLink) ? relativeLink +"/"+issue.getKey() : null;
    }
    
}
