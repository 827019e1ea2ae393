/* Part of the stand-in host (Jira is not rebuilt): the Jira services the admin console calls that the other service files do not bind. */
package host;

import java.util.List;

/**
 * Services of the admin console's screens, over the seeded data.
 */
public final class ConsoleServices {

	private ConsoleServices() {
	}

	public static void register(Jira jira) {
		Services.bind(jira, "com.atlassian.jira.config.IssueTypeManager", new IssueTypes(jira));
		Services.bind(jira, "com.atlassian.jira.service.ServiceManager", new JiraServices());
	}

	/** The seeded issue types. */
	public static class IssueTypes {
		private final Jira jira;

		IssueTypes(Jira jira) {
			this.jira = jira;
		}

		public List<Object> getIssueTypes() {
			return jira.all("issuetype");
		}

		public Object getIssueType(String id) {
			return jira.find("issuetype", "id", id);
		}
	}

	/** Jira's services (mail fetchers and the like): the stand-in Jira runs none. */
	public static class JiraServices {
		public List<Object> getServicesManageableBy(Object user) {
			return java.util.Collections.emptyList();
		}
	}
}
