/*
 * Binds GenericDao to Context so its inherited queries act on Context rows, and adds nothing else.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;

public class ContextDao extends GenericDao<Context> {
    public ContextDao(ActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<Context> getPersistentClass() {
        return Context.class;
    }
}
