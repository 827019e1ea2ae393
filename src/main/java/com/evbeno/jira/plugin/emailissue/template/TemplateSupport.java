/*
 * Declares the helper operations a template can call: locale and I18nHelper lookup, predicates
 * that classify a CustomField by kind, and date formatting for a given user key. It also declares
 * extraction of parent and child values from a cascading select value map, padding, rendering of
 * agile and service desk field values, issue property lookup and rendering of template text. All
 * members are abstract, so every behaviour comes from the implementing class.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;

import java.util.Locale;
import java.util.Map;

public interface TemplateSupport {

	Locale getLocale( String language );
	I18nHelper getI18nHelper( Locale locale );
	I18nHelper getI18nHelper( String userKey );
	
	/**
	 * Takes the value as well as the field, unlike the single-argument type predicates below.
	 */
	boolean isMultiValueField( CustomField field, Object value );
	
	boolean isDatePickerField( CustomField field );
	boolean isDateTimePickerField( CustomField field );
	boolean isRenderableTextField( CustomField field );
	boolean isUserPickerField( CustomField field );
	boolean isMultiUserPickerField( CustomField field );
	boolean isMultiGroupPickerField( CustomField field );
	boolean isSelectField( CustomField field );
	boolean isMultiSelectField( CustomField field );
	boolean isCascadeSelectField( CustomField field );
	boolean isNumberField( CustomField field );
	boolean isLabelsField( CustomField field );
	
	boolean isEpicLinkField( CustomField field );
	boolean isEpicNameField( CustomField field );
	boolean isEpicStatusField( CustomField field );
	boolean isEpicColorField( CustomField field );

	boolean isRankField( CustomField field );
	boolean isSprintField( CustomField field );
	
	boolean isServiceDeskRequestTypeField( CustomField field );
	boolean isServiceDeskRequestParticipantField( CustomField field );
	boolean isServiceDeskSLAField( CustomField field );
	boolean isServiceDeskSatisfactionField( CustomField field );

	/**
	 * Both formatters take the value as an Object plus a user key, so the caller passes whatever
	 * the field stored.
	 */
	String formatDateTime( Object value, String userKey);
	String formatDate( Object value, String userKey);
	
	String getParentValueFromCascadingSelectFieldValue(Map values);
	String getChildValueFromCascadingSelectFieldValue(Map values);

	String leftPad(String value, int size);

	/**
	 * An overload without a width, so the padding size is chosen by the implementation.
	 */
	String leftPad(String value);
	
	boolean isRenderableValue( CustomField field, Object value);

	/**
	 * These renderers receive the issue, the field and its value together rather than reading the
	 * value themselves from the field.
	 */
	String renderRank( Issue issue, CustomField field, Object value );
	String renderSprintName( Issue issue, CustomField field, Object value );
	String renderRequestTypeName( Issue issue, CustomField field, Object value );
	String renderSLA( Issue issue, CustomField field, Object value );
	String renderSatisfaction( Issue issue, CustomField field, Object value );
	
	String renderCustomField( Issue issue, CustomField field );

	void setServiceDeskManager( ServiceDeskManager sdm );
	
	JSONObject getIssueProperty( Long issueId, String propertyKey );

    /**
     * Two overloads: one is keyed by a recipient user id and the other by a context string, and
     * both start from the given context map.
     */
    String renderTemplate(long recipientUserId, String text, Map startingContext);
    String renderTemplate(String text, String context, Map startingContext);

	boolean isInternalComment( Comment comment );
	
}
