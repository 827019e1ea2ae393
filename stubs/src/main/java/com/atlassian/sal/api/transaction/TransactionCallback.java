/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.sal.api.transaction;

/** Work run inside one transaction. */
public interface TransactionCallback<T> {

	T doInTransaction();
}
