/*
 * Builds the Velocity models for a workflow post-function's add, edit and view screens, and turns
 * the submitted form back into the string arguments stored on the FunctionDescriptor. The input
 * path fills a VelocityHelper with defaults from the global Configuration (recipient lists,
 * options, allowed roles, groups, custom fields and templates) plus JQL autocomplete JSON. The
 * edit path builds that same model and then overwrites it with values stored in the descriptor
 * args. The view path reads the args straight into flat Velocity keys and turns role and
 * custom-field tokens into display names. getDescriptorParams writes the comma-joined strings that
 * the edit and view paths later split on commas.
 */
package com.evbeno.jira.plugin.emailissue.workflow;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.atlassian.jira.workflow.WorkflowManager;
import com.evbeno.jira.plugin.emailissue.action.AddAttachmentType;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.GlobalConfigHelper;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

public class EmailThisIssuePostFunctionFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginFunctionFactory
{
	/**
	 * The logger name is the class name with "com.atlassian." in front, so its output is filed
	 * under that logging category rather than under the class's own package.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.atlassian." + EmailThisIssuePostFunctionFactory.class.getName());
	private WorkflowManager workflowManager;
	private ProjectRoleManager projectRoleManager;
	private GroupManager groupManager;
	private CustomFieldManager customFieldManager;

	private final AutoCompleteJsonGenerator autoCompleteJsonGenerator;
	private final SearchService searchService;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private Authorizer authorizer;

	private ApplicationProperties applicationProperties;
	private ConfigurationManager configurationManager;
	private TemplateDao templateDao;

	private final UserResolver userResolver;

	/**
	 * Every collaborator is passed in by the caller; the constructor only stores references and
	 * does no lookups or work.
	 */
	public EmailThisIssuePostFunctionFactory(ApplicationProperties applicationProperties,
			CustomFieldManager customFieldManager, WorkflowManager workflowManager, GroupManager groupManager,
			ProjectRoleManager projectRoleManager, AutoCompleteJsonGenerator autoCompleteJsonGenerator,
			SearchService searchService, JiraAuthenticationContext jiraAuthenticationContext,
			Authorizer authorizer, ConfigurationManager configurationManager,
			TemplateDao templateDao, UserResolver userResolver) {
		super();
		this.workflowManager = workflowManager;
		this.groupManager = groupManager;
		this.projectRoleManager = projectRoleManager;
		this.customFieldManager = customFieldManager;
		this.autoCompleteJsonGenerator = autoCompleteJsonGenerator;
		this.searchService = searchService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.templateDao = templateDao;
		this.authorizer = authorizer;

		this.applicationProperties = applicationProperties;
		this.configurationManager = configurationManager;
		this.userResolver = userResolver;
	}

	/**
	 * Produces the model for a new post-function: everything comes from global configuration, and
	 * nothing is read from a descriptor.
	 */
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		// The request must carry a workflowName parameter; if it is absent, get returns null and
		// indexing [0] throws before any model is built.
		Map<String, String[]> myParams = ActionContext.getParameters();
		this.workflowManager.getWorkflow(myParams.get("workflowName")[0]);
		Configuration globalParameters = this.configurationManager.getGlobalConfiguration();
		VelocityHelper vh = new VelocityHelper();

		vh.setBccEnabled(globalParameters.isBccEnabled());
		vh.setUserOptionsEnabled(!globalParameters.isUserOptionsDisabled());

		vh.setEmailIssueTo(globalParameters.getEmailIssueTo());
		vh.setEmailIssueCc(globalParameters.getEmailIssueCc());
		vh.setEmailIssueBcc(globalParameters.getEmailIssueBcc());

		// A non-empty global list is split on raw commas with no trimming, so "a, b" gives ["a", "
		// b"]; an empty or null value gives null rather than an empty list.
		vh.setRecipients(StringUtils.isNotEmpty(globalParameters.getRecipients()) ? Arrays
				.asList(globalParameters.getRecipients().split(",")) : null);
		vh.setCopyrecipients(StringUtils.isNotEmpty(globalParameters.getCopyrecipients()) ? Arrays
				.asList(globalParameters.getCopyrecipients().split(",")) : null);
		vh.setBlindcopyrecipients(StringUtils.isNotEmpty(globalParameters.getBlindcopyrecipients()) ? Arrays
				.asList(globalParameters.getBlindcopyrecipients().split(",")) : null);

		vh.setEmailOptions(new EmailOptions(globalParameters));
		// Bypassing comments is offered only when the stored global value is exactly 1; any other
		// number disables it.
		vh.setBypassCommentAllowed(globalParameters.getBypassComment() == 1);
		// The I18n helper comes from a static ComponentManager lookup, not from the injected
		// jiraAuthenticationContext field.
		vh.setI18n(((JiraAuthenticationContext) ComponentManager
				.getComponentInstanceOfType(JiraAuthenticationContext.class)).getI18nHelper());

		// The roles are copied into a new ArrayList, so the exclusion helper removes entries from
		// this copy only.
		ArrayList<ProjectRole> roles = new ArrayList<ProjectRole>(this.projectRoleManager.getProjectRoles());
		GlobalConfigHelper.excludeRoles(globalParameters, roles);
		vh.setUserRoles(roles);

		ArrayList<Group> groups = new ArrayList<Group>(userResolver.getAllUserGroups());
		GlobalConfigHelper.excludeGroups(globalParameters, groups);

		// Only group names reach the template, and the HashSet drops any duplicate names.
		HashSet<String> groupNames = new HashSet<String>(groups.size());
		for (Group group : groups) {
			groupNames.add(group.getName());
		}
		vh.setUserGroups(groupNames);

		List<CustomField> fields = getCustomFields();

		// Two filters apply in turn: getCustomFields has already run CustomFieldUtil.filterFields,
		// and the global exclusions are applied here on top of that.
		GlobalConfigHelper.excludeFields(globalParameters, fields);

		vh.setCustomFields(fields);

		vh.setTemplates(Arrays.asList(templateDao.findAll("NAME")));

		// The model is stored under "action"; getVelocityParamsForEdit fetches it back by this
		// key, so the key must stay in step there.
		velocityParams.put("action", vh);
		String baseUrl = this.applicationProperties.getString("jira.baseurl");
		velocityParams.put("baseUrl", baseUrl);
		// The three JSON values are put one after another; if any call throws JSONException, the
		// keys after it are not set and the method returns normally.
		try {
			velocityParams.put(
					"visibleFieldNamesJson",
					this.autoCompleteJsonGenerator.getVisibleFieldNamesJson(
							this.jiraAuthenticationContext.getLoggedInUser(),
							this.jiraAuthenticationContext.getLocale()));

			velocityParams.put(
					"visibleFunctionNamesJson",
					this.autoCompleteJsonGenerator.getVisibleFunctionNamesJson(
							this.jiraAuthenticationContext.getLoggedInUser(),
							this.jiraAuthenticationContext.getLocale()));

			velocityParams.put("jqlReservedWordsJson", this.autoCompleteJsonGenerator.getJqlReservedWordsJson());
		} catch (JSONException jse) {

		}
	}

	/**
	 * Reuses the input model and replaces its global defaults with the values saved in the
	 * descriptor args.
	 */
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		if (!(descriptor instanceof FunctionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}
		FunctionDescriptor fd = (FunctionDescriptor) descriptor;
		// This call must come first because it creates the VelocityHelper under "action" that the
		// next line casts and changes.
		getVelocityParamsForInput(velocityParams);
		VelocityHelper vh = (VelocityHelper) velocityParams.get("action");
		if (!authorizer.authorize().isValid()) {
			logger.warn("EmailThisIssue licence is invalid. Contact us at contact@plugin-vendor.example.");
			vh.setLicenseValid(false);
		} else {
			vh.setLicenseValid(true);
		}
		// Options built from the stored args replace the global EmailOptions set by the input
		// path.
		EmailOptions options = new EmailOptions(fd.getArgs());
		vh.setEmailOptions(options);
		vh.setEmailIssueTo((String) fd.getArgs().get("emailIssueTo"));
		vh.setEmailIssueCc((String) fd.getArgs().get("emailIssueCc"));
		vh.setEmailIssueBcc((String) fd.getArgs().get("emailIssueBcc"));
		vh.setEmailIssueSubject((String) fd.getArgs().get("emailIssueSubject"));
		vh.setEmailIssueBody((String) fd.getArgs().get("emailIssueBody"));
		String addAttachments = (String) fd.getArgs().get("addAttachments");
		// A blank or missing attachment setting is shown as NONE, the same default that
		// getDescriptorParams stores.
		vh.setAddAttachments(StringUtils.isBlank(addAttachments) ? AddAttachmentType.NONE.name() : addAttachments);
		// Boolean.valueOf yields true only for "true" in any letter case; a null or missing value
		// gives false.
		vh.setIncludeComment(Boolean.valueOf((String) fd.getArgs().get("includeComment")));

		String templateId = (String) fd.getArgs().get("emailIssueTemplate");
		// The template id is parsed with new Integer, so a stored non-numeric value throws
		// NumberFormatException; blank means no template.
		vh.setTemplateId(StringUtils.isNotBlank(templateId) ? new Integer(templateId) : null); // default null means no template

		// Unlike the input path, an empty stored list becomes an empty list rather than null, so
		// the global recipient defaults do not carry into the edit screen.
		if (StringUtils.isNotEmpty((String) fd.getArgs().get("recipients"))) {
			vh.setRecipients(Arrays.asList(((String) fd.getArgs().get("recipients")).split(",")));
		} else {
			vh.setRecipients(Collections.emptyList());
		}

		if (StringUtils.isNotEmpty((String) fd.getArgs().get("copyrecipients"))) {
			vh.setCopyrecipients(Arrays.asList(((String) fd.getArgs().get("copyrecipients")).split(",")));
		} else {
			vh.setCopyrecipients(Collections.emptyList());
		}

		if (StringUtils.isNotEmpty((String) fd.getArgs().get("blindcopyrecipients"))) {
			vh.setBlindcopyrecipients(Arrays.asList(((String) fd.getArgs().get("blindcopyrecipients")).split(",")));
		} else {
			vh.setBlindcopyrecipients(Collections.emptyList());
		}

		vh.setFilter((String) fd.getArgs().get("filter"));
	}

	/**
	 * Passes a mutable copy of all custom fields to CustomFieldUtil.filterFields and returns the
	 * list it gives back.
	 */
	private List<CustomField> getCustomFields() {
		List<CustomField> fields = CustomFieldUtil.filterFields(configurationManager.getGlobalConfiguration(),
				new ArrayList<CustomField>(customFieldManager.getCustomFieldObjects()));
		return fields;
	}

	/**
	 * Produces read-only summary values; each optional key is put only when its arg is non-blank,
	 * so the template can test for its presence.
	 */
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		if (!authorizer.authorize().isValid()) {
			logger.warn("EmailThisIssue licence is invalid. Contact us at contact@plugin-vendor.example.");
			velocityParams.put("licenseValid", Boolean.FALSE);
		} else {
			velocityParams.put("licenseValid", Boolean.TRUE);
		}
		FunctionDescriptor fd = (FunctionDescriptor) descriptor;
		velocityParams.put("jqlFilter", (String) fd.getArgs().get("filter"));

		String templateId = (String) fd.getArgs().get("emailIssueTemplate");
		if (StringUtils.isNotBlank(templateId)) {
			// The view path parses the id as a long, while the edit path uses Integer; an id with
			// no matching template simply leaves the "template" key unset.
			Template template = templateDao.getById(Long.parseLong(templateId));
			if (template != null) {
				velocityParams.put("template", template);
			}
		}

		// Free-text addresses come first, then the resolved tokens, joined by commas. For example,
		// emailIssueTo "ops-list" with recipients "r:10001,cf:customfield_10" gives
		// "ops-list,r:Developers,cf:Team" when both lookups succeed.
		StringBuilder to = new StringBuilder();
		if (StringUtils.isNotBlank((String) fd.getArgs().get("emailIssueTo"))) {
			to.append((String) fd.getArgs().get("emailIssueTo"));
		}
		if (StringUtils.isNotEmpty((String) fd.getArgs().get("recipients"))) {
			toString(to, ((String) fd.getArgs().get("recipients")).split(","));
		}
		// An empty builder means neither source had a value, so the key is left out.
		if (to.length() > 0) {
			velocityParams.put("emailIssueTo", to.toString());
		}

		StringBuilder cc = new StringBuilder();
		if (StringUtils.isNotBlank((String) fd.getArgs().get("emailIssueCc"))) {
			cc.append((String) fd.getArgs().get("emailIssueCc"));
		}
		if (StringUtils.isNotEmpty((String) fd.getArgs().get("copyrecipients"))) {
			toString(cc, ((String) fd.getArgs().get("copyrecipients")).split(","));
		}
		if (cc.length() > 0) {
			velocityParams.put("emailIssueCc", cc.toString());
		}

		StringBuilder bcc = new StringBuilder();
		if (StringUtils.isNotBlank((String) fd.getArgs().get("emailIssueBcc"))) {
			bcc.append((String) fd.getArgs().get("emailIssueBcc"));
		}
		if (StringUtils.isNotEmpty((String) fd.getArgs().get("blindcopyrecipients"))) {
			toString(bcc, ((String) fd.getArgs().get("blindcopyrecipients")).split(","));
		} else {
			// Only the Bcc branch puts an empty blindcopyrecipients list, and only when no Bcc
			// tokens are stored.
			velocityParams.put("blindcopyrecipients", Collections.emptyList());
		}
		if (bcc.length() > 0) {
			velocityParams.put("emailIssuebcc", bcc.toString());
		}

		if (StringUtils.isNotBlank((String) fd.getArgs().get("emailIssueSubject"))) {
			velocityParams.put("emailIssueSubject", (String) fd.getArgs().get("emailIssueSubject"));
		}

		if (StringUtils.isNotBlank((String) fd.getArgs().get("emailIssueBody"))) {
			velocityParams.put("emailIssueBody", (String) fd.getArgs().get("emailIssueBody"));
		}

		String addAttachments = (String) fd.getArgs().get("addAttachments");
		velocityParams.put("addAttachments",
				StringUtils.isBlank(addAttachments) ? AddAttachmentType.NONE.name() : addAttachments);
		EmailOptions options = new EmailOptions(fd.getArgs());
		velocityParams.put("emailOptions", options);
		// Booleans from args are stored as strings, so they are converted here; a missing value
		// becomes false.
		velocityParams.put("includeComment", Boolean.valueOf(((String) fd.getArgs().get("includeComment"))).booleanValue());

		String jql = (String) fd.getArgs().get("filter");
		if (StringUtils.isNotBlank(jql)) {
			velocityParams.put("jqlCriteria", jql);
		}
		// filterErrors is written by getDescriptorParams when the saved JQL failed to parse, so
		// the view can show the error.
		String jqlError = (String) fd.getArgs().get("filterErrors");
		if (StringUtils.isNotBlank(jqlError)) {
			velocityParams.put("jqlError", jqlError);
		}
	}

	/**
	 * Turns the submitted form into descriptor args. Every value is stored as a String, and
	 * missing keys fall back to fixed defaults.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
		HashMap params = new HashMap();

		params.put("emailIssueTo", extractSingleParam(formParams, "emailIssueTo", ""));
		params.put("emailIssueCc", extractSingleParam(formParams, "emailIssueCc", ""));
		params.put("emailIssueBcc", extractSingleParam(formParams, "emailIssueBcc", ""));

		// Multi-select values arrive as a String[] and are joined with commas as submitted. Role
		// and field tokens keep their raw ids, for example "r:10001"; names are resolved only on
		// the view path.
		if (formParams.get("recipients") == null) {
			params.put("recipients", "");
		} else {
			params.put("recipients", toString((String[]) formParams.get("recipients")));
		}

		if (formParams.get("copyrecipients") == null) {
			params.put("copyrecipients", "");
		} else {
			params.put("copyrecipients", toString((String[]) formParams.get("copyrecipients")));
		}

		if (formParams.get("blindcopyrecipients") == null) {
			params.put("blindcopyrecipients", "");
		} else {
			params.put("blindcopyrecipients", toString((String[]) formParams.get("blindcopyrecipients")));
		}

		params.put("emailIssueSubject", extractSingleParam(formParams, "emailIssueSubject", ""));
		params.put("emailIssueBody", extractSingleParam(formParams, "emailIssueBody", ""));
		params.put("addAttachments", extractSingleParam(formParams, "addAttachments", AddAttachmentType.NONE.name()));
		params.put("includeComment", extractSingleParam(formParams, "includeComment", "false"));
		params.put("emailIssueTemplate", extractSingleParam(formParams, "emailIssueTemplate", ""));

		// Each EmailOptions flag is saved under its own attribute name. Flags default to "false",
		// FORMAT defaults to "text" and COMMENT_VISIBILITY defaults to "".
		params.put(EmailOptions.Option.ADD_2_WATCHERS.getAttributeName(),
				extractSingleParam(formParams, EmailOptions.Option.ADD_2_WATCHERS.getAttributeName(), "false"));
		params.put(EmailOptions.Option.ADD_COMMENTS.getAttributeName(),
				extractSingleParam(formParams, EmailOptions.Option.ADD_COMMENTS.getAttributeName(), "false"));
		params.put(EmailOptions.Option.BYPASS_COMMENT.getAttributeName(),
				extractSingleParam(formParams, EmailOptions.Option.BYPASS_COMMENT.getAttributeName(), "false"));
		params.put(EmailOptions.Option.COMMENT_VISIBILITY.getAttributeName(),
				extractSingleParam(formParams, EmailOptions.Option.COMMENT_VISIBILITY.getAttributeName(), ""));
		params.put(EmailOptions.Option.FORMAT.getAttributeName(),
				extractSingleParam(formParams, EmailOptions.Option.FORMAT.getAttributeName(), "text"));
		params.put(EmailOptions.Option.MAIL_AS_ME.getAttributeName(),
				extractSingleParam(formParams, EmailOptions.Option.MAIL_AS_ME.getAttributeName(), "false"));
		params.put(EmailOptions.Option.REPLY_TO_ME.getAttributeName(),
				extractSingleParam(formParams, EmailOptions.Option.REPLY_TO_ME.getAttributeName(), "false"));
		params.put(EmailOptions.Option.SURPRESS_COMMENT.getAttributeName(),
				extractSingleParam(formParams, EmailOptions.Option.SURPRESS_COMMENT.getAttributeName(), "false"));

		// This two-argument call goes to the inherited extractSingleParam, not to the defaulting
		// override below, so a missing filter is not turned into "".
		String filter = extractSingleParam(formParams, "filter");
		if (StringUtils.isNotBlank(filter)) {
			SearchService.ParseResult pr = this.searchService.parseQuery(
					this.jiraAuthenticationContext.getLoggedInUser(), filter);
			// The filter is saved even when it has errors. The error collection's toString is
			// stored beside it as filterErrors for the view screen.
			if (pr.getErrors().hasAnyErrors()) {
				params.put("filterErrors", pr.getErrors().getErrorMessages().toString());
			}
		}
		params.put("filter", filter);
		return params;
	}

	/**
	 * Appends display tokens to sb. A comma comes before each token whenever sb is already
	 * non-empty, so free text added earlier is separated too. Null entries are skipped. "r:"
	 * tokens must have a numeric id or parseLong throws. A role or field that cannot be found
	 * keeps its raw token.
	 */
	private void toString(StringBuilder sb, Object[] values) {
		if ((values != null) && (values.length > 0)) {
			for (int i = 0; i < values.length; ++i) {
				if (values[i] == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(",");
				}
				String token = values[i].toString();
				// For example, "r:10001" becomes "r:" plus the role's name, while an unknown id
				// leaves "r:10001" unchanged.
				if (token.startsWith("r:")) {
					long roleId = Long.parseLong(token.substring(2));
					ProjectRole projectRole = projectRoleManager.getProjectRole(Long.valueOf(roleId));
					sb.append(projectRole == null ? token : "r:" + projectRole.getName());
				} else if (token.startsWith("cf:")) {
					String fieldKey = token.substring(3);
					CustomField cf = customFieldManager.getCustomFieldObject(fieldKey);
					sb.append(cf == null ? token : "cf:" + cf.getName());
				} else {
					sb.append(values[i].toString());
				}
			}
		}
	}

	/**
	 * Joins all values with commas, and a comma is added only when the text so far is non-empty.
	 * So ["", "b"] gives "b", ["a","b"] gives "a,b", and an empty array gives "".
	 */
	private Object toString(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; ++i) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Returns the single value of the given key, or the default value when the key is absent.
	 */
	protected String extractSingleParam(Map<String, Object> params, String key, String defaultValue) {
		// containsKey is tested rather than the value, so a key that is present but mapped to null
		// still goes to the inherited extraction instead of returning the default.
		if ((params != null) && (params.containsKey(key))) {
			return super.extractSingleParam(params, key);
		}
		return defaultValue;
	}
}
