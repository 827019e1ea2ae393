/*
 * Sets a cascading select custom field from one text value. The value is either plain parent text
 * or a JSON array whose first element names the parent and whose second names the child. The
 * parent is resolved through the inherited getOption, and the child is searched among that
 * parent's child options, ignoring case.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CascadeSelectSetter extends SelectSetter {


    protected CascadeSelectSetter(CustomFieldManager customFieldManager, OptionsManager optionsManager) {
        super(customFieldManager,optionsManager);
    }



    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField field, String value) {

        String parentOptionValue = value;
        String childOptionValue = null;
        try {
            // ["Hardware","Disk"] gives parent "Hardware" and child "Disk". Plain "Hardware" fails
            // to parse, so the whole text becomes the parent. An empty "[]" leaves the parent as
            // "[]".
            JSONArray array = new JSONArray(value);
            if (array != null && array.length() > 0) {
                parentOptionValue = array.getString(0);
                childOptionValue = array.length()>1?array.getString(1):null;
            }
        } catch (JSONException e1) {
            parentOptionValue = value;
        }
        Option parentOption =  getOption(issue,field,parentOptionValue);
        Option childOption = null;
        // If the parent text matches no option, the field is left unchanged.
        if (parentOption != null) {
            Map<String,Option> fieldValue = new HashMap<String,Option>();
            // The value map holds the parent under the null key and the child under the key "1".
            fieldValue.put(null, parentOption);
            if (StringUtils.isNotBlank(childOptionValue)) {
                for (Option child : parentOption.getChildOptions()) {
                    if (childOptionValue.equalsIgnoreCase(child.getValue())) {
                        childOption = child;
                        break;
                    }
                }
            }
            // The child entry is stored even when it is null, so a missing or unmatched child sets
            // the parent alone.
            fieldValue.put("1",childOption);
            issue.setCustomFieldValue(field,fieldValue);
        }
    }

}
