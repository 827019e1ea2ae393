/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.activeobjects.external;

/** Brings the plug-in's tables to a model version; the host runs it on start. */
public interface ActiveObjectsUpgradeTask {

	ModelVersion getModelVersion();

	void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
