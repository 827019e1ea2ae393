/*
 * Binds GenericDao to FieldRule so its inherited queries act on rule rows, with no additions.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;

public class FieldDao extends GenericDao<FieldRule> {
    public FieldDao(ActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<FieldRule> getPersistentClass() {
        return FieldRule.class;
    }
}
