/*
 * Backs the admin tab for canned responses, which are stored texts with a name, description and
 * labels. It lists them and can add, delete or open one for editing. Each change action requires
 * the ADMINISTER global permission. Adding and deleting redirect back to the list page, so a
 * reload does not repeat the change.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponse;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponseDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

public class Responses extends TabSupport {
    private Logger logger = Logger.getLogger(getClass());

    private final CannedResponseDao cannedResponseDao;

    private Long responseId;
    private String name;
    private String desc;
    /**
     * The body text of the canned response, passed unchanged to the DAO on add.
     */
    private String response;
    /**
     * Stored as a single string; the list is ordered by this column before the name.
     */
    private String labels;

    public Responses(
        Authorizer authorizer,
        DateTimeFormatterFactory dateTimeFormatterFactory,
        ConfigurationManager configurationManager,
        CannedResponseDao cannedResponseDao
            ) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.cannedResponseDao = cannedResponseDao;
    }

    public String getContentPage() {
        return isBeforeJira6()
            ? "/templates/emailissue/operation/config/canned-responses.vm"
            : "/templates/emailissue/operation/config/canned-responses6.vm";
    }

    @Override
    public String getActiveTabClass(String tabName) {
            return "responsesTab".equals(tabName) ? "active-tab" : "";
    }

    /**
     * Ordered by the DAO query, labels first and then name, with no further sorting in Java.
     */
    public Collection<CannedResponse> getResponses() {
        ArrayList<CannedResponse> responses = new ArrayList<CannedResponse>(Arrays.asList(cannedResponseDao.findAll("LABELS ASC, NAME ASC")));
        return responses;
    }

    public String doDelete() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        // A null or 0 id, or one with no stored response, deletes nothing but still redirects to
        // the list.
        if (responseId != null && responseId != 0) {
            CannedResponse response = cannedResponseDao.getById(responseId);
            if (response != null) {
                cannedResponseDao.delete(response);
            }
        }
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

    public String doAdd() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        // Creates the response from whatever values were set, including nulls, with no validation
        // here.
        cannedResponseDao.create(name, desc, response, labels);
        return getRedirect("/secure/admin/jeti/cannedResponses.jspa");
    }

    public String doEdit() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        // Returns the "edit" result name after the permission check, with no data loaded or
        // changed.
        return "edit";
    }

}
