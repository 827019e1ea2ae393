/*
 * Admin action that edits the field rules of one field context. doEdit loads a stored rule, or
 * blank defaults, into form properties. doSave validates those properties and writes them to a
 * FieldRule through FieldDao, doDelete removes a rule, and doTest runs the context's rules against
 * sample text. Every do method first requires the global ADMINISTER permission and returns error()
 * otherwise. Form state lives in bean properties filled from the request, so doSave validates them
 * before reading them. On failure it returns success() to redisplay the form with messages; on
 * success it redirects to the rule list of the same context.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.ProjectManager;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.FieldContext;
import com.evbeno.jira.plugin.emailissue.entity.FieldContextDao;
import com.evbeno.jira.plugin.emailissue.entity.FieldDao;
import com.evbeno.jira.plugin.emailissue.entity.FieldRule;
import com.evbeno.jira.plugin.emailissue.entity.FieldRule.FieldRuleType;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ConfigureFieldContext extends FieldContexts
{
    /**
     * Primary key of the FieldRule being edited or deleted; null means a new rule is being
     * created.
     */
    private Long fieldId;
    /**
     * Identifier of the field the rule targets; a non-blank value makes the regex mandatory in
     * doValidation.
     */
    private String field;
    private String regex;
    /**
     * Kept as text so doValidation can check it against NUMBER before doSave parses it.
     */
    private String order;
    private String value;
    private String emailField;
    /**
     * doSave stores true only for the exact string "captureGroup"; any other value, such as
     * "manual", is stored as false.
     */
    private String valueType; 
    /**
     * Index of the regex capture group stored on the rule; new rules default to 0.
     */
    private int captureGroup;
    /**
     * Sample text that doTest feeds to the field context's rules.
     */
    private String expressionTest;
    /**
     * Name of a FieldRuleType constant; doSave passes it to FieldRuleType.valueOf, so it must
     * match a constant name exactly, or valueOf throws.
     */
    private String goal;

    /**
     * Set by doEdit so the template shows the rule form.
     */
    private boolean showForm;
    private boolean showTestForm;

    private String emailHeaderName;
    private String forwardEmailAddress;
    
    /**
     * Filter action for FILTER rules; only "forward", in any case, triggers the forward-address
     * checks, and doSave stores this value in the rule's value column.
     */
    private String emailFilterType;
    
    /**
     * Accepts 1 to 999999 with no sign or leading zero: "12" passes, while "0", "012" and
     * "1000000" fail. This also keeps Integer.parseInt in doSave within int range.
     */
    private static final Pattern NUMBER = Pattern.compile("[1-9][0-9]{0,5}");

	/**
	 * Result map from the last doTest run, keyed by rule, for the template to display.
	 */
	private Map<FieldRule, String> testResult;

    private final FieldContextProcessor fieldContextProcessor;
    private final FieldDao fieldDao;

    public ConfigureFieldContext(FieldContextProcessor fieldContextProcessor, FieldDao fieldDao, Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory, ConfigurationManager configurationManager, FieldContextDao fieldContextDao, ProjectManager projectManager, CustomFieldManager customFieldManager, IssueTypeManager issueTypeManager)
    {
        super(authorizer, dateTimeFormatterFactory, configurationManager, fieldContextDao, projectManager, customFieldManager, issueTypeManager);
        this.fieldDao = fieldDao;
        this.fieldContextProcessor = fieldContextProcessor;
    }

    @Override
    public String getContentPage() {
        return "/templates/emailissue/operation/config/configure-field-context.vm";
    }

    public String doConfigure() {
    	if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
    		return error();
    	}
    	return success();
    }
    
    public String doTest() {
    	
    	if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
    		return error();
    	}
    	// The test form stays visible whatever the processor returns.
    	setShowTestForm(true);

    	// The processor receives the context resolved by the superclass and the raw sample text.
    	Map<FieldRule, String> testResult = fieldContextProcessor.test(getFieldContext(), getExpressionTest());
    	setTestResult(testResult);
    	return success();
    }
    
    public String doShowTest() {
    	if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
    		return error();
    	}
    	setShowTestForm(true);
    	return success();
    }
    
    /**
     * Adds messages instead of throwing. Any exception, including one from the superclass
     * validation, becomes an error message, so doSave still sees getHasErrorMessages() as true.
     */
    @Override
    protected void doValidation()
    {
        try
        {
            super.doValidation();
            // A blank order is allowed; doSave turns it into 1.
            if (StringUtils.isNotBlank(getOrder()))
            {
                final Matcher matcher = NUMBER.matcher(getOrder());
                if (!matcher.matches()) addErrorMessage("Order must be an integer");
            }

            // A rule with no target field needs no regex here, but one with a field must have a
            // regex.
            if (StringUtils.isNotBlank(getField()) && StringUtils.isBlank(getRegex()))
            {
                addErrorMessage("Regular Expression is required");
            }
            
            // Both forward checks apply only when the goal is FILTER and the filter type is
            // "forward"; other filter types need no address.
            if (FieldRuleType.FILTER.name().equals(getGoal()) && "forward".equalsIgnoreCase(getEmailFilterType())&& StringUtils.isBlank(getForwardEmailAddress()))
            {
                addErrorMessage("Forward Email Address is required");
            }
            
            if (FieldRuleType.FILTER.name().equals(getGoal()) && "forward".equalsIgnoreCase(getEmailFilterType())&& StringUtils.isNotBlank(getForwardEmailAddress()) && !getForwardEmailAddress().matches("[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?"))
            {
                addErrorMessage("Forward Email Address is not a valid email address");
            }
        }
        catch (Exception e)
        {
            addErrorMessage(e.getMessage());
        }
    }

    @Override
    public String doDelete()
    {
    	if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
    		return error();
    	}

    	// A missing id, or a rule that no longer exists, is skipped; the redirect happens either
    	// way.
    	if (getFieldId() != null)
        {
        	final FieldRule field = fieldDao.getById(getFieldId());
        	if (field != null) fieldDao.delete(field);
        }

        // Returns to the rule list of the same field context.
        return getRedirect("/secure/admin/jeti/jetiConfigureFields.jspa?fieldContextId=" + getFieldContextId());
    }

    @Override
    public String doEdit()
    {
    	if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
    		return error();
    	}

    	// Copies an existing rule's stored values into the form properties; doSave performs the
    	// reverse mapping.
    	if (getFieldId() != null)
        {
            final FieldRule fieldRule = fieldDao.getById(getFieldId());
            if (fieldRule != null)
            {                
                setField(fieldRule.getFieldId());
                setRegex(fieldRule.getRegexp());
                setCaptureGroup(fieldRule.getGroup());
                setOrder(String.valueOf(fieldRule.getOrder()));
                setValue(fieldRule.getValue());
                // Rules with no stored email field are shown as BODY.
                setEmailField(fieldRule.getEmailField() != null ? fieldRule.getEmailField().name() : EmailField.BODY.name());
                setValueType(fieldRule.isValueFromCaptureGroup() ? "captureGroup" : "manual");
                // For FILTER rules, the value column holds the filter type and valueExt holds the
                // forward address, mirroring doSave.
                setEmailFilterType(fieldRule.getFieldRuleType() == FieldRuleType.FILTER ? fieldRule.getValue() : null);
                setForwardEmailAddress(fieldRule.getFieldRuleType() == FieldRuleType.FILTER ? fieldRule.getValueExt() : null);
                // When no rule type is stored, the lookup flag decides: TRUE gives LOOKUP, and
                // false or null gives SET, because Boolean.TRUE.equals treats null as false.
                setGoal(fieldRule.getFieldRuleType() != null ? fieldRule.getFieldRuleType().name() : (Boolean.TRUE.equals(fieldRule.isIssueLookupRule()) ? FieldRuleType.LOOKUP.name() : FieldRuleType.SET.name()));
                setEmailHeaderName(fieldRule.getEmailHeaderName());
            }
        }
        else
        {
            // No id means a new rule, so the form is cleared and defaults to the BODY email field
            // and the SET goal.
            setField(null);
            setRegex(null);
            setCaptureGroup(0);
            setOrder(null);
            setValue(null);
            setEmailField(EmailField.BODY.name());
            setGoal(FieldRuleType.SET.name());
            setForwardEmailAddress(null);
            setEmailFilterType(null);
        }
        showForm = true;
        
        return success();
    }

    @Override
    public String doSave()
    {
    	
    	if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
    		return error();
    	}
    	
        // Validation runs explicitly here; on errors the method returns success() so the form is
        // re-rendered with its messages and nothing is written.
        doValidation();
        if (getHasErrorMessages()) 
        {
            return success();    
        }

        final FieldContext fieldContext = getFieldContext();
        // A null id creates a new entity. An id whose rule was deleted in the meantime yields
        // null, which is reported instead of saved.
        final FieldRule field = getFieldId() == null ? fieldDao.newEntity() : fieldDao.getById(getFieldId());
        if (field == null)
        {
            addErrorMessage("Field rule no longer exists");
            return success();
        }
        field.setFieldId(getField());
        field.setRegexp(getRegex());
        field.setGroup(getCaptureGroup());
        // A blank order becomes 1; otherwise the NUMBER check guarantees a value from 1 to 999999.
        field.setOrder(StringUtils.isBlank(getOrder()) ? 1 : Integer.parseInt(getOrder()));
        field.setValue(getValue());
        field.setFieldContext(fieldContext);
        field.setEmailField(EmailField.valueOf(getEmailField(), null));
        field.setValueFromCaptureGroup("captureGroup".equals(getValueType()));

        // Both the lookup flag and the rule type are written, so doEdit reads back the same goal
        // whichever one it consults.
        field.setIssueLookupRule(FieldRuleType.LOOKUP.name().equals(getGoal()));
        field.setFieldRuleType(FieldRuleType.valueOf(getGoal()));
        
        // Must follow setValue above, because FILTER rules overwrite value with the filter type
        // and put the forward address in valueExt.
        if (FieldRuleType.FILTER.name().equals(getGoal())) {
        	field.setValue(getEmailFilterType());
        	field.setValueExt(getForwardEmailAddress());
        }
        
        field.setEmailHeaderName(getEmailHeaderName());
        
        // The same update call persists both new and existing entities.
        fieldDao.update(field);
        return getRedirect("/secure/admin/jeti/jetiConfigureFields.jspa?fieldContextId=" + getFieldContextId());

    }

	public Long getFieldId()
    {
        return fieldId;
    }

    public void setFieldId(final Long fieldId)
    {
        this.fieldId = fieldId;
    }

    public String getField()
    {
        return field;
    }

    public void setField(final String field)
    {
        this.field = field;
    }

    public String getRegex()
    {
        return regex;
    }

    public void setRegex(final String regex)
    {
        this.regex = regex;
    }

    public int getCaptureGroup()
    {
        return captureGroup;
    }

    public void setCaptureGroup(final int captureGroup)
    {
        this.captureGroup = captureGroup;
    }

    public String getOrder()
    {
        return order;
    }

    public void setOrder(final String order)
    {
        this.order = order;
    }

    /**
     * Returns a fresh, modifiable list of every IssueField constant for the template.
     */
    public List<IssueField> getIssueFields()
    {
        final List<IssueField> issueFields = new ArrayList<IssueField>(Arrays.asList(IssueField.values()));
        return issueFields;
    }

    /**
     * Custom fields are narrowed by CustomFieldUtil.filterForSettableFields and then copied into a
     * new list.
     */
    public List<CustomField> getCustomFields()
    {
        final List<CustomField> fields = new ArrayList<CustomField>(CustomFieldUtil.filterForSettableFields(customFieldManager.getCustomFieldObjects()));

        return fields;
    }

    public List<FieldRule> getFieldRules()
    {
        return getFieldRules(getFieldContext());
    }

    /**
     * Queries the DAO on every call; returns null when no id is set.
     */
    public FieldRule getFieldRule()
    {
        return getFieldId() == null ? null : fieldDao.getById(getFieldId());
    }

    public boolean isShowForm()
    {
        return showForm;
    }

    public void setShowForm(final boolean showForm)
    {
        this.showForm = showForm;
    }

    /**
     * Returns a fresh, modifiable list of every EmailField constant.
     */
    public List<EmailField> getEmailFields()
    {
        return new ArrayList<EmailField>(Arrays.asList(EmailField.values()));
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(final String value)
    {
        this.value = value;
    }

    public String getEmailField()
    {
        return emailField;
    }

    public void setEmailField(final String emailField)
    {
        this.emailField = emailField;
    }

    public String getValueType()
    {
        return valueType;
    }

    public void setValueType(final String valueType)
    {
        this.valueType = valueType;
    }

	public boolean isShowTestForm() {
		return showTestForm;
	}

	public void setShowTestForm(boolean showTestForm) {
		this.showTestForm = showTestForm;
	}

	public String getExpressionTest() {
		return expressionTest;
	}

	public void setExpressionTest(String expressionTest) {
		this.expressionTest = expressionTest;
	}

	public Map<FieldRule, String> getTestResult() {
		return testResult;
	}

	public void setTestResult(Map<FieldRule, String> testResult) {
		this.testResult = testResult;
	}

	public String getGoal() {
		return goal;
	}

	public void setGoal(String goal) {
		this.goal = goal;
	}

	public String getForwardEmailAddress() {
		return forwardEmailAddress;
	}

	public void setForwardEmailAddress(String forwardEmailAddress) {
		this.forwardEmailAddress = forwardEmailAddress;
	}

	public String getEmailFilterType() {
		return emailFilterType;
	}

	public void setEmailFilterType(String emailFilterType) {
		this.emailFilterType = emailFilterType;
	}

	public String getEmailHeaderName() {
		return emailHeaderName;
	}

	public void setEmailHeaderName(String emailHeaderName) {
		this.emailHeaderName = emailHeaderName;
	}
}
