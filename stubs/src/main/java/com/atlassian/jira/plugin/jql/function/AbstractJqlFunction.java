/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

/**
 * Base of a JQL function. The host hands it its module descriptor, which gives the name.
 */
public abstract class AbstractJqlFunction {
	private JqlFunctionModuleDescriptor moduleDescriptor;

	public void init(JqlFunctionModuleDescriptor moduleDescriptor) {
		this.moduleDescriptor = moduleDescriptor;
	}

	/** The function name from the module descriptor; null before init. */
	public String getFunctionName() {
		return moduleDescriptor == null ? null : moduleDescriptor.getFunctionName();
	}

	public abstract MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause);

	public abstract List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause);

	public abstract int getMinimumNumberOfExpectedArguments();

	public abstract JiraDataType getDataType();
}
