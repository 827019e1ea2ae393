/*
 * Sets an issue's security level from a level name given as text. The security scheme of the
 * issue's project is looked up first. That scheme's levels are then scanned for a name equal to
 * the value, ignoring case, and the first match supplies the level id written to the issue. When
 * the project has no scheme or no level matches, the issue keeps its current level.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;

import java.util.Collection;

public class IssueSecuritySetter extends AbstractIssueFieldSetter{

    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final IssueSecuritySchemeManager issueSecuritySchemeManager;

    public IssueSecuritySetter(
                               IssueSecurityLevelManager issueSecurityLevelManager,
                               IssueSecuritySchemeManager issueSecuritySchemeManager
                               ) {
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueSecuritySchemeManager = issueSecuritySchemeManager;
    }

    @Override
    public void write(MutableIssue issue, String field, String value) {

        IssueSecurityLevel issueSecurityLevel = findSecurityLevel(issue, value);
        if (issueSecurityLevel != null) {
            issue.setSecurityLevelId(issueSecurityLevel.getId());
        }
    }

    private IssueSecurityLevel findSecurityLevel(MutableIssue issue, String value) {
        // Levels come from the scheme of the project the issue has when this runs, so the project
        // must already be set for the right scheme to be searched.
        Long schemeId = issueSecuritySchemeManager.getSchemeIdFor(issue.getProjectObject());
        if (schemeId != null) {
            Collection<IssueSecurityLevel> levels = issueSecurityLevelManager.getIssueSecurityLevels(schemeId);
            for (IssueSecurityLevel level : levels) {
                // Case is ignored, so 'internal' matches a level named 'Internal'.
                if (value.equalsIgnoreCase(level.getName())) {
                    return level;
                }
            }
        }
        return null;
    }
}
