/*
 * Edits an existing canned response: doEdit copies its name, description, response text and labels
 * into the bound fields for the form, and doSave copies the posted fields back and updates the
 * record. Both actions return error() without the global ADMINISTER permission. Only ids above
 * zero are looked up and there is no create path, so a null, zero, negative or unknown id leaves
 * the store unchanged.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponse;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponseDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

public class EditResponse extends TabSupport {

    private final CannedResponseDao cannedResponseDao;

    private Long responseId;
    private String name;
    /**
     * Bound to the form's description field and written through setDescription on save.
     */
    private String desc;
    private String response;
    private String labels;

    @Override
    public String getActiveTabClass(String tabName) {
        return "responsesTab".equals(tabName) ? "active-tab" : "";
    }

    public String getContentPage() {
        return isBeforeJira6() ? "/templates/emailissue/operation/config/edit-response.vm" : "/templates/emailissue/operation/config/edit-response6.vm";
    }

    public EditResponse(Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory, ConfigurationManager configurationManager, CannedResponseDao cannedResponseDao) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.cannedResponseDao = cannedResponseDao;
    }

    public String doEdit() throws Exception {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        // A missing or unknown id still returns success(), so the form renders with whatever
        // fields were bound from the request.
        if (responseId != null && responseId > 0) {
            CannedResponse cannedResponse = cannedResponseDao.getById(responseId);
            if (cannedResponse != null) {
                setName(cannedResponse.getName());
                setDesc(cannedResponse.getDescription());
                setResponse(cannedResponse.getResponse());
                setLabels(cannedResponse.getLabels());
            }
        }
        return success();
    }

    public String doSave() throws Exception {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        if (responseId != null && responseId > 0) {
            CannedResponse cannedResponse = cannedResponseDao.getById(responseId);

            if (cannedResponse != null) {
                // Every posted field overwrites the stored value, including nulls for fields the
                // request did not carry; nothing is checked for blank.
                cannedResponse.setName(getName());
                cannedResponse.setDescription(getDesc());
                cannedResponse.setResponse(getResponse());
                cannedResponse.setLabels(getLabels());
                cannedResponseDao.update(cannedResponse);
            }
        }

        // Redirects to the canned responses list whether or not a record was updated.
        return getRedirect("/secure/admin/jeti/cannedResponses.jspa");
    }

    public Long getResponseId() {
        return responseId;
    }

    public void setResponseId(Long responseId) {
        this.responseId = responseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }
}
