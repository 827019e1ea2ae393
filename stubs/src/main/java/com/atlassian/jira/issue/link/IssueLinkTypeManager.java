/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {

	IssueLinkType getIssueLinkType(Long id);

	Collection<IssueLinkType> getIssueLinkTypes();
}
