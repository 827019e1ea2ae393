/*
 * Picks the email template for an issue and builds the parameter map that the templates render
 * against. getTemplate prefers the template stored on the email definition and otherwise asks
 * resolveContext, which narrows stored contexts from project plus issue type down to a global
 * default. Template text is read from classpath resources through resolveTemplate, which tries
 * resource names from the most specific suffix to the bare name and throws when none exists.
 * getIssueMailContextParams gathers the issue wrapper, look-and-feel values, i18n, date
 * formatting, unrestricted comments and details of the triggering event into one map. All methods
 * are static and keep no state between calls.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.LookAndFeelBean;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.mail.DiffUtils;
import com.atlassian.jira.mail.JiraMailQueueUtils;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.action.util.DiffViewRenderer;
import com.atlassian.jira.web.bean.I18nBean;
import com.atlassian.jira.web.util.OutlookDate;
import com.atlassian.plugin.webresource.UrlMode;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.util.AnonymousUser;
import com.evbeno.jira.plugin.emailissue.util.FileUtils;
import com.opensymphony.util.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;

public class TemplateUtils {

    /**
     * Returns null when the definition has no template of its own and no stored context matches,
     * so callers must handle a missing template.
     */
    public static Template getTemplate(EmailDefinition emailDefinition, ContextDao contextDao) {
        Template template = emailDefinition.getEmailTemplate();
        if (template == null) {
            Context matchingContext = TemplateUtils.resolveContext(emailDefinition.getIssueObject(), contextDao);
            template = matchingContext == null ? null : matchingContext.getTemplate();
        }
        return template;
    }

    /**
     * Every key put here is a name the templates can reference, so renaming a key breaks any
     * template that uses it. The passed user decides the i18n helper and date formatting, and
     * event keys such as changelog and comment are added only when the definition carries an issue
     * event.
     */
    @SuppressWarnings("deprecation")
	public static Map getIssueMailContextParams(
    		Issue issue, 
    		ApplicationUser user, EmailDefinition emailDefinition) throws GenericEntityException {
    	
        Map templateParams = new HashMap();
        
        TemplateIssueFactory tif = (TemplateIssueFactory) ComponentAccessor.getComponentOfType(TemplateIssueFactory.class);
        
        
        // The same base URL value is given to the templates and to the issue wrapper built below.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        templateParams.put("baseurl", baseUrl);
        templateParams.put("stringUtils", new StringUtils());
        templateParams.put("timeSpentFieldId", "timespent");
        templateParams.put("padSize", new Integer(20));

        TemplateIssue ti = new ImageSafeTemplateIssue(issue, baseUrl,
                ComponentAccessor.getFieldLayoutManager(),
                ComponentAccessor.getRendererManager(),
                ComponentAccessor.getCustomFieldManager(),
                (JiraDurationUtils) ComponentAccessor.getComponentOfType(JiraDurationUtils.class),
                (AggregateTimeTrackingCalculatorFactory) ComponentAccessor.getComponentOfType(AggregateTimeTrackingCalculatorFactory.class));
        
        templateParams.put("issue", ti);
        templateParams.put("remoteUser", user);
        templateParams.put("textutils", new TextUtils());

        // lookandfeel
        LookAndFeelBean lookAndFeelBean = LookAndFeelBean.getInstance(ComponentAccessor.getApplicationProperties());
        templateParams.put("lfbean", lookAndFeelBean);

        // The colours are exposed as separate keys as well as through the whole lfbean, so
        // templates can use either form.
        templateParams.put("menuTxtColour", lookAndFeelBean.getMenuTxtColour());
        templateParams.put("topHighlightColour", lookAndFeelBean.getTopHighlightColor());
        templateParams.put("menuTextHighlightColour", lookAndFeelBean.getTopTextHighlightColor());
        templateParams.put("textHighlightColour", lookAndFeelBean.getTextHeadingColour());
        templateParams.put("menuBackgroundColour", lookAndFeelBean.getMenuBackgroundColour());
        
        try {
            
            String jiraLogo = lookAndFeelBean.getLogoUrl();
            // Absolute http or https logo URLs pass through unchanged, while a relative one such
            // as /images/logo.png gets the absolute static resource prefix placed in front, so the
            // stored URL is absolute either way.
            if (jiraLogo != null && !jiraLogo.startsWith("http://") && !jiraLogo.startsWith("https://")) {
                 jiraLogo = ComponentAccessor.getWebResourceUrlProvider().getStaticResourcePrefix(UrlMode.ABSOLUTE) + jiraLogo;
            }
            
            templateParams.put("jiraLogoUrl", jiraLogo);
        }
        catch (Error e) {
            // The logo URL may not be available; leave it unset.
        }
        

        // Built from the user, so the same locale drives both the message text and the date
        // formatter below.
        I18nHelper i18nBean = new I18nBean(user);
        templateParams.put("i18n", i18nBean);

        OutlookDate formatter = new OutlookDate(i18nBean.getLocale());
        templateParams.put("dateformatter", formatter);

        
        
        // Copied into a new list so that removing restricted comments leaves the collection
        // returned by the comment manager untouched.
        ArrayList<Comment> publicComments = new ArrayList<Comment>(ComponentAccessor.getCommentManager().getComments(issue));
        
        for (Iterator<Comment> it = publicComments.iterator(); it.hasNext(); ) {
        	
        	Comment co = it.next();
        	// A comment with neither a group nor a role level is kept, and any visibility
        	// restriction sends it to the removal below, so the list ends up holding only
        	// unrestricted comments.
        	if (co.getGroupLevel() == null && co.getRoleLevel() == null) {
        		continue;
        	}
        	it.remove();
        }
        templateParams.put("publicComments", publicComments);
        templateParams.put("rendererManager", ComponentAccessor.getComponentOfType(RendererManager.class));

        templateParams.put("customfieldManager", ComponentAccessor.getCustomFieldManager());
        templateParams.put("userPropertyManager", ComponentAccessor.getUserPropertyManager());

        templateParams.put("emailDef", emailDefinition);


        // Without an issue event no changelog, diffutils, attachments or comment keys are set, and
        // templates must tolerate their absence.
        if (emailDefinition.getIssueEvent() != null) {
            if (emailDefinition.getIssueEvent().getChangeLog() != null) {
                templateParams.put("changelog", emailDefinition.getIssueEvent().getChangeLog());
                // When the changelog records no author, an AnonymousUser is put under
                // changelogauthor instead of a looked-up user.
                ApplicationUser changeLogAuthor = emailDefinition.getIssueEvent().getChangeLog().getString("author") != null ?
                        UserUtils.getUser(emailDefinition.getIssueEvent().getChangeLog().getString("author")) :
                        new AnonymousUser();
                templateParams.put("changelogauthor", changeLogAuthor);
            }

            DiffViewRenderer diffViewRenderer = (DiffViewRenderer) ComponentAccessor.getComponent(DiffViewRenderer.class);
            // The diff renderer may be absent from the component container, in which case
            // templates get no diffutils key.
            if (diffViewRenderer != null) {
                templateParams.put("diffutils", new DiffUtils(diffViewRenderer));
            }

            templateParams.put("attachments", issue.getAttachments());
            // common comment handling are handled here
            if (emailDefinition.getIssueEvent().getComment() != null) {

                templateParams.put("comment", emailDefinition.getIssueEvent().getComment());
                // Same fallback as for the changelog author: a comment without an update author
                // yields an AnonymousUser.
                ApplicationUser updateAuthor = emailDefinition.getIssueEvent().getComment().getUpdateAuthorApplicationUser() == null ?
                        new AnonymousUser() :
                        emailDefinition.getIssueEvent().getComment().getUpdateAuthorApplicationUser();
                templateParams.put("commentauthor", updateAuthor);


                // Group visibility takes precedence, and the role name is set only when there is
                // no group level and a role is present, so at most one of the two visibility keys
                // is added.
                if (emailDefinition.getIssueEvent().getComment().getGroupLevel() == null) {
                    ProjectRole role = emailDefinition.getIssueEvent().getComment().getRoleLevel();
                    if (role != null) {
                        templateParams.put("roleVisibilityLevel", role.getName());
                    }
                }
                else {
                    templateParams.put("groupVisibilityLevel", emailDefinition.getIssueEvent().getComment().getGroupLevel());
                }


            }
        }
        
        // The finished map goes through JiraMailQueueUtils, and its result, not templateParams
        // itself, is what callers receive.
        return JiraMailQueueUtils.getContextParamsBody(templateParams);
    }

    /**
     * Returns the first match of the most specific query that finds anything: for an issue in
     * project 10000 with type 3 it tries project 10000 with type 3, then any row for type 3, then
     * any row for project 10000, then rows where both columns are null. Returns null when all four
     * queries find nothing.
     */
    public static Context resolveContext(Issue issue, ContextDao contextDao) {
        Context[] contexts = contextDao.filter(
                "PROJECT_ID = ? AND ISSUE_TYPES = ?",
                issue.getProjectObject().getId(), issue.getIssueType().getId());
        if (contexts == null || contexts.length == 0) {
            contexts = contextDao.filter(
                    "ISSUE_TYPES = ?",
                    issue.getIssueType().getId());
            if (contexts == null || contexts.length == 0) {
                contexts = contextDao.filter(
                        "PROJECT_ID = ?",
                        issue.getProjectObject().getId());
                if (contexts == null || contexts.length == 0) {
                    contexts = contextDao.filter(
                            "PROJECT_ID IS NULL AND ISSUE_TYPES IS NULL"
                        );
                }
            }
        }
        // When a query matches several contexts, only the first in the order the DAO returns is
        // used.
        return contexts == null || contexts.length == 0 ? null : contexts[0];
    }

    public static String getEmailTemplateContent(Issue issue, String format) {
       InputStream is = null;
       // The first resource path is tried first, and if resolveTemplate throws because no variant
       // exists there, the second path is tried and its own failure propagates to the caller.
       try {
           is = TemplateUtils.resolveTemplate(issue, "templates/email/" + format + "/email-this-issue");
       }
       catch (RuntimeException e) {
           is = TemplateUtils.resolveTemplate(issue, "templates/emailissue/email/" + format + "/email-this-issue");
       }
        return TemplateUtils.getTemplateContent(is);
    }
    
    public static String getCommentTemplateContent(Issue issue, String format) {
        // An html format reads from the wiki folder, so html resolves
        // templates/emailissue/comment/wiki/email-this-issue-comment plus the suffixes tried by
        // resolveTemplate, while other formats use their own folder name; a missing template
        // throws.
        return TemplateUtils.getTemplateContent(
        		TemplateUtils.resolveTemplate(
        		issue, 
        		"templates/emailissue/comment/" + ("html".equals(format) ? "wiki" : format) + "/email-this-issue-comment"
        		));
    }
    
    public static String getSubjectTemplate() {
        
        // Velocity quiet references: $! renders nothing instead of the literal reference text when
        // issue.key, issue.summary or mailSubject is null.
        return "($!issue.key) $!issue.summary $!mailSubject";
    }

    
   
    private static String getTemplateContent(InputStream templateStream) {
        return FileUtils.readText(templateStream);
    }
    

    /**
     * For an issue with base B, project key PRJ and issue type id 3, the names tried in order are
     * B.PRJ.3.vm, B.3.vm, B.PRJ.vm and B.vm, and the first found wins. Without an issue only B.vm
     * is tried. A miss throws RuntimeException instead of returning null, which
     * getEmailTemplateContent relies on to fall back.
     */
    private static InputStream resolveTemplate(Issue issue, String baseResourceName) throws RuntimeException {
        InputStream resource = null;
        if (issue == null) {
            String resourceName = baseResourceName + ".vm";
            resource = ClassLoaderUtils.getResourceAsStream(resourceName, TemplateUtils.class);
            if (resource == null) {
                throw new RuntimeException("Template not found: " + resourceName);
            }
            return resource;
        }
        

        // most specific first: project and issue type, then issue type, then project, then the default
        String resourceName = baseResourceName + "." + issue.getProjectObject().getKey() + "." + issue.getIssueType().getId() + ".vm";
        resource = ClassLoaderUtils.getResourceAsStream(resourceName, TemplateUtils.class);
        if (resource == null) {
            resourceName = baseResourceName + "." + issue.getIssueType().getId() + ".vm";
            resource = ClassLoaderUtils.getResourceAsStream(resourceName, TemplateUtils.class);
            if (resource == null) {
                resourceName = baseResourceName + "." + issue.getProjectObject().getKey() + ".vm";
                resource = ClassLoaderUtils.getResourceAsStream(resourceName, TemplateUtils.class);
                if (resource == null) {
                    resourceName = baseResourceName + ".vm";
                    resource = ClassLoaderUtils.getResourceAsStream(resourceName, TemplateUtils.class);
                }
            }
        }
        // Reached only after the plain base name has also failed, so the message names the issue
        // rather than a single resource.
        if (resource == null) {
            throw new RuntimeException("Template not found for issue:" + issue.getKey());
        }
        return resource;
        
    }
    

}
