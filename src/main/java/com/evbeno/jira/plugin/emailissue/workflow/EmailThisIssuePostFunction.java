/*
 * Workflow post function that turns its configured arguments and the transition's transient
 * variables into an email definition and sends it. execute first asks the authorizer and returns
 * without sending when the result is invalid. Otherwise it builds the definition. With no JQL
 * filter it sends asynchronously right away; with a filter it wraps the definition in an
 * AsyncPostFunctionExecutor and hands it to the issue event listener. buildEmailDefinition takes
 * options from the arguments or the global configuration, can append the transition comment to the
 * body, parses comma-separated recipients, filters attachments and loads a template by id.
 * Failures are logged rather than thrown, so email problems do not fail the transition.
 */
package com.evbeno.jira.plugin.emailissue.workflow;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.evbeno.jira.plugin.emailissue.action.AddAttachmentType;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.EmailSource;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.listener.IssueEventListener;
import com.evbeno.jira.plugin.emailissue.mail.EmailSender;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;
import com.evbeno.jira.plugin.emailissue.template.Renderer;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailThisIssuePostFunction extends AbstractJiraFunctionProvider {
	
    /**
     * Joins a condition and an issue key with AND, each in parentheses, so the result matches at
     * most the one keyed issue.
     */
    private static final String JQL_PATTERN = "({0}) AND (issuekey={1})";

    /**
     * Prefixing the name with "com.atlassian." places this logger's output under that logger
     * category.
     */
    private static final Logger log
	   = LoggerFactory.getLogger("com.atlassian." + EmailThisIssuePostFunction.class.getName());

	/**
	 * Keys read from the post function's args map; their values arrive as strings.
	 */
	public static final String FIELD_RECIPIENTS = "recipients";
    public static final String FIELD_COPY_RECIPIENTS = "copyrecipients";
    public static final String FIELD_BLINDCOPY_RECIPIENTS = "blindcopyrecipients";
    public static final String FIELD_TO = "emailIssueTo";
    public static final String FIELD_CC = "emailIssueCc";
    public static final String FIELD_BCC = "emailIssueBcc";
    public static final String FIELD_SUBJECT = "emailIssueSubject";
    public static final String FIELD_BODY = "emailIssueBody";
    public static final String FIELD_ATTACHMENTS = "addAttachments";
    public static final String FIELD_INCLUDE_COMMENT = "includeComment";
    public static final String FIELD_TEMPLATE = "emailIssueTemplate";
    public static final String FIELD_FILTER = "filter";
    public static final String FIELD_FILTER_ERROR = "filterErrors";
    private EmailSender emailSender;
    private Authorizer authorizer;
    private ConfigurationManager configurationManager;
    private TemplateDao templateDao;
    private final FieldLayoutManager fieldLayoutManager;
    private final RendererManager rendererManager;
    protected final JiraAuthenticationContext authenticationContext;
    private final IssueSearcher issueSearcher;
    private final CustomFieldManager customFieldManager;
    private final IssueEventListener issueEventListener ;


    public EmailThisIssuePostFunction(EmailSender emailBuilder, Authorizer authorizer, ConfigurationManager configurationManager
    		, TemplateDao templateDao, FieldLayoutManager fieldLayoutManager
    		, RendererManager rendererManager, JiraAuthenticationContext authenticationContext, IssueSearcher issueSearcher
    		, CustomFieldManager customFieldManager, IssueEventListener issueEventListener) {
    	this.authorizer = authorizer;
        this.emailSender = emailBuilder;
        this.configurationManager = configurationManager;
        this.templateDao = templateDao;
        this.fieldLayoutManager = fieldLayoutManager;
        this.rendererManager = rendererManager;
        this.authenticationContext = authenticationContext;
        this.issueSearcher = issueSearcher;
        this.customFieldManager = customFieldManager;
        this.issueEventListener  = issueEventListener;
    }

	public void execute(Map transientVars, Map args, PropertySet ps)
			throws WorkflowException {
		MutableIssue issue = getIssue(transientVars);
		// An invalid result only logs a warning and returns: no email is built or sent, and the
		// transition continues.
		if(!authorizer.authorize().isValid()) {
			log.warn("EmailThisIssue licence is invalid. Contact us at contact@vendor.example.");
			return;
		}
		else
		try {
			EmailDefinitionImpl emailDefinition = buildEmailDefinition(issue, transientVars, args, ps);
			// A blank filter sends at once; otherwise the JQL check is deferred to
			// AsyncPostFunctionExecutor.
			String jqlCondition = (String)args.get(FIELD_FILTER);
			if(StringUtils.isBlank(jqlCondition)) {
				emailSender.sendEmailAsync(emailDefinition, getCallerUser(transientVars, args));
				log.debug("Email sent from post function");
			}
			else {
				AsyncPostFunctionExecutor asyncPostFunctionExecutor = new AsyncPostFunctionExecutor(emailSender, 
						 issueSearcher, 
						 ComponentAccessor.getIssueManager(),
						 ComponentAccessor.getJiraAuthenticationContext(),
						 getCallerUser(transientVars, args),
						 emailDefinition, 
				         jqlCondition);
				// The executor is not run here; it goes to the listener, and its run() reloads and
				// reindexes the issue before matching.
				issueEventListener.onPostFunction(asyncPostFunctionExecutor);
			}
			
		} catch (Exception e) {
			// Exceptions are logged instead of being turned into a WorkflowException, so the
			// transition still completes.
			log.error(e.getMessage(), e);
		}

	}
	
	private EmailDefinitionImpl buildEmailDefinition(MutableIssue issue, Map transientVars, Map args, PropertySet ps) {

        String emailBody = (String)args.get(FIELD_BODY);

        EmailOptions emailOptions = null;
        // When user options are disabled globally, the global configuration's options replace the
        // per-function args.
        if(!configurationManager.getGlobalConfiguration().isUserOptionsDisabled()) {
            emailOptions = new EmailOptions(args);
        } else {
            emailOptions = new EmailOptions(configurationManager.getGlobalConfiguration());
        }
        // The transition comment arrives in transientVars under "comment" and is turned into text
        // with toString.
        final Object commentObj = transientVars.get("comment");
        final String comment = (commentObj != null ? commentObj.toString() : null);

        // Boolean.valueOf is true only for "true" in any case, so "TRUE" includes the comment,
        // while "yes" or a missing arg does not. A comment must also be present.
        if(Boolean.valueOf((String)args.get(FIELD_INCLUDE_COMMENT)) && comment!=null) {
            final FieldLayoutItem fyi = fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem("comment");
            // With the JEditor renderer on the comment field, rich HTML is enabled and the
            // configured body is rendered from wiki markup. The comment is then appended without
            // rendering.
            if(isJEditorRenderer(fyi.getRendererType())) {
                emailOptions.setRichHtml(true);
                emailBody = rendererManager.getRenderedContent(Renderer.WIKI.getKey()
                		                                      ,emailBody
                                                              ,issue.getIssueRenderContext());
            }
            emailBody += comment;
        }

        // The sending user comes from getCallerUser, the i18n helper from the authentication
        // context, and the event id from the global configuration. The source is fixed as
        // WORKFLOW.
        EmailDefinitionImpl def = 
        		new EmailDefinitionImpl(
        				issue
        				, buildRecipients((String)args.get(FIELD_RECIPIENTS))
        				, buildRecipients((String)args.get(FIELD_COPY_RECIPIENTS))
        				, buildRecipients((String)args.get(FIELD_BLINDCOPY_RECIPIENTS))
        				, emailOptions
        				, emailBody
        				, (String) args.get(FIELD_SUBJECT)
        				, getCallerUser(transientVars, args)
        				, (String)args.get(FIELD_TO)
        				, (String)args.get(FIELD_CC)
        				, (String)args.get(FIELD_BCC)
        				, ((JiraAuthenticationContext)ComponentManager.getComponentInstanceOfType(JiraAuthenticationContext.class)).getI18nHelper()
        				, configurationManager.getGlobalConfiguration().getEventId()
        				, EmailSource.WORKFLOW);

        def.setComment(comment);
        def.setCommentObject((Comment)transientVars.get("commentValue"));

        // Process attachments
        String aatValue = (String)args.get(FIELD_ATTACHMENTS);
        // An unrecognised or missing name gives null, so no attachments are set and the definition
        // keeps null attachments.
        AddAttachmentType addAttachmentType = AddAttachmentType.getByName(aatValue);
        if (addAttachmentType != null) {
            Set<Long> uploadedAttachments = new HashSet<>();
            // Collects ids of attachments added during this transition: change items on the
            // "Attachment" field whose "to" value is not blank. A non-numeric value makes
            // parseLong throw, which reaches execute's catch and stops the email.
            if (transientVars.containsKey("changeItems")) {
                List<ChangeItemBean> changeItems = (List<ChangeItemBean>) transientVars.get("changeItems");
                for (ChangeItemBean changeItem : changeItems) {
                    if ("Attachment".equalsIgnoreCase(changeItem.getField()) &&
                            StringUtils.isNotBlank(changeItem.getTo())) {
                        uploadedAttachments.add(Long.parseLong(changeItem.getTo()));
                    }
                }
            }
            // The chosen attachment type decides which of the issue's attachments go into the
            // email, given the ids just uploaded.
            def.setAttachmentObjects(addAttachmentType.filterAttachments(issue, uploadedAttachments).toArray(new Attachment[] {}));
        }

        // Set template
        String templateId = (String)args.get(FIELD_TEMPLATE);
        // A blank id leaves the definition without a template.
        if (StringUtils.isNotBlank(templateId)) {
            try {
                // Any failure parsing the id or loading the template is logged, leaving the
                // definition without a template.
                Template template = templateDao.getById(Long.parseLong(templateId));
                def.setEmailTemplate(template);
            } catch (Exception ex) {
                log.warn("Could not load email template " + templateId, ex);
            }
        }
        return def;
	}
	/**
	 * Splits on commas without trimming; each piece becomes both the recipient value and its type
	 * key, with an empty name. For example, "a,b" gives two recipients, and "a," gives one because
	 * split drops trailing empty pieces. A null or empty value gives an empty list.
	 */
	private List<Recipient> buildRecipients(String value) {
		List<Recipient> recipients = new ArrayList<Recipient>();
		if(StringUtils.isNotEmpty(value)) {
			String[] values = value.split(",");
			for(int i = 0; i<values.length; i++) {
                recipients.add(new Recipient(values[i],""
                        ,Recipient.Type.fromKey(values[i])));
			}
		}
		
		return recipients;
	}
    /**
     * Compares ignoring case; a null renderer type gives false.
     */
    protected boolean isJEditorRenderer(String rendererType) {
        return Renderer.JEDITOR.getKey().equalsIgnoreCase(rendererType);
    }

}
