/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.service.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers for services and message handlers.
 */
public final class ServiceUtils {
	/** An issue key: project key (letter, then letters, digits or "_"), "-", number. */
	private static final Pattern ISSUE_KEY = Pattern.compile("(?<![A-Za-z0-9_])([A-Za-z][A-Za-z0-9_]*-[0-9]+)(?![0-9])");

	private ServiceUtils() {
	}

	/**
	 * The first issue, in order of appearance, whose key occurs in the text (keys are matched
	 * without regard to case); null when the text names no existing issue.
	 */
	public static Issue findIssueObjectInString(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		IssueManager issueManager = ComponentAccessor.getIssueManager();
		Matcher m = ISSUE_KEY.matcher(text);
		while (m.find()) {
			Issue issue = issueManager.getIssueObject(m.group(1).toUpperCase());
			if (issue != null) {
				return issue;
			}
		}
		return null;
	}

	/**
	 * Parses "key1=value1, key2=value2" (the handler.params form): entries split on ",", key and
	 * value on the first "=", both trimmed; an entry without "=" gets an empty value. Order kept.
	 */
	public static Map<String, String> getParameterMap(String parameterString) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (StringUtils.isBlank(parameterString)) {
			return params;
		}
		for (String entry : parameterString.split(",")) {
			if (StringUtils.isBlank(entry)) {
				continue;
			}
			int eq = entry.indexOf('=');
			if (eq < 0) {
				params.put(entry.trim(), "");
			} else {
				params.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
			}
		}
		return params;
	}
}
