/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.List;
import org.ofbiz.core.entity.GenericValue;

public interface CustomFieldManager {

	/** By its string id ("customfield_10000"); null when there is none. */
	CustomField getCustomFieldObject(String id);

	/** By its numeric id; null when there is none. */
	CustomField getCustomFieldObject(Long id);

	List<CustomField> getCustomFieldObjects();

	/** The fields that apply to the issue (its project and issue type). */
	List<CustomField> getCustomFieldObjects(Issue issue);

	/** The fields that apply to the issue given as its entity. */
	List<CustomField> getCustomFieldObjects(GenericValue issue);
}
