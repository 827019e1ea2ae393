/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util.velocity;

/**
 * Put into Velocity contexts under "number" by the plug-in.
 */
public class NumberTool {

	public NumberTool() {
	}
}
