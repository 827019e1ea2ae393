/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.link;

/**
 * A kind of link between issues, with its description from each end ("blocks", "is blocked by").
 * Link types sort among themselves (the plug-in lists them sorted).
 */
public interface IssueLinkType extends Comparable<IssueLinkType> {

	Long getId();

	String getName();

	String getInward();

	String getOutward();
}
