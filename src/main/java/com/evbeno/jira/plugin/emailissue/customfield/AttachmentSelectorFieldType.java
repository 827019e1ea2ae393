/*
 * Stores a set of attachment ids for each issue and field as decimal values through the persister,
 * and turns them back into Attachment objects through the attachment manager. Form input arrives
 * as ids under the "selectedAttachments" key. Stored ids and submitted ids both pass through
 * getAttachment, which drops attachments that can no longer be found. For rendering, the issue's
 * attachments and the selected ones are both converted with AttachmentInfo, using the logged-in
 * user's date formatter.
 */
package com.evbeno.jira.plugin.emailissue.customfield;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.ErrorCollection;
import com.evbeno.jira.plugin.emailissue.action.AttachmentInfo;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The Attachment Selector Field Type.
 *
 */
public class AttachmentSelectorFieldType extends AbstractCustomFieldType<Collection<Attachment>, Attachment>
{
	private static final Logger log = LoggerFactory.getLogger(AttachmentSelectorFieldType.class);

	/**
	 * Holds the ids as TYPE_DECIMAL values, keyed by custom field and issue id; writes, updates
	 * and reads all use that same type.
	 */
	private final CustomFieldValuePersister customFieldValuePersister;
	private final DateTimeFormatterFactory dateTimeFormatterFactory;
	private final AttachmentManager attachmentManager;


	public AttachmentSelectorFieldType(CustomFieldValuePersister customFieldValuePersister,
			DateTimeFormatterFactory dateTimeFormatterFactory, AttachmentManager attachmentManager)
	{
		this.customFieldValuePersister = customFieldValuePersister;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.attachmentManager = attachmentManager;
	}

	@Override
	public String getStringFromSingularObject(Attachment singularObject)
	{
		// Gives the filename for display, while the reverse conversion below expects a numeric id
		// rather than a filename.
		return singularObject == null ? null : singularObject.getFilename();
	}

	@Override
	public Attachment getSingularObjectFromString(String string) throws FieldValidationException
	{
		// A blank string gives null. Otherwise the string must be a whole number, so "42" resolves
		// attachment 42, or null if it is not found, while "abc" throws NumberFormatException.
		return StringUtils.isBlank(string) ? null : getAttachment(Long.parseLong(string));
	}

	public Set<Long> remove(CustomField field)
	{
		// Removes this field's stored values on all issues and returns the set of ids the
		// persister reports.
		return customFieldValuePersister.removeAllValues(field.getId());
	}

	public void validateFromParams(CustomFieldParams relevantParams
		, ErrorCollection errorCollectionToAddTo, FieldConfig config)
	{
	}

	@Override
	public void createValue(CustomField field, Issue issue, @Nonnull Collection<Attachment> value)
	{
		// A null or empty collection creates no rows at all, even though the parameter is marked
		// non-null.
		if (value != null && !value.isEmpty()) {
			// Using a set means an attachment listed twice is stored as one id.
			final Set<Long> attachmentIds = new HashSet<>();

			for (Attachment a : value) {
				attachmentIds.add(a.getId());
			}

			customFieldValuePersister.createValues(field, issue.getId(), PersistenceFieldType.TYPE_DECIMAL, attachmentIds);
		}
	}

	@Override
	public void updateValue(CustomField field, Issue issue, Collection<Attachment> value)
	{
		// Unlike createValue, this always reaches updateValues; null or empty input passes an
		// empty id set.
		final Set<Long> attachmentIds = new HashSet<>();

		if (value != null) {
			for (Attachment a : value) {
				attachmentIds.add(a.getId());
			}
		}

		customFieldValuePersister.updateValues(field, issue.getId(), PersistenceFieldType.TYPE_DECIMAL, attachmentIds);
	}
	
	@Override
	public Collection<Attachment> getValueFromCustomFieldParams(CustomFieldParams customFieldParams) 
			throws FieldValidationException {

		// If no parameters were submitted at all, the result is null. If there are parameters but
		// no "selectedAttachments" key, the result is an empty list.
		if (CustomFieldUtils.isCollectionNotEmpty(customFieldParams.getAllValues())) {
			List<Attachment> attachments = new ArrayList<>();
			Collection attachmentIds = customFieldParams.getValuesForKey("selectedAttachments");

			if (attachmentIds != null) {
				for (Object sid : attachmentIds) {
					// Each submitted value must parse as a long, or NumberFormatException is
					// thrown. Ids with no matching attachment are skipped rather than reported.
					Attachment attachment = getAttachment(Long.parseLong(sid.toString()));

					if (attachment != null) {
						attachments.add(attachment);
					}
				}
			}

			return attachments;
		}

		return null;
	}


	/**
	 * Joins the resolved filenames with ", ", so a.txt and b.png give "a.txt, b.png". It returns
	 * null when getValueFromCustomFieldParams does.
	 */
	public Object getStringValueFromCustomFieldParams(CustomFieldParams parameters) {
		Collection<Attachment> attachments = getValueFromCustomFieldParams(parameters);

		if (attachments != null) {
			StringBuilder s = new StringBuilder();
			for (Attachment a : attachments) {
				if (s.length() > 0) s.append(", ");
				s.append(a.getFilename());
			}
			return s.toString();
		}
		return null;
	}

	@Nullable
	@Override
	public Collection<Attachment> getValueFromIssue(CustomField customField, Issue issue)
	{
		List<Object> values = customFieldValuePersister.getValues(customField, issue.getId(),
			PersistenceFieldType.TYPE_DECIMAL);

		Collection<Attachment> attachments = new ArrayList<>();

		if (values != null) {
			// Stored values are parsed with a locale-neutral number format. Entries that fail
			// to parse are skipped, as are ids whose attachment is gone.
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.ROOT);
			// For example, a stored value whose text is "10100.0" parses to 10100, and longValue
			// then yields the attachment id.
			for (Object sid : values) {
				try {
					Number id = nf.parse(sid.toString());

					if (id != null) {
						Attachment attachment = getAttachment(id.longValue());

						if (attachment != null) {
							attachments.add(attachment);
						}
					}
				} catch (ParseException e) {
				}
			}
		}

		// Never null: an issue with no stored values gets an empty list.
		return attachments;
	}

	@Override
	public Collection<Attachment> getDefaultValue(FieldConfig fieldConfig)
	{
		// Raw, immutable empty list; setDefaultValue stores nothing, so this stays the default.
		return Collections.EMPTY_LIST;
	}

	@Override
	public void setDefaultValue(FieldConfig fieldConfig, Collection<Attachment> value)
	{
	}

	/**
	 * TODO: This doesn't display the change when an attachment is added.
	 */
	@Nullable
	@Override
	public String getChangelogValue(CustomField field, Collection<Attachment> value) {
		return "";
	}

	@Nonnull
	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field,
			FieldLayoutItem fieldLayoutItem)
	{
		// With no issue, or an issue without an id, the map is empty and lacks even the superclass
		// parameters, so templates must handle both lists being absent.
		if (issue == null || issue.getId() == null) {
			return new HashMap<>();
		}

		Map<String, Object> result = super.getVelocityParameters(issue, field, fieldLayoutItem);

		// "attachments" lists every attachment on the issue, so the template can offer all of them
		// and mark the ones in "selectedAttachments".
		result.put("attachments", AttachmentInfo.fromAttachments(issue.getAttachments(),
			dateTimeFormatterFactory.formatter().forLoggedInUser()));

		// Read from storage, so ids of attachments that no longer exist are already filtered out.
		Collection<Attachment> selectedAttachments = getValueFromIssue(field, issue);
		result.put("selectedAttachments", AttachmentInfo.fromAttachments(selectedAttachments,
			dateTimeFormatterFactory.formatter().forLoggedInUser()));
	
		return result;
	}

	/**
	 * Turns AttachmentNotFoundException into null, which every caller checks before adding to its
	 * list.
	 */
	private Attachment getAttachment(Long id) {
		try {
			return attachmentManager.getAttachment(id);
		} catch (AttachmentNotFoundException e) {
			return null;
		}
	}
}
