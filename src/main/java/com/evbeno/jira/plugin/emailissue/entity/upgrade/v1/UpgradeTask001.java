/*
 * Active Objects upgrade task for model version 1. It brings the AuditLogEntry table to this
 * shape, then copies each blank recipients value from the to column.
 */
package com.evbeno.jira.plugin.emailissue.entity.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import org.apache.commons.lang.StringUtils;

public class UpgradeTask001 implements ActiveObjectsUpgradeTask {

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        // Migrating first makes sure the recipients column exists before any row is read or
        // written.
        ao.migrate(AuditLogEntry.class);
        for (AuditLogEntry ale : ao.find(AuditLogEntry.class)) {
            // Rows whose recipients is null, empty or whitespace take their to value. All other
            // rows are left unsaved.
            if (StringUtils.isBlank(ale.getRecipients())) {
                ale.setRecipients(ale.getTo());
                ale.save();
            }
        }
    }
}
