/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.comment.property;

import com.atlassian.jira.entity.property.EntityPropertyType;

public interface CommentPropertyHelper {

	/** The kind of entity comment properties are stored for. */
	EntityPropertyType getEntityPropertyType();
}
