/*
 * Selects custom fields by the runtime class of their field type. Some methods test assignability
 * to a given class, others compare fully qualified class names as strings, so types from other
 * plugins match without a compile-time dependency on them. Every filter copies the input into a
 * new list and removes entries through its iterator, leaving the caller's collection unchanged.
 * The filterFields variants apply the global configuration exclusions first and then keep a fixed
 * list of allowed types. The issue-aware variant also drops fields that have no value on that
 * issue.
 */
package com.evbeno.jira.plugin.emailissue.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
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
import com.atlassian.jira.issue.fields.CustomField;
import com.evbeno.jira.plugin.emailissue.action.GlobalConfigHelper;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CustomFieldUtil {

    /**
     * Matches the prefix followed by 5 to 10 digits, such as customfield_10001; matches() needs
     * the whole string, while find() also locates it inside longer text.
     */
    public static final Pattern CUSTOMFIELD_KEY = Pattern.compile("customfield_[0-9]{5,10}");
    
    /** @return first field found in collection of type fieldType or null */
    public static CustomField firstFieldByType(Collection<CustomField> fields, Class fieldType) {
        // The result follows the iteration order of the input collection, so for unordered inputs
        // which field comes first is not fixed.
        Collection<CustomField>  filtered = filterByType(fields, fieldType);
        return filtered != null && !filtered.isEmpty() ? filtered.iterator().next() : null;
    }
    
    /**
     * Keeps fields whose type class is fieldType or a subtype of it; for example,
     * SelectCFType.class also keeps subclasses of SelectCFType. A null collection, or a field with
     * a null type, throws NullPointerException.
     */
    public static Collection<CustomField> filterByType(Collection<CustomField> fields, Class fieldType) {
        List<CustomField> filtered = new ArrayList<CustomField>(fields);
        Iterator<CustomField> it = filtered.iterator();
        while (it.hasNext()) {
            CustomField customField = it.next();
            CustomFieldType customFieldType = customField.getCustomFieldType();
            if(!fieldType.isAssignableFrom(customFieldType.getClass())) it.remove();
        }
        return filtered;
    }    

    /**
     * Matches the exact class name ignoring case; unlike the Class overload, subclasses of the
     * named type are dropped.
     */
    public static Collection<CustomField> filterByType(Collection<CustomField> fields, String fieldTypeName) {
        List<CustomField> filtered = new ArrayList<>(fields);
        Iterator<CustomField> it = filtered.iterator();
        while (it.hasNext()) {
            CustomField customField = it.next();
            CustomFieldType customFieldType = customField.getCustomFieldType();
            if(!customFieldType.getClass().getName().equalsIgnoreCase(fieldTypeName)) it.remove();
        }
        return filtered;
    }

    /**
     * Keeps user, group, renderable text, select and calculated types plus the named plugin types
     * checked below. Anything else is removed; a NumberCFType field, for example, does not
     * survive.
     */
    public static List<CustomField> filterFields(Configuration globalConfiguration, Collection<CustomField> fields) {
        List<CustomField> filtered = new ArrayList<CustomField>(fields);
        // Exclusions run on the copy before the type check, so the loop sees only what they leave.
        GlobalConfigHelper.excludeFields(globalConfiguration, filtered);
        Iterator<CustomField> it = filtered.iterator();
        while (it.hasNext()) {
            CustomField customField = it.next();
            CustomFieldType fieldType = customField.getCustomFieldType();
            if(fieldType instanceof UserCFType ||
                    fieldType instanceof MultiUserCFType ||
                    fieldType instanceof MultiGroupCFType ||
                    fieldType instanceof RenderableTextCFType ||
                    fieldType instanceof SelectCFType ||
                    fieldType instanceof MultiSelectCFType  ||
                    fieldType instanceof CalculatedCFType  ||
                    CustomFieldUtil.isBugWatcherField(fieldType)  ||
                    CustomFieldUtil.isJIRAToolkitUserPropertyField(fieldType)  ||
                    CustomFieldUtil.isServiceDeskParticipantField(fieldType) ||
                    CustomFieldUtil.isCRMField(fieldType)
            ) {
                //supported field type, keep it
            }
            else {
                it.remove();    
            }
        }
        return filtered;
    }

    /**
     * Narrower list than the other overload: calculated, participant and CRM fields are removed
     * here, and so is any field with no value on the given issue.
     */
    public static List<CustomField> filterFields(Configuration globalConfiguration, Collection<CustomField> fields, Issue issue) {
        List<CustomField> filtered = new ArrayList<CustomField>(fields);
        GlobalConfigHelper.excludeFields(globalConfiguration, filtered);
        Iterator<CustomField> it = filtered.iterator();
        while (it.hasNext()) {
            CustomField customField = it.next();
            CustomFieldType fieldType = customField.getCustomFieldType();
            if(fieldType instanceof UserCFType ||
                    fieldType instanceof MultiUserCFType ||
                    fieldType instanceof MultiGroupCFType ||
                    fieldType instanceof RenderableTextCFType ||
                    fieldType instanceof SelectCFType ||
                    fieldType instanceof MultiSelectCFType ||
                    CustomFieldUtil.isBugWatcherField(fieldType) ||
                    CustomFieldUtil.isJIRAToolkitUserPropertyField(fieldType)
                    ) {
                //continue
            }
            else {
                it.remove();
                // Skips the value lookup for a field already removed.
                continue;
            }

            Object value = issue.getCustomFieldValue(customField);

            // Drops a field whose value is null or an empty collection, or, for the watcher field
            // type only, an empty map. For example, a multi-user field with no users is removed.
            if(value == null
                    || (value instanceof Collection && ((Collection) value).isEmpty())
                    || (CustomFieldUtil.isBugWatcherField(fieldType) && value instanceof Map && ((Map) value).isEmpty())
                    ) {
                it.remove();
            }
        }
        return filtered;
    }

    /**
     * No configuration exclusions apply here. The list adds cascading select, number, date,
     * date-time, labels, epic link and request type, and it leaves out calculated, watcher,
     * toolkit, participant and CRM types.
     */
    public static List<CustomField> filterForSettableFields(Collection<CustomField> fields) {
        List<CustomField> filtered = new ArrayList<CustomField>(fields);
        Iterator<CustomField> it = filtered.iterator();
        while (it.hasNext()) {
            CustomField customField = it.next();
            CustomFieldType fieldType = customField.getCustomFieldType();
            if(fieldType instanceof UserCFType ||
                    fieldType instanceof MultiUserCFType ||
                    fieldType instanceof MultiGroupCFType ||
                    fieldType instanceof RenderableTextCFType ||
                    fieldType instanceof SelectCFType ||
                    fieldType instanceof CascadingSelectCFType || //include CascadeSelect fields too
                    fieldType instanceof MultiSelectCFType ||
                    fieldType instanceof NumberCFType ||
                    fieldType instanceof DateCFType  ||
                    fieldType instanceof DateTimeCFType  ||
                    fieldType instanceof LabelsCFType  ||
                    isEpicLinkField(fieldType)  ||
                    isServiceDeskRequestTypeField(fieldType)
                    ) {
                //settable field type, keep it
            }
            else {
                it.remove();
            }
        }
        return filtered;
    }

    /**
     * Each of these checks compares one exact class name, so a null type or a subclass of that
     * class gives false.
     */
    public static boolean isServiceDeskRequestTypeField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.servicedesk.internal.customfields.origin.VpOriginCFType".equals(fieldType.getClass().getName());
    }

    public static boolean isEpicLinkField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.greenhopper.customfield.epiclink.EpicLinkCFType".equals(fieldType.getClass().getName());
    }

    public static boolean isBugWatcherField(CustomFieldType fieldType) {
        return fieldType != null && "com.evbeno.jira.plugin.watch.field.IssueWatchersField".equals(fieldType.getClass().getName());
    }

    public static boolean isJIRAToolkitUserPropertyField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.jira.toolkit.customfield.UserPropertyCFType".equals(fieldType.getClass().getName());
    }

    public static boolean isServiceDeskParticipantField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.servicedesk.internal.customfields.participants.ParticipantsCFType".equals(fieldType.getClass().getName());
    }

    public static boolean isServiceDeskSLAField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.servicedesk.internal.sla.customfield.SLACFType".equals(fieldType.getClass().getName());
    }

    public static boolean isJIRASoftwareSprintField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.greenhopper.customfield.sprint.SprintCFType".equals(fieldType.getClass().getName());
    }

    public static boolean isJIRASoftwareEpicNameField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.greenhopper.customfield.epiclabel.EpicLabelCFType".equals(fieldType.getClass().getName());
    }

    public static boolean isJIRASoftwareEpicStatusField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.greenhopper.customfield.epicstatus.EpicStatusCFType".equals(fieldType.getClass().getName());
    }

    public static boolean isJIRASoftwareEpicColorField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.greenhopper.customfield.epiccolor.EpicColorCFType".equals(fieldType.getClass().getName());
    }

    public static boolean isJIRASoftwareRankField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.greenhopper.customfield.lexorank.LexoRankCFType".equals(fieldType.getClass().getName());
    }

    public static boolean isServiceDeskSatisfactionField(CustomFieldType fieldType) {
        return fieldType != null && "com.atlassian.servicedesk.internal.customfields.feedback.RequestFeedbackCFType".equals(fieldType.getClass().getName());
    }

    /**
     * Uses the string overload of filterByType, so the class name is compared ignoring case.
     * Returns the first match, or null when none is found.
     */
    public static CustomField getServiceDeskRequestParticipantsField(Collection<CustomField> fields) {
        Collection<CustomField> requestTypesField = filterByType(fields, "com.atlassian.servicedesk.internal.customfields.participants.ParticipantsCFType");
        return requestTypesField != null && !requestTypesField.isEmpty() ? requestTypesField.iterator().next() : null;
    }
    /**
     * Same lookup as above, for the request type class name.
     */
    public static CustomField getServiceDeskCustomerRequestTypeField(Collection<CustomField> fields) {
        Collection<CustomField> requestTypesField = filterByType(fields, "com.atlassian.servicedesk.internal.customfields.origin.VpOriginCFType");
        return requestTypesField != null && !requestTypesField.isEmpty() ? requestTypesField.iterator().next() : null;
    }

    /**
     * True for any of the three listed class names; each comparison is exact and case-sensitive.
     */
    public static boolean isCRMField(CustomFieldType fieldType) {
        return fieldType != null && (
                        "ru.teamlead.jira.plugins.crm.customfield.contact.ContactCustomField".equals(fieldType.getClass().getName())
                        || "ru.teamlead.jira.plugins.crm.customfield.contact.ContactsCustomField".equals(fieldType.getClass().getName())
                        || "ru.teamlead.jira.plugins.crm.customfield.CrmPropertyCF".equals(fieldType.getClass().getName())
        );
    }

}
