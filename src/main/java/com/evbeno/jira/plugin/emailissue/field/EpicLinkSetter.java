/*
 * Sets an epic link custom field by resolving the value as an issue key.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;

public class EpicLinkSetter extends CustomFieldSetter {

   
	private final IssueManager issueManager;
	
    protected EpicLinkSetter(CustomFieldManager customFieldManager,IssueManager issueManager) {
        super(customFieldManager);
        this.issueManager = issueManager;
    }
    
    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField field, String value) {
    	// The key is looked up through the issue manager, and the resolved issue object, not the
    	// key text, is stored in the field.
    	Issue epic = issueManager.getIssueObject(value);
    	// A key that resolves to no issue leaves the field unchanged.
    	if(epic != null)
    	{
    		issue.setCustomFieldValue(field, epic);
    	}
    	
    }

    
}
