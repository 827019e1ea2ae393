/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.label;

import com.atlassian.jira.user.ApplicationUser;

public interface LabelManager {

	/** Adds a label to the issue's Labels field. */
	Label addLabel(ApplicationUser user, Long issueId, String label, boolean sendNotification);

	/** Adds a label to a labels custom field of the issue. */
	Label addLabel(ApplicationUser user, Long issueId, Long customFieldId, String label, boolean sendNotification);
}
