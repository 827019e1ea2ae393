/*
 * Provides the helper methods that templates call while they render. These cover date formatting,
 * padding, locale and i18n lookup, custom-field type tests, reading cascading select values,
 * rendering a field's view HTML, reading issue properties as JSON, and rendering other stored
 * templates inside a template. The public renderTemplate overloads find a template by id or by
 * name and pass it to the private renderTemplate, which picks the HTML or text body and hands it
 * to the TemplateRenderer. A per-thread set of template ids in progress is shared between
 * pushRenderedTemplate and the private renderTemplate. With it, a template that includes itself,
 * directly or through others, renders as empty at the repeated level instead of recursing. The
 * service desk manager is set through a setter, not the constructor.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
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
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.I18nBean;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.template.TemplateRenderer.TargetFormat;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class TemplateSupportImpl implements TemplateSupport {
	
	/**
	 * Injected through setServiceDeskManager rather than the constructor, and isInternalComment
	 * needs it to be set first.
	 */
	private ServiceDeskManager serviceDeskManager;
	
	private final DateTimeFormatterFactory dateTimeFormatterFactory;
	private final JsonEntityPropertyManager jsonEntityPropertyManager;
	private final FieldLayoutManager fieldLayoutManager;
	private final TemplateDao templateDao;
	private final TemplateRenderer templateRenderer;
	
	//the following thread local variable is used to track which template ids are currently in the stack while calling renderTemplate
	//i.e., when renderTemplate is called, while processing this call, another call to renderTemplate with the same template id may happen
	//	this could cause infinite recursion. We use this thread local variable to detect infinite recursion and break it by ignoring
	//	the nested call
	private static final ThreadLocal<Set<Integer>> templatesBeingRenderedRecursively = new ThreadLocal<Set<Integer>>();
	
	public TemplateSupportImpl(DateTimeFormatterFactory dateTimeFormatterFactory,
			JsonEntityPropertyManager jsonEntityPropertyManager,
			FieldLayoutManager fieldLayoutManager,
			TemplateDao templateDao,
			TemplateRenderer templateRenderer
	) {
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.jsonEntityPropertyManager = jsonEntityPropertyManager;
		this.fieldLayoutManager = fieldLayoutManager;
		this.templateDao = templateDao;
		this.templateRenderer = templateRenderer;
	}

	/**
	 * Returns "" for null or non-Date values. A blank pattern uses Jira's DATE style formatter,
	 * and any other pattern goes to SimpleDateFormat, so "yyyy" yields the four-digit year. Any
	 * exception, such as SimpleDateFormat rejecting an invalid pattern, falls back to
	 * Date.toString().
	 */
	public String formatDate(Object fieldValue, String pattern) {
		String result;
		if (fieldValue != null && fieldValue instanceof Date) {
			final Date date = (Date) fieldValue;
			
			try {
				if (StringUtils.isBlank(pattern)) {
					result = dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.DATE).format(date);
				} else {					
					// A new instance is made on each call, so no SimpleDateFormat, which is not
					// thread-safe, is shared between threads.
					result = new SimpleDateFormat(pattern).format(date);
				}
			} catch (Exception ex) {
				result = date.toString();
			}
		} else {
			result = "";
		}
		
		return result;
	}
	
	/**
	 * Follows the same rules as formatDate, except that a blank pattern selects the COMPLETE style
	 * instead of DATE.
	 */
	public String formatDateTime(Object fieldValue, String pattern) {
		String result;
		if (fieldValue != null && fieldValue instanceof Date) {
			final Date date = (Date) fieldValue;
			
			try {
				if (StringUtils.isBlank(pattern)) {
					result = dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.COMPLETE).format(date);
				} else {					
					result = new SimpleDateFormat(pattern).format(date);
				}
			} catch (Exception ex) {
				result = date.toString();
			}
		} else {
			result = "";
		}
		
		return result;
	}
	
	@Override
	public String leftPad(String str, int size) {
		// Pads on the left with spaces up to size characters, so "abc" with size 5 gives "  abc".
		// Strings already that long come back unchanged, and null stays null.
		return org.apache.commons.lang3.StringUtils.leftPad(str, size);
	}

	@Override
	public String leftPad(String str) {
		// Uses a default width of 20.
		return org.apache.commons.lang3.StringUtils.leftPad(str, 20);
	}	

	/**
	 * Splits on "_": "en" gives a language only, "en_US" adds a country, and "en_US_POSIX" adds a
	 * variant. Parts beyond the third are dropped. A blank or null name gives null, which
	 * getI18nHelper turns into the no-argument I18nBean.
	 */
	public Locale getLocale(String localeName) {
		Locale locale = null;
		String [] localeParts = StringUtils.isNotBlank(localeName) ? localeName.split("_") : null;
		
		if (localeParts != null) {
			if (localeParts.length == 1) {
				locale = new Locale(localeParts[0]);
			} else if (localeParts.length == 2) {
				locale = new Locale(localeParts[0], localeParts[1]);
			} else {
				locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
			}
		}
		
		return locale;
	}

	public I18nHelper getI18nHelper(Locale locale) {
		return locale == null ? new I18nBean() : new I18nBean(locale); 
	}
	
	public I18nHelper getI18nHelper(String localeName) {
		return getI18nHelper(getLocale(localeName));
	}
	
	/**
	 * True when the field type extends AbstractMultiCFType, or when the value itself is any
	 * Collection, whatever the field type.
	 */
	public boolean isMultiValueField(CustomField customField, Object fieldValue) {
		return isFieldOfType(customField,  AbstractMultiCFType.class)
				|| (fieldValue instanceof Collection<?>);
	}

	public boolean isDatePickerField(CustomField customField) {
		return isFieldOfType(customField,  DateCFType.class); 
	}

	public boolean isDateTimePickerField(CustomField customField) {
		return isFieldOfType(customField,  DateTimeCFType.class); 
	}

	public boolean isRenderableTextField(CustomField customField) {
		return isFieldOfType(customField, RenderableTextCFType.class);
	}

	public boolean isUserPickerField(CustomField customField) {
		return isFieldOfType(customField,  UserCFType.class); 
	}

	public boolean isMultiUserPickerField(CustomField customField) {
		return isFieldOfType(customField,  MultiUserCFType.class); 
	}
	
	public boolean isMultiGroupPickerField(CustomField customField) {
		return isFieldOfType(customField,  MultiGroupCFType.class); 
	}

	public boolean isSelectField(CustomField customField) {
		return isFieldOfType(customField,  SelectCFType.class); 
	}

	public boolean isMultiSelectField(CustomField customField) {
		return isFieldOfType(customField,  MultiSelectCFType.class); 
	}

	public boolean isCascadeSelectField(CustomField customField) {
		return isFieldOfType(customField,  CascadingSelectCFType.class); 
	}
	
	public boolean isNumberField(CustomField customField) {
		return isFieldOfType(customField, NumberCFType.class);
	}

	public boolean isLabelsField(CustomField customField) {
		return isFieldOfType(customField, LabelsCFType.class);
	}

	/**
	 * Each of these three checks defers to CustomFieldUtil and returns false for a null field or a
	 * field without a type.
	 */
	public boolean isEpicLinkField(CustomField customField) {
		return 
			customField != null
				&& customField.getCustomFieldType() != null
				&& CustomFieldUtil.isEpicLinkField(customField.getCustomFieldType());
	}
	
	public boolean isServiceDeskRequestTypeField(CustomField customField) {
		return 
			customField != null
				&& customField.getCustomFieldType() != null
				&& CustomFieldUtil.isServiceDeskRequestTypeField(customField.getCustomFieldType());
	}

	public boolean isServiceDeskRequestParticipantField(CustomField customField) {
		return 
			customField != null
				&& customField.getCustomFieldType() != null
				&& CustomFieldUtil.isServiceDeskParticipantField(customField.getCustomFieldType());
	}

	/**
	 * Uses isAssignableFrom, so subclasses match too: a type extending SelectCFType passes
	 * isSelectField. A null argument, or a field with no type, gives false.
	 */
	public boolean isFieldOfType(CustomField customField, Class type) {
		return type != null
			&& customField != null
			&& customField.getCustomFieldType() != null
			&& type.isAssignableFrom(customField.getCustomFieldType().getClass());
	}
	
	/**
	 * This check and the remaining checks below it have no null guard, so they require a non-null
	 * customField.
	 */
	public boolean isEpicNameField(CustomField customField) {
		return CustomFieldUtil.isJIRASoftwareEpicNameField(customField.getCustomFieldType());
	}
	
	public boolean isEpicStatusField(CustomField customField) {
		return CustomFieldUtil.isJIRASoftwareEpicStatusField(customField.getCustomFieldType());
	}

	public boolean isEpicColorField(CustomField customField) {
		return CustomFieldUtil.isJIRASoftwareEpicColorField(customField.getCustomFieldType());
	}
	
	public boolean isRankField(CustomField customField) {
		return CustomFieldUtil.isJIRASoftwareRankField(customField.getCustomFieldType());
	}
	
	public boolean isSprintField(CustomField customField) {
		return CustomFieldUtil.isJIRASoftwareSprintField(customField.getCustomFieldType());
	}
	
	public boolean isServiceDeskSLAField(CustomField customField) {
		return CustomFieldUtil.isServiceDeskSLAField(customField.getCustomFieldType());
	}

	public boolean isServiceDeskSatisfactionField(CustomField customField) {
		return CustomFieldUtil.isServiceDeskSatisfactionField(customField.getCustomFieldType());
	}

	/**
	 * Cascading select values keep the parent option under the null key. The method returns that
	 * option's value string, or null when the map or the option is missing.
	 */
	public String getParentValueFromCascadingSelectFieldValue(Map cascadeSelectFieldValue) {
		if (cascadeSelectFieldValue == null) {
			return null;
		}
		
		Option parent = (Option) cascadeSelectFieldValue.get(null);
		
		return parent == null ? null : parent.getValue();
	}

	/**
	 * The child option is stored under the key "1", and a missing map or child gives null.
	 */
	public String getChildValueFromCascadingSelectFieldValue(Map cascadeSelectFieldValue) {
		if (cascadeSelectFieldValue == null) {
			return null;
		}
		
		Option child = (Option) cascadeSelectFieldValue.get("1");
		
		return child == null ? null : child.getValue();
	}

	/**
	 * Decides whether a value is worth showing. Null, empty collections, empty maps, zero-length
	 * arrays and blank or whitespace-only strings are false, and any other object, including 0 or
	 * false, is true. customField is not consulted.
	 */
	public boolean isRenderableValue(CustomField customField, Object value) {
		if (value == null) {
			return false;
		} else if (value instanceof Collection<?>) {
			return !((Collection<?>) value).isEmpty();
		} else if (value instanceof Map) {
			return !((Map<?, ?>) value).isEmpty();
		} else if (value.getClass().isArray()) {
			return java.lang.reflect.Array.getLength(value) != 0;
		} else if (value instanceof String) {
			return StringUtils.isNotBlank((String) value);
		} else {
			return true;
		}
	}
	
	//the following render the field value through the field's view HTML
	
	public String renderRank(Issue issue, CustomField customField, Object fieldValue) {
		// fieldValue is not consulted, and the result depends only on the issue and the field, as
		// in the four methods below.
		return renderCustomField(issue, customField);
	}

	public String renderSprintName(Issue issue, CustomField customField, Object fieldValue) {
		return renderCustomField(issue, customField);
	}

	public String renderRequestTypeName(Issue issue, CustomField customField, Object fieldValue) {
		return renderCustomField(issue, customField);
	}

	public String renderSLA(Issue issue, CustomField customField, Object fieldValue) {
		return renderCustomField(issue, customField);
	}

	public String renderSatisfaction(Issue issue, CustomField customField, Object fieldValue) {
		return renderCustomField(issue, customField);
	}

	/**
	 * Looks up the field's layout item in the issue's field layout and asks the field for its view
	 * HTML with no extra display parameters. A null issue or field gives null.
	 */
	public String renderCustomField(Issue issue, CustomField customField) {
		if (customField == null || issue == null) {
			return null;
		}
		
		FieldLayoutItem fli = fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem(customField);
		
		return customField.getViewHtml(fli, null, issue);
	}

	public void setServiceDeskManager(ServiceDeskManager serviceDeskManager) {
		this.serviceDeskManager = serviceDeskManager;
	}
	
	/**
	 * Reads the issue entity property named propertyName and parses its stored string as JSON. It
	 * returns null when the property is absent, has no value, or is not valid JSON.
	 */
	@Override
	public JSONObject getIssueProperty(Long issueId, String propertyName) {
		EntityProperty ep = jsonEntityPropertyManager.get("IssueProperty", issueId, propertyName);
		if (ep != null && ep.getValue() != null) {
			try {
				return new JSONObject(ep.getValue());
			} catch (JSONException e) {
				//ignore
			}
		}
		
		return null;
	}
	
	/**
	 * An unknown id gives "" rather than null.
	 */
	public String renderTemplate(long templateId, String format, Map templateParams) {
		String renderedContent = "";
		
		final Template template = this.templateDao.getById(templateId);
		if (template != null) {
			renderedContent = renderTemplate(template, format, templateParams);
		}
		
		return renderedContent;
	}
	
	/**
	 * Matches on the NAME column. When several templates share a name only the first one returned
	 * is rendered, and no match gives "".
	 */
	public String renderTemplate(String templateName, String format, Map templateParams) {
		String renderedContent = "";
		
		final Template[] templates = this.templateDao.filter("NAME = ?", templateName);
		if (templates != null && templates.length > 0) {
			renderedContent = renderTemplate(templates[0], format, templateParams);
		}

		return renderedContent;
	}

	/**
	 * Renders only when pushRenderedTemplate accepts the template, so a null template, or one
	 * already in progress on this thread, yields "". For example, if A includes B and B includes
	 * A, the set holds A and then B, so the inner A is skipped and B renders with nothing in its
	 * place.
	 */
	private String renderTemplate(Template template, String format, Map templateParams) {
		String content = "";
		
		if (template != null && pushRenderedTemplate(template)) {
			try {				
				templatesBeingRenderedRecursively.get().add(template.getID());
				// Only "html", in any letter case, selects the HTML body, and null or any other
				// format uses the text body.
				TargetFormat targetFormat = "html".equalsIgnoreCase(format) ? TargetFormat.HTML : TargetFormat.TEXT;
				String templateContent = targetFormat == TargetFormat.HTML ? template.getHtml() : template.getText();
				content = templateRenderer.renderContent(templateContent, null, templateParams, targetFormat);
				
			} finally {
				// The finally removes the id even when rendering throws. Later renders on this
				// thread can then use the template again, so if A includes B twice, both copies of
				// B render.
				templatesBeingRenderedRecursively.get().remove(template.getID());
			}
		}
		
		return content;
	}
	
	/**
	 * Returns true and records the id when it is not yet in the current thread's set, creating the
	 * set on first use. Returns false when the id is already there, meaning the template is an
	 * ancestor in the current render.
	 */
	private boolean pushRenderedTemplate(Template template) {
		boolean result;
		
		if (templatesBeingRenderedRecursively.get() == null) {
			templatesBeingRenderedRecursively.set(new HashSet<Integer>());
			templatesBeingRenderedRecursively.get().add(template.getID());
			result = true;
		} else {
			if (!templatesBeingRenderedRecursively.get().contains(template.getID())) {
				templatesBeingRenderedRecursively.get().add(template.getID());
				result = true;
			} else { //recursive call to the same template; skips
				result = false;
			}
		}
		
		return result;
	}
	/**
	 * Delegates to the service desk manager, which setServiceDeskManager must have supplied.
	 */
	public boolean isInternalComment(Comment comment) {
		return serviceDeskManager.isInternalComment(comment);
	}
}
