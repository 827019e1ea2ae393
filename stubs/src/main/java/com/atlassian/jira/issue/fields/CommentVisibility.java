/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

/**
 * Who may read a comment or worklog, as one string: "g:" and a group name, "r:" and a project
 * role id, or null for everyone.
 */
public class CommentVisibility {

	public static String getCommentLevelFromLevels(String groupLevel, Long roleLevelId) {
		if (groupLevel != null) {
			return "g:" + groupLevel;
		}
		if (roleLevelId != null) {
			return "r:" + roleLevelId;
		}
		return null;
	}
}
