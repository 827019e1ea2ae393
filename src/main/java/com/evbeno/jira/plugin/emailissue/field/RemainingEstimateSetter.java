/*
 * Reuses the parent's estimate parsing but stores the number as the remaining estimate.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;

public class RemainingEstimateSetter extends OriginalEstimateSetter {

    @Override
    protected void storeInIssue(MutableIssue issue, long l) {
        issue.setEstimate(l);
    }
}
