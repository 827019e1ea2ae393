/*
 * Sets a service desk request type custom field from a request type name. Nothing is done unless
 * the issue's project is a service desk project. Otherwise the request types the service desk
 * manager gives for the issue are searched for a name equal to the value, ignoring case. The key
 * of the first match is turned into a field value by the field's own type, and that value is
 * written only when it is not null.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.evbeno.jira.plugin.emailissue.desk.CustomerRequestType;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;

import java.util.Collection;

public class ServiceDeskRequestTypeSetter extends CustomFieldSetter {

    private final ServiceDeskManager serviceDeskManager;

    protected ServiceDeskRequestTypeSetter(CustomFieldManager customFieldManager, ServiceDeskManager serviceDeskManager) {
        super(customFieldManager);
        this.serviceDeskManager = serviceDeskManager;
    }

    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField field, String customerRequestTypeName) {

        // Because this check comes first, request types are never queried for issues outside
        // service desk projects.
        if (!isServiceDeskIssue(issue)) {
            return;
        }
        CustomerRequestType requestType = getRequestType(customerRequestTypeName, issue);

        if (requestType != null) {
            // The field value is resolved by the field type from the request type's key
            Object value = field.getCustomFieldType().getSingularObjectFromString(requestType.getKey());
            if (value != null) {
                issue.setCustomFieldValue(field, value);
            }
        }
    }

    private CustomerRequestType getRequestType(String customerRequestTypeName, MutableIssue issue) {
        CustomerRequestType customerRequestType = null;
        String customerRequestTypeNameToMatch = customerRequestTypeName;
        // Only names in this list can match; any other name leaves the field unchanged.
        Collection<CustomerRequestType> types =  serviceDeskManager.getCustomerRequestTypesForIssue(issue);
        for (CustomerRequestType requestType : types) {
            if (requestType.getName().equalsIgnoreCase(customerRequestTypeNameToMatch)) {
                customerRequestType = requestType;
                break;
            }
        }

        return customerRequestType;
    }

    private boolean isServiceDeskIssue(MutableIssue issue) {
        return serviceDeskManager.isServiceDeskProject(issue.getProjectId());
    }
}
