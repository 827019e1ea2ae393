/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.component;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.web.bean.PagerFilter;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders issues as an HTML table, one row per issue with its key and summary (escaped).
 */
public class IssueTableWebComponent {

	/**
	 * @param layout the table layout (its columns are not rendered by this stand-in)
	 * @param issues the issues, one row each, in the given order
	 * @param pager when given, only the rows of its page
	 */
	public String getHtml(IssueTableLayoutBean layout, List issues, PagerFilter pager) {
		StringBuilder html = new StringBuilder("<table class=\"issuetable\">\n");
		html.append("<thead><tr><th>Key</th><th>Summary</th></tr></thead>\n<tbody>\n");
		if (issues != null) {
			int from = pager == null ? 0 : Math.min(pager.getStart(), issues.size());
			int to = pager == null || pager.getMax() < 0 ? issues.size() : Math.min(issues.size(), from + pager.getMax());
			for (Object o : issues.subList(from, to)) {
				Issue issue = (Issue) o;
				html.append("<tr><td>").append(StringEscapeUtils.escapeHtml(issue.getKey()))
						.append("</td><td>").append(StringEscapeUtils.escapeHtml(issue.getSummary()))
						.append("</td></tr>\n");
			}
		}
		html.append("</tbody>\n</table>");
		return html.toString();
	}
}
