/*
 * Stores, reads and removes one BulkEmailBean in the current web session under the fixed key
 * 'jeti.BulkEmailBean'; the getter returns null when nothing is stored.
 */
package com.evbeno.jira.plugin.emailissue.action;

import webwork.action.ActionContext;

public class SessionHelper {
    public static void removeJetiBulkEmailBean() {
        ActionContext.getSession().remove("jeti.BulkEmailBean");
    }

    public static BulkEmailBean getJetiBulkEmailBean() {
        return (BulkEmailBean) ActionContext.getSession().get("jeti.BulkEmailBean");
    }

    public static void storeJetiBulkEmailBean(BulkEmailBean beb) {
        ActionContext.getSession().put("jeti.BulkEmailBean", beb);
    }
}
