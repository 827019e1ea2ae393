/*
 * Gives GenericDao access to Configuration rows and adds a lookup for the global row.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;

public class ConfigurationDao extends GenericDao<Configuration> {
    public ConfigurationDao(ActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<Configuration> getPersistentClass() {
        return Configuration.class;
    }

    /**
     * Returns the first row of findAll ordered by ascending ID, or null when the result is null or
     * empty.
     */
    public Configuration getGlobalConfigation() {
        Configuration[] configs = this.findAll("ID ASC");
        return (configs != null && configs.length > 0) ? configs[0] : null;
    }
}
