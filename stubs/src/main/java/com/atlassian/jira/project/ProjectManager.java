/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {

	Project getProjectObj(Long id);

	Project getProjectObjByKey(String key);

	Project getProjectObjByKeyIgnoreCase(String key);

	Project getProjectObjByName(String name);

	List<Project> getProjectObjects();
}
