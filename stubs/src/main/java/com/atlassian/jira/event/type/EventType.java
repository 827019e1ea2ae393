/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.type;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A kind of issue event. The ids below are the host's own event types (its system event types);
 * they are small numbers, so boxed ids compare equal with == as the plug-in does.
 */
public class EventType {

	public static final Long ISSUE_CREATED_ID = 1L;
	public static final Long ISSUE_UPDATED_ID = 2L;
	public static final Long ISSUE_RESOLVED_ID = 3L;
	public static final Long ISSUE_REOPENED_ID = 4L;
	public static final Long ISSUE_COMMENTED_ID = 5L;
	public static final Long ISSUE_COMMENT_EDITED_ID = 6L;
	public static final Long ISSUE_DELETED_ID = 7L;

	private static final Set<Long> SYSTEM_IDS = Collections.unmodifiableSet(new HashSet<Long>(Arrays.asList(
			ISSUE_CREATED_ID, ISSUE_UPDATED_ID, ISSUE_RESOLVED_ID, ISSUE_REOPENED_ID, ISSUE_COMMENTED_ID,
			ISSUE_COMMENT_EDITED_ID, ISSUE_DELETED_ID)));

	private final Long id;
	private final String name;
	private final String description;
	private final Long templateId;

	/**
	 * @param templateId the mail template the host sends for it (0 for none)
	 */
	public EventType(Long id, String name, String description, Long templateId) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.templateId = templateId;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The key its name is translated under; the stand-in keeps no separate key, so the name. */
	public String getNameKey() {
		return name;
	}

	/** True for the host's own event types (the ids declared above). */
	public boolean isSystemEventType() {
		return id != null && SYSTEM_IDS.contains(id);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof EventType && id != null && id.equals(((EventType) other).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
