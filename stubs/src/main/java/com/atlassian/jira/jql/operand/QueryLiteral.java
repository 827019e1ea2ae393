/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.FunctionOperand;

/**
 * A value a JQL operand stands for: here an issue id produced by a function.
 */
public class QueryLiteral {

	private final FunctionOperand sourceOperand;
	private final Long longValue;

	public QueryLiteral(FunctionOperand sourceOperand, Long longValue) {
		this.sourceOperand = sourceOperand;
		this.longValue = longValue;
	}

	/** The issue id (read by the host's search when it runs the function). */
	public Long getLongValue() {
		return longValue;
	}
}
