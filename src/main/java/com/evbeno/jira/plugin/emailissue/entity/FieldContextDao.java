/*
 * Finds FieldContext rows by project and issue type, with a fallback chain that picks the most
 * specific stored context for an issue. It also deletes a context together with its rules.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.sal.api.transaction.TransactionCallback;

public class FieldContextDao extends GenericDao<FieldContext> {
    public FieldContextDao(ActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<FieldContext> getPersistentClass() {
        return FieldContext.class;
    }

    public FieldContext findByProjectAndType(final Long projectId, final Long issueTypeId) {
        FieldContext[] hits;
        // SQL never matches NULL with "=", so each null argument needs its own IS NULL clause,
        // giving four query shapes. When several rows match, the first returned wins.
        if (projectId == null && issueTypeId == null) {
            hits = this.filter("PROJECT_ID IS NULL AND ISSUE_TYPE IS NULL");
        } else if (projectId == null) {
            hits = this.filter("PROJECT_ID IS NULL AND ISSUE_TYPE = ?", issueTypeId);
        } else if (issueTypeId == null) {
            hits = this.filter("PROJECT_ID = ? AND ISSUE_TYPE IS NULL", projectId);
        } else {
            hits = this.filter("PROJECT_ID = ? AND ISSUE_TYPE = ?", projectId, issueTypeId);
        }
        return (hits != null && hits.length > 0) ? hits[0] : null;
    }

    public FieldContext resolve(Issue issue) {
        if (issue == null) {
            return null;
        }
        // Long.parseLong throws NumberFormatException if the issue's type ID is null or not
        // numeric.
        return resolve(issue.getProjectId(), Long.parseLong(issue.getIssueTypeId()));
    }

    @Override
    public void delete(final FieldContext entity) {
        // Removes every child FieldRule before the context inside one transaction, so no rule is
        // left referring to a deleted context.
        ao.executeInTransaction(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                for (FieldRule r : entity.getFields()) {
                    ao.delete(r);
                }
                ao.delete(entity);
                return null;
            }
        });
    }

    /**
     * Tries four scopes in turn until one is found: both IDs, then issue type only, then project
     * only, then neither. For project 10000 and type 3, the lookups are (10000, 3), (null, 3),
     * (10000, null) and (null, null), so a type-only context wins over a project-only one.
     */
    public FieldContext resolve(Long projectId, Long issueTypeId) {
        FieldContext ctx = null;
        if (projectId != null && issueTypeId != null) {
            ctx = findByProjectAndType(projectId, issueTypeId);
        }
        if (ctx == null) {
            if (issueTypeId != null) {
                ctx = findByProjectAndType(null, issueTypeId);
            }
            if (ctx == null) {
                if (projectId != null) {
                    ctx = findByProjectAndType(projectId, null);
                }
                if (ctx == null)
                    ctx = findByProjectAndType(null, null);
            }
        }
        return ctx;
    }
}
