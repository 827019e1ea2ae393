/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.query.operand;

import java.util.List;

/**
 * A JQL function call in a query, with its arguments.
 */
public interface FunctionOperand {

	List<String> getArgs();
}
