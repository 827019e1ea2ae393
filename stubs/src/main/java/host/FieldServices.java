/* Part of the stand-in host (Jira is not rebuilt): what field rules set on issues - labels, select options and security levels. */
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.label.Label;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Labels (kept on the issue: its Labels field, or a labels custom field's value), the options of
 * select fields (the seeded "option" records: field, value) and issue security levels (the seeded
 * "securitylevel" records: id, scheme, name, members; a project names its scheme by
 * "securityScheme").
 */
public final class FieldServices {

	private FieldServices() {
	}

	public static void register(Jira jira) {
		Services.bind(jira, "com.atlassian.jira.issue.label.LabelManager", new Labels(jira));
		Services.bind(jira, "com.atlassian.jira.issue.customfields.manager.OptionsManager", new FieldOptions(jira));
		Services.bind(jira, "com.atlassian.jira.issue.security.IssueSecuritySchemeManager", new SecurityLevels(jira));
		Services.bind(jira, "com.atlassian.jira.issue.security.IssueSecurityLevelManager", new SecurityLevels(jira));
	}

	public static class Labels {
		private final Jira jira;

		Labels(Jira jira) {
			this.jira = jira;
		}

		public Label addLabel(Object user, Long issueId, String label, boolean sendNotification) {
			return add(Jira.fields(jira.find("issue", "id", issueId)), "labels", label);
		}

		public Label addLabel(Object user, Long issueId, Long customFieldId, String label, boolean sendNotification) {
			return add(Jira.fields(jira.find("issue", "id", issueId)), "customfield_" + customFieldId, label);
		}

		@SuppressWarnings("unchecked")
		private static Label add(Map<String, Object> issue, String field, String text) {
			Set<Object> labels = (Set<Object>) issue.get(field);
			if (labels == null) {
				labels = new LinkedHashSet<Object>();
				issue.put(field, labels);
			}
			for (Object l : labels) {
				if (((Label) l).getLabel().equals(text)) return (Label) l;
			}
			Label label = Proxies.record(Label.class, "label", text);
			labels.add(label);
			return label;
		}
	}

	public static class FieldOptions {
		private final Jira jira;

		FieldOptions(Jira jira) {
			this.jira = jira;
		}

		/** The options of the field whose configuration this is. */
		public Options getOptions(Object fieldConfig) {
			Object fieldId = Jira.fields(fieldConfig).get("fieldId");
			List<Object> options = new ArrayList<Object>();
			for (Object o : jira.all("option")) {
				if (fieldId.equals(Jira.fields(o).get("field"))) options.add(o);
			}
			return Proxies.service(Options.class, options);
		}
	}

	public static class SecurityLevels {
		private final Jira jira;

		SecurityLevels(Jira jira) {
			this.jira = jira;
		}

		public Long getSchemeIdFor(Object project) {
			return project == null ? null : (Long) Jira.fields(project).get("securityScheme");
		}

		public List<Object> getIssueSecurityLevels(Long schemeId) {
			List<Object> levels = new ArrayList<Object>();
			for (Object l : jira.all("securitylevel")) {
				if (schemeId != null && schemeId.equals(Jira.fields(l).get("scheme"))) levels.add(l);
			}
			return levels;
		}

		public Object getSecurityLevel(Long id) {
			return jira.find("securitylevel", "id", id);
		}

		/** The levels of the issue's project scheme whose members the user is among. */
		public List<Object> getUsersSecurityLevels(Issue issue, Object user) {
			List<Object> levels = new ArrayList<Object>();
			for (Object l : getIssueSecurityLevels(getSchemeIdFor(issue.getProjectObject()))) {
				if (user != null && Services.members(l).contains(SendServices.name(user))) levels.add(l);
			}
			return levels;
		}
	}
}
