/*
 * Applies a field context's regex rules to an incoming email and acts on what they extract. Rules
 * are sorted with FieldRule.EntityComparator and matched against the text that email.get(rule)
 * returns. extractValue yields either a capture group or a template rendered with the match
 * groups. initializeIssueFields writes values through setters looked up by field id or custom
 * field type, lookupIssue joins lookup rules into an AND-ed JQL query to find an existing issue,
 * transitionIssue hands workflow values to the transitioner, and filterEmail picks a forward or
 * block action. The two setter maps are filled once in the constructor and only read afterwards.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.action.config.IssueField;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.entity.FieldContext;
import com.evbeno.jira.plugin.emailissue.entity.FieldContextDao;
import com.evbeno.jira.plugin.emailissue.entity.FieldRule;
import com.evbeno.jira.plugin.emailissue.mail.EmailBean;
import com.evbeno.jira.plugin.emailissue.mail.EmailForwarder;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;
import com.evbeno.jira.plugin.emailissue.template.TemplateRenderer;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FieldContextProcessorImpl implements FieldContextProcessor {

    private Logger logger = Logger.getLogger(getClass());

    /**
     * Characters that have to be escaped in order to issue a valid JQL query.
     */
    private String[] JQL_CHARACTERS_TO_ESCAPE = "+,&,|,!,(,),{,},[,],^,~,*,?,\\,:".split(",");

    /**
     * System-field setters keyed by IssueField id; initializeIssueFields uses them for any field
     * id that is not a custom field key.
     */
    private final Map<String, IssueFieldSetter> issueFieldSetters;

    /**
     * Custom-field setters keyed by the exact class name of the field's type, compared with
     * getCustomFieldType().getClass().getName(), so a subclass of a mapped type gets no setter and
     * its values are dropped.
     */
    private final Map<String, IssueFieldSetter> customFieldSetters;

    private final CustomFieldManager customFieldManager;

    private final IssueSearcher issueSearcher;

    private final ProjectManager projectManager;

    private final IssueTypeManager issueTypeManager;

    private final FieldContextDao fieldContextDao;

    private final IssueManager issueManager;

    private final TemplateRenderer templateRenderer;

    private final ApplicationProperties applicationProperties;

    private final com.atlassian.jira.config.properties.ApplicationProperties jiraApplicationProperties;

    private final IssueTransitioner issueTransitioner;

    private final LabelManager labelManager;



    /**
     * Several parameters are only handed to setters; of the two ProjectManager parameters,
     * projectManagerParam becomes the field used for lookups and projectManager goes only to
     * ProjectSetter.
     */
    public FieldContextProcessorImpl(
            IssueTypeSchemeManager issueTypeSchemeManager,
            PermissionManager permissionManager,
            ProjectManager projectManager,
            UserResolver userResolver,
            UserManager userManager,
            PriorityManager priorityManager,
            CustomFieldManager customFieldManager,
            OptionsManager optionsManager,
            IssueSearcher issueSearcher,
            ProjectManager projectManagerParam,
            IssueTypeManager issueTypeManagerParam,
            FieldContextDao fieldContextDao,
            IssueManager issueManager,
            TemplateRenderer templateRenderer,
            ApplicationProperties applicationProperties,
            IssueTransitioner issueTransitioner,
            LabelManager labelManager,
            com.atlassian.jira.config.properties.ApplicationProperties jiraApplicationProperties,
            ServiceDeskManager serviceDeskManager,
            IssueSecurityLevelManager issueSecurityLevelManager,
            IssueSecuritySchemeManager issueSecuritySchemeManager) {

        this.customFieldManager = customFieldManager;
        this.issueSearcher = issueSearcher;
        this.projectManager = projectManagerParam;
        this.issueTypeManager = issueTypeManagerParam;
        this.fieldContextDao = fieldContextDao;
        this.issueManager = issueManager;
        this.templateRenderer = templateRenderer;
        this.applicationProperties = applicationProperties;
        this.issueTransitioner = issueTransitioner;
        this.labelManager = labelManager;
        this.jiraApplicationProperties = jiraApplicationProperties;

        issueFieldSetters = new HashMap<String, IssueFieldSetter>();
        issueFieldSetters.put(IssueField.AFFECTED_VERSIONS.getId(), new AffectedVersionsSetter());
        issueFieldSetters.put(IssueField.ASSIGNEE.getId(), new AssigneeSetter(userResolver, userManager));
        issueFieldSetters.put(IssueField.COMPONENTS.getId(), new ComponentsSetter());
        issueFieldSetters.put(IssueField.DESCRIPTION.getId(), new DescriptionSetter(jiraApplicationProperties));
        issueFieldSetters.put(IssueField.DUEDATE.getId(), new DuedateSetter(permissionManager));
        issueFieldSetters.put(IssueField.ENVIRONMENT.getId(), new EnvironmentSetter(jiraApplicationProperties));
        issueFieldSetters.put(IssueField.FIX_VERSIONS.getId(), new FixVersionsSetter());
        issueFieldSetters.put(IssueField.ISSUETYPE.getId(), new IssueTypeSetter(issueTypeSchemeManager));
        issueFieldSetters.put(IssueField.LABELS.getId(), new LabelsSetter(this.labelManager));
        issueFieldSetters.put(IssueField.ORIGINAL_ESTIMATE.getId(), new OriginalEstimateSetter());
        issueFieldSetters.put(IssueField.PRIORITY.getId(), new PrioritySetter(priorityManager));
        issueFieldSetters.put(IssueField.PROJECT.getId(), new ProjectSetter(permissionManager, projectManager));
        issueFieldSetters.put(IssueField.REPORTER.getId(), new ReporterSetter(userResolver, userManager));
        issueFieldSetters.put(IssueField.SUMMARY.getId(), new SummarySetter());
        issueFieldSetters.put(IssueField.SECURITY_LEVEL.getId(), new IssueSecuritySetter(issueSecurityLevelManager, issueSecuritySchemeManager));

        // Some types share a setter class: both text types use TextSetter and both date types use
        // DateSetter.
        customFieldSetters = new HashMap<String, IssueFieldSetter>();
        customFieldSetters.put(UserCFType.class.getName(), new UserSetter(customFieldManager, userResolver, userManager));
        customFieldSetters.put(MultiUserCFType.class.getName(), new MultiUserSetter(customFieldManager, userResolver, userManager));
        customFieldSetters.put(MultiGroupCFType.class.getName(), new GroupSetter(customFieldManager, userManager));
        customFieldSetters.put(RenderableTextCFType.class.getName(), new TextSetter(customFieldManager, jiraApplicationProperties));
        customFieldSetters.put(TextAreaCFType.class.getName(), new TextSetter(customFieldManager, jiraApplicationProperties));
        customFieldSetters.put(SelectCFType.class.getName(), new SelectSetter(customFieldManager, optionsManager));
        customFieldSetters.put(CascadingSelectCFType.class.getName(), new CascadeSelectSetter(customFieldManager, optionsManager));
        customFieldSetters.put(MultiSelectCFType.class.getName(), new MultiSelectSetter(customFieldManager, optionsManager));
        customFieldSetters.put(NumberCFType.class.getName(), new NumberSetter(customFieldManager));
        customFieldSetters.put(DateCFType.class.getName(), new DateSetter(customFieldManager));
        customFieldSetters.put(DateTimeCFType.class.getName(), new DateSetter(customFieldManager));
        // Keyed by a literal class name string, so the entry only takes effect when a field of
        // that type exists and its class name matches exactly.
        customFieldSetters.put("com.atlassian.greenhopper.customfield.epiclink.EpicLinkCFType", new EpicLinkSetter(customFieldManager, issueManager));
        customFieldSetters.put(LabelsCFType.class.getName(), new LabelsFieldSetter(this.labelManager, this.customFieldManager));
        customFieldSetters.put("com.atlassian.servicedesk.internal.customfields.origin.VpOriginCFType", new ServiceDeskRequestTypeSetter(customFieldManager, serviceDeskManager));
    }


    /**
     * Preview of a context against one sample string: returns null when the sample is blank or the
     * context is null, otherwise one entry per rule holding the extracted value, "Not matching",
     * or the regex error text. No issue is passed, so templates see issue as null.
     */
    public Map<FieldRule, String> test(FieldContext fieldContext, String expressionTest) {
        Map<FieldRule, String> testResult = null;

        if (StringUtils.isNotBlank(expressionTest) && fieldContext != null) {
            testResult = new HashMap<FieldRule, String>();
            String value;
            for (FieldRule rule : fieldContext.getFields()) {
                value = null;
                try {
                    value = extractValue(rule, new String[]{expressionTest}, null);
                } catch (Exception e) {
                    value = "Regexp Syntax Error: " + e.getMessage();
                }
                testResult.put(rule, value == null ? "Not matching" : value);
            }
        }

        return testResult;
    }

    /**
     * Returns true at the first expression in which the regex is found anywhere; false for a blank
     * regex or a null or empty array. The pattern is compiled on every call, and an invalid
     * pattern throws, which the callers catch and log.
     */
    private boolean isMatchingRule(FieldRule rule, String[] expressions) {
        boolean isMatching = false;
        if (StringUtils.isNotBlank(rule.getRegexp()) && expressions != null && expressions.length > 0) {
            Pattern pattern = Pattern.compile(rule.getRegexp());
            for (String expressionTest : expressions) {
                Matcher matcher = pattern.matcher(expressionTest);
                isMatching = matcher.find();
                if (isMatching) {
                    break;
                }
            }
        }
        return isMatching;
    }

    /**
     * The first expression that matches decides the value and later ones are not tried. With a
     * capture group rule, group 0 means the whole match and an index above groupCount falls back
     * to the whole match: regex ID-(\d+) on "ref ID-42" gives "42" for group 1 and "ID-42" for
     * group 2. An optional group that took no part yields null, which callers treat as no match.
     */
    private String extractValue(FieldRule rule, String[] expressions, Issue issue) {
        String value = null;
        if (StringUtils.isNotBlank(rule.getRegexp()) && expressions != null && expressions.length > 0) {
            Pattern pattern = Pattern.compile(rule.getRegexp());
            for (String expressionTest : expressions) {
                Matcher matcher = pattern.matcher(expressionTest);
                if (matcher.find()) {
                    if (rule.isValueFromCaptureGroup()) {
                        if (rule.getGroup() == 0) {
                            value = matcher.group();
                        } else {
                            value = matcher.groupCount() >= rule.getGroup() ? matcher.group(rule.getGroup()) : matcher.group();
                        }
                    } else {
                        // Without a capture group the rule's configured value is a template
                        // rendered with this match's groups.
                        value = resolveManualValue(rule.getValue(), matcher, issue);
                    }
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Builds the template context: issue (null during lookup and test), a ValueParser, and group0
     * up to group10, capped by both 10 and groupCount, so regex (\w+)@(\w+) supplies group0,
     * group1 and group2. A null template is returned unrendered as null.
     */
    private String resolveManualValue(String value, Matcher matcher, Issue issue) {
        Map contextParams = new HashMap();
        contextParams.put("issue", issue);
        contextParams.put("parser", new ValueParser());

        if (value != null && matcher != null) {
            for (int i = 0; i <= 10 && i <= matcher.groupCount(); i++) {
                String pattern = "group" + i;
                contextParams.put(pattern, i == 0 ? matcher.group() : matcher.group(i));
            }
            // Rendering uses the base URL from the SAL application properties.
            value = templateRenderer.renderTextContent(value, applicationProperties.getBaseUrl(), contextParams);
        }

        return value;
    }

    /**
     * Returns true once any setter has written a value. Rules run in sorted order and only the
     * first rule that actually writes a field wins; a rule that extracts a blank value or finds no
     * setter does not block later rules for the same field.
     */
    public boolean initializeIssueFields(FieldContext fieldContext, MutableIssue mutableIssue, EmailBean email, FieldRule.FieldRuleType fieldRuleType) {

        boolean issueModified = false;
        // Field ids already written in this call, used to skip later rules for the same field.
        HashSet<String> fieldsAlreadyMatched = new HashSet<String>();

        if (fieldContext != null && mutableIssue != null && email != null) {

            List<FieldRule> fieldRules = new ArrayList<FieldRule>(Arrays.asList(fieldContext.getFields()));
            Collections.sort(fieldRules, new FieldRule.EntityComparator());

            for (FieldRule fieldRule : fieldRules) {
                logger.info("Initializing field: " + fieldRule.getFieldId() + ", " + fieldRule.getRegexp());
                try {
                    if (!fieldsAlreadyMatched.contains(fieldRule.getFieldId())) {
                        // Lookup rules only feed lookupIssue and never write fields.
                        if (Boolean.TRUE.equals(fieldRule.isIssueLookupRule()) || FieldRule.FieldRuleType.LOOKUP == fieldRule.getFieldRuleType()) {
                            continue;
                        }

                        // rules without a type are only applied when setting fields
                        if (fieldRule.getFieldRuleType() == null && fieldRuleType != FieldRule.FieldRuleType.SET) {
                            continue;
                        }

                        // A typed rule only runs when its type equals the requested pass, so SET,
                        // WORKFLOW and FILTER rules stay apart.
                        if (fieldRule.getFieldRuleType() != null && fieldRule.getFieldRuleType() != fieldRuleType) {
                            continue;
                        }

                        IssueField issueField = IssueField.getById(fieldRule.getFieldId());
                        // In a SET pass, system fields flagged as requiring an existing issue are
                        // applied only when the issue already has an id, and all other system
                        // fields only when it has none; custom fields and unknown ids skip this
                        // check.
                        if (issueField != null && fieldRuleType == FieldRule.FieldRuleType.SET && ((mutableIssue.getId() == null && issueField.isRequiresExistingIssue()) || (mutableIssue.getId() != null && !issueField.isRequiresExistingIssue()))) {
                            continue;
                        }

                        // The issue is passed so a template value can refer to the issue being
                        // filled.
                        String value = extractValue(fieldRule, email.get(fieldRule), mutableIssue);

                        if (StringUtils.isNotBlank(value)) {

                            IssueFieldSetter issueFieldSetter = null;
                            // Custom field ids are recognised by the CustomFieldUtil key pattern
                            // and resolved to their type's setter; an unknown custom field leaves
                            // the setter null.
                            if (CustomFieldUtil.CUSTOMFIELD_KEY.matcher(fieldRule.getFieldId()).matches()) {
                                CustomField customField = customFieldManager.getCustomFieldObject(fieldRule.getFieldId());
                                if (customField != null) {
                                    issueFieldSetter = customFieldSetters.get(customField.getCustomFieldType().getClass().getName());
                                }
                            } else {
                                issueFieldSetter = issueFieldSetters.get(fieldRule.getFieldId());
                            }

                            // With no setter the value is dropped and the field is not marked, so
                            // a later rule may still set it.
                            if (issueFieldSetter != null) {
                                issueFieldSetter.write(mutableIssue, fieldRule.getFieldId(), value);
                                issueModified = true;
                                fieldsAlreadyMatched.add(fieldRule.getFieldId());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Regex or setter failures are logged and the loop moves on to the next rule,
                    // so one bad rule never stops the rest.
                    logger.warn("Field rule evaluation failed, perhaps Regex syntax is not correct, evaluation continues: " + e.getMessage(), e);
                }
            }
        }

        return issueModified;
    }

    /**
     * Resolves the context for the project and issue type, then builds JQL from the context's
     * project key, its issue type name and each lookup rule's condition, joined with AND. With no
     * condition the search is skipped and null is returned; a hit is reloaded by id through
     * IssueManager before it is returned.
     */
    public Issue lookupIssue(Long projectId, Long issueTypeId, EmailBean email, ApplicationUser user) {
        Issue issue = null;
        FieldContext fieldContext = fieldContextDao.resolve(projectId, issueTypeId);
        if (fieldContext != null) {
            StringBuilder jql = new StringBuilder();

            // The project condition is added only when the context is bound to a project that
            // still exists.
            if (fieldContext.getProjectId() != null) {
                Project project = projectManager.getProjectObj(fieldContext.getProjectId());
                if (project != null) {
                    append(jql, "project", "=", "\"" + project.getKey() + "\"");
                }
            }
            if (fieldContext.getIssueType() != null) {
                IssueType issueType = issueTypeManager.getIssueType(fieldContext.getIssueType().toString());
                if (issueType != null) {
                    append(jql, "issuetype", "=", "\"" + issueType.getName() + "\"");
                }
            }

            List<FieldRule> fieldRules = new ArrayList<FieldRule>(Arrays.asList(fieldContext.getFields()));
            Collections.sort(fieldRules, new FieldRule.EntityComparator());

            for (FieldRule fieldRule : fieldRules) {
                try {
                    // Both the older lookup flag and the LOOKUP rule type mark a rule as a lookup
                    // condition.
                    if (Boolean.TRUE.equals(fieldRule.isIssueLookupRule()) || FieldRule.FieldRuleType.LOOKUP == fieldRule.getFieldRuleType()) {
                        // No issue exists yet, so templates in lookup rules see issue as null.
                        String value = extractValue(fieldRule, email.get(fieldRule), null);
                        if (StringUtils.isNotBlank(value)) {
                            String rawValue = value;
                            // The escaped form is used for text searches and system-field
                            // fragments; the raw value is kept for the exact comparison, which
                            // quote escapes on its own.
                            value = escape(value);
                            if (CustomFieldUtil.CUSTOMFIELD_KEY.matcher(fieldRule.getFieldId()).matches()) {
                                CustomField customField = customFieldManager.getCustomFieldObject(fieldRule.getFieldId());
                                if (customField != null) {
                                    if (customField.getCustomFieldType() instanceof RenderableTextCFType) {
                                        // Text fields are searched with the value in escaped
                                        // quotes, giving "Field"~"\"value\"", so the words are
                                        // sought as one phrase.
                                        append(jql, "\"" + customField.getName() + "\"", "~", "\"\\\"" + value + "\\\"\"");
                                    } else {
                                        // Other custom field types are compared for equality with
                                        // the raw value in a JQL string literal.
                                        append(jql, "\"" + customField.getName() + "\"", "=", quote(rawValue));
                                    }
                                }
                            } else {
                                IssueField issueField = IssueField.getById(fieldRule.getFieldId());
                                if (issueField != null && issueField.getJqlOperator() != null) {
                                    // System fields build their own fragment from the escaped
                                    // value; fields with no JQL operator add no condition.
                                    append(jql, issueField.toJqlFragment(value));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Field rule evaluation failed, perhaps Regex syntax is not correct, evaluation continues: " + e.getMessage(), e);
                }
            }
            if (jql.length() > 0) {
                logger.debug("Lookup issue with JQL : " + jql);
                // The search runs as the given user, so only issues that user can see can be
                // found.
                issue = issueSearcher.singleResult(jql.toString(), user);
                if (issue != null) {
                    issue = issueManager.getIssueObject(issue.getId());
                }
            }
        }
        return issue;
    }

    /**
     * Each WORKFLOW rule that extracts a non-blank value calls the transitioner with that value,
     * in sorted order, so several rules can transition the same issue one after another. Returns
     * true once any transition call has returned without throwing.
     */
    public boolean transitionIssue(FieldContext fieldContext, Issue issue, EmailBean email, ApplicationUser defaultTransitioningUser) {
        boolean issueModified = false;
        if (fieldContext != null && issue != null && email != null) {

            List<FieldRule> fieldRules = new ArrayList<FieldRule>(Arrays.asList(fieldContext.getFields()));
            Collections.sort(fieldRules, new FieldRule.EntityComparator());

            for (FieldRule fieldRule : fieldRules) {
                logger.info("Checking field rule for executing transitions: " + fieldRule.getFieldId() + ", " + fieldRule.getRegexp());
                try {
                    if (fieldRule.getFieldRuleType() == FieldRule.FieldRuleType.WORKFLOW) {
                        String value = extractValue(fieldRule, email.get(fieldRule), issue);
                        if (StringUtils.isNotBlank(value)) {
                            logger.debug("Transition is called with value: " + value);
                            issueTransitioner.transitionIssue(issue, value, defaultTransitioningUser);
                            issueModified = true;
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Field rule evaluation failed, perhaps Regex syntax is not correct, evaluation continues: " + e.getMessage(), e);
                }
            }
        }

        return issueModified;
    }

    /**
     * All FILTER rules are checked and each matching rule with value forward or block replaces the
     * action chosen so far, so the last such rule in sorted order wins. A matching rule with any
     * other value leaves the action unchanged, and null means no rule applied.
     */
    public EmailFilterAction filterEmail(FieldContext fieldContext, EmailBean email) {
        EmailFilterAction action = null;
        if (fieldContext != null && email != null) {

            List<FieldRule> fieldRules = new ArrayList<FieldRule>(Arrays.asList(fieldContext.getFields()));
            Collections.sort(fieldRules, new FieldRule.EntityComparator());

            for (final FieldRule fieldRule : fieldRules) {
                logger.info("Checking field rule for filtering email: " + fieldRule.getFieldId() + ", " + fieldRule.getRegexp());
                try {
                    if (fieldRule.getFieldRuleType() == FieldRule.FieldRuleType.FILTER && isMatchingRule(fieldRule, email.get(fieldRule))) {
                        if ("forward".equalsIgnoreCase(fieldRule.getValue())) {
                            // The anonymous action captures the final rule, so the forward target
                            // is read from that rule's extended value only when doAction runs.
                            action = new EmailFilterAction() {
                                public void doAction(Message message) throws MessagingException {
                                    new EmailForwarder().forward(message, fieldRule.getValueExt());
                                }
                            };
                        } else if ("block".equalsIgnoreCase(fieldRule.getValue())) {
                            action = new EmailFilterAction() {
                                public void doAction(Message message) throws MessagingException {
                                    // no operation, email is blocked
                                }
                            };
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Field rule evaluation failed, perhaps Regex syntax is not correct, evaluation continues: " + e.getMessage(), e);
                }
            }
        }

        return action;
    }

    /**
     * Adds the " AND " separator whenever the buffer is not empty, then the condition with no
     * spaces, as in project="KEY", but only when field, operator and value are all non-blank.
     */
    private void append(StringBuilder jql, String field, String operator, String value) {
        if (jql.length() > 0) {
            jql.append(" AND ");
        }
        if (StringUtils.isNotBlank(field) && StringUtils.isNotBlank(operator) && StringUtils.isNotBlank(value)) {
            jql.append(field).append(operator).append(value);
        }
    }

    /**
     * Variant for a condition already built as one fragment.
     */
    private void append(StringBuilder jql, String newtoken) {
        if (jql.length() > 0) {
            jql.append(" AND ");
        }
        jql.append(newtoken);
    }

    /**
     * Escapes a value twice, once for the text-search syntax and once for the JQL string that
     * holds it: "a+b" becomes a, two backslashes, +, b, which the JQL string literal reduces to
     * a\+b. Backslashes are doubled first so the escapes added by the loop are not doubled again.
     */
    private String escape(String value) {
        if (value != null) {
            value = value.replace("\\", "\\\\\\\\");
            for (String toEscape : JQL_CHARACTERS_TO_ESCAPE) {
                if (!toEscape.equals("\\")) // backslash is already escaped above
                {
                    // Each special character is prefixed with a backslash in the regex so it is
                    // matched literally; the four-backslash replacement writes two backslashes.
                    value = value.replaceAll("\\" + toEscape, "\\\\\\\\" + toEscape);
                }
            }
            // Double quotes get a backslash that the JQL literal keeps and one that escapes the
            // quote itself.
            value = value.replace("\"", "\\\\\\\"");
        }
        return value;
    }

    /**
     * Wraps a value in a JQL string literal for exact comparison, putting a backslash before
     * backslashes and quotes: say "x" becomes "say \"x\"". Only called with non-blank values,
     * since a null value would throw here.
     */
    private String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
