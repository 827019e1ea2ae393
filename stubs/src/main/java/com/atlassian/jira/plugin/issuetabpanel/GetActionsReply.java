/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A tab panel's entries, in the order given.
 */
public final class GetActionsReply {
	private final List<IssueAction> actions;

	private GetActionsReply(List<IssueAction> actions) {
		this.actions = Collections.unmodifiableList(actions);
	}

	public static GetActionsReply create(IssueAction... actions) {
		return new GetActionsReply(new ArrayList<IssueAction>(Arrays.asList(actions)));
	}

	public List<IssueAction> actions() {
		return actions;
	}
}
